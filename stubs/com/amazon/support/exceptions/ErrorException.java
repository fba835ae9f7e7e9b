package com.amazon.support.exceptions;

/**
 * Stand-in for a vendor SDK type: the checked error that the driver reports to its caller.
 */
public class ErrorException extends Exception
{
    private static final long serialVersionUID = 1L;

    /**
     * Creates the error.
     *
     * @param message the readable message.
     * @param cause   the cause, or null.
     */
    public ErrorException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
