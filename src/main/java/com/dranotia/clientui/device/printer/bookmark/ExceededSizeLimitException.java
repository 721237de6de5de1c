/*
 * Checked exception that signals a bookmark tree holding more nodes than the model allows; its
 * constructors only pass the message and cause on to Exception.
 */
package com.dranotia.clientui.device.printer.bookmark;

public class ExceededSizeLimitException extends Exception
{
    public ExceededSizeLimitException()
    {
        super();
    }

    public ExceededSizeLimitException(String message)
    {
        super(message);
    }

    public ExceededSizeLimitException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public ExceededSizeLimitException(Throwable cause)
    {
        super(cause);
    }
}
