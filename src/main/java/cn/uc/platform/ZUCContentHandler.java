package cn.uc.platform;

import cn.uc.application.app.WebClient;

import javax.microedition.content.Invocation;
import javax.microedition.content.Registry;

public class ZUCContentHandler
{
    public static boolean invokeRegistry(String url)
    {
        try
        {
            String filePath = "file://" + url;
            String targetMidlet = WebClient.class.getName();
            Registry registry = Registry.getRegistry(targetMidlet);
            Invocation invocation = new Invocation(filePath);
            registry.invoke(invocation);
            return true;
        }
        catch(Exception e)
        {
            // Any exception, from the registry lookup or the invocation, is reported as false.
            return false;
        }
    }

    public static boolean openPlatformUrl(String url)
    {
        String filePath = "file://" + url;
        try
        {
            // Exceptions here, including one from a null instance, are swallowed, so true is
            // returned whatever the outcome.
            WebClient.instance.platformRequest(filePath);
        }
        catch(Exception exception) { }
        return true;
    }
}
