package com.amazon.dsi.exceptions;

/**
 * Stand-in for a vendor SDK type: thrown when a value is read as another type than the one held.
 */
public class IncorrectTypeException extends Exception
{
    private static final long serialVersionUID = 1L;

    /**
     * @param message the readable message.
     */
    public IncorrectTypeException(String message)
    {
        super(message);
    }
}
