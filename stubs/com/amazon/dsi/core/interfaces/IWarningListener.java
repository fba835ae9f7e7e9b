package com.amazon.dsi.core.interfaces;

/**
 * Stand-in for a vendor SDK type: receives the warnings (server notices) of a statement.
 */
public interface IWarningListener
{
    /**
     * @param warning the warning's message.
     */
    void postWarning(String warning);
}
