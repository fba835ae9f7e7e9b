package com.amazon.support;

import java.util.Arrays;

/**
 * Stand-in for a vendor SDK type: helpers that write function entrances and errors to a logger.
 */
public final class LogUtilities
{
    private LogUtilities()
    {
    }

    /**
     * Logs the entrance of the calling method with its arguments.
     *
     * @param log  the logger, or null to log nothing.
     * @param args the arguments of the calling method.
     */
    public static void logFunctionEntrance(ILogger log, Object... args)
    {
        if (null != log)
        {
            StackTraceElement caller = new Throwable().getStackTrace()[1];
            log.log("TRACE", caller.getClassName() + "." + caller.getMethodName()
                + Arrays.toString(args));
        }
    }

    /**
     * Logs a fatal error.
     *
     * @param error the error.
     * @param log   the logger, or null to log nothing.
     */
    public static void logFatal(Throwable error, ILogger log)
    {
        if (null != log)
        {
            log.log("FATAL", String.valueOf(error));
        }
    }

    /**
     * Logs an error.
     *
     * @param error the error.
     * @param log   the logger, or null to log nothing.
     */
    public static void logError(Throwable error, ILogger log)
    {
        if (null != log)
        {
            log.log("ERROR", String.valueOf(error));
        }
    }
}
