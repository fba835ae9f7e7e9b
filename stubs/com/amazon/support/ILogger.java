package com.amazon.support;

/**
 * Stand-in for a vendor SDK type: a logger that receives one line at a level.
 */
public interface ILogger
{
    /**
     * Logs one message.
     *
     * @param level   the level, such as TRACE, ERROR or FATAL.
     * @param message the message.
     */
    void log(String level, String message);
}
