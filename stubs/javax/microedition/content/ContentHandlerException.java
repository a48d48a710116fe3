package javax.microedition.content;

import java.io.IOException;

/**
 * Stand-in for JSR-211's ContentHandlerException, which no served jar holds: what
 * Registry.invoke throws when no content handler matches a request.
 */
public class ContentHandlerException extends IOException
{
    public static final int NO_REGISTERED_HANDLER = 1;

    private int errcode;

    public ContentHandlerException(String reason, int errcode)
    {
        super(reason);
        this.errcode = errcode;
    }

    public int getErrorCode()
    {
        return errcode;
    }
}
