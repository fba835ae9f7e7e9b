package com.amazon.dsi.exceptions;

/**
 * Stand-in for a vendor SDK type: thrown when a default value pushed for a parameter is not valid.
 */
public class BadDefaultParamException extends Exception
{
    private static final long serialVersionUID = 1L;

    /**
     * @param message the readable message.
     */
    public BadDefaultParamException(String message)
    {
        super(message);
    }
}
