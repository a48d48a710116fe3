package javax.microedition.content;

/**
 * Stand-in for JSR-211's Registry (the phone's content-handler registry), which no served jar
 * holds. The emulator has no content handlers installed, so an invocation finds none and fails
 * the way JSR-211 says: with ContentHandlerException.NO_REGISTERED_HANDLER.
 */
public class Registry
{
    private String classname;

    private Registry(String classname)
    {
        this.classname = classname;
    }

    public static Registry getRegistry(String classname)
    {
        if (classname == null) throw new NullPointerException();
        return new Registry(classname);
    }

    public boolean invoke(Invocation invocation) throws ContentHandlerException
    {
        if (invocation.getURL() == null) throw new IllegalArgumentException();
        throw new ContentHandlerException("no handler for " + invocation.getURL() + " from " + classname,
                ContentHandlerException.NO_REGISTERED_HANDLER);
    }
}
