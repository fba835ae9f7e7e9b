package com.amazon.dsi.exceptions;

/**
 * Stand-in for a vendor SDK type: thrown when a number does not fit where it is put.
 */
public class NumericOverflowException extends Exception
{
    private static final long serialVersionUID = 1L;

    /**
     * @param message the readable message.
     */
    public NumericOverflowException(String message)
    {
        super(message);
    }
}
