package javax.microedition.content;

/**
 * Stand-in for JSR-211's Invocation (a request to a content handler), which no served jar holds.
 * It carries only the URL that ZUCContentHandler asks to open.
 */
public class Invocation
{
    private String url;

    public Invocation(String url)
    {
        this.url = url;
    }

    public String getURL()
    {
        return url;
    }
}
