package com.amazon.redshift.dataengine;

import com.amazon.dsi.dataengine.utilities.ExecutionResults;
import com.amazon.redshift.client.PGMessagingContext;
import com.amazon.support.ILogger;
import com.amazon.support.LogUtilities;

import java.util.List;

/**
 * The results of contexts executed with several parameter sets: a row count for each set.
 */
public class PGMultipleParameterSetsExecutionResults extends ExecutionResults
{
    /**
     * @param contexts  the contexts.
     * @param log       the logger.
     * @param timeoutMS the query timeout; the counts are read at execute, so it is not needed
     *                  here.
     */
    public PGMultipleParameterSetsExecutionResults(List<PGMessagingContext> contexts, ILogger log,
        int timeoutMS)
    {
        LogUtilities.logFunctionEntrance(log, timeoutMS);
        for (PGMessagingContext context : contexts)
        {
            for (Long count : context.getRowCounts())
            {
                addResult(count);
            }
        }
    }
}
