package com.amazon.redshift.dataengine;

import com.amazon.dsi.dataengine.utilities.ExecutionResults;
import com.amazon.redshift.client.PGMessagingContext;
import com.amazon.redshift.core.PGJDBCStatement;
import com.amazon.support.ILogger;
import com.amazon.support.LogUtilities;

import java.util.List;

/**
 * The results of the executed contexts: a result set for a context that returns rows, its row
 * count for another.
 */
public class PGExecutionResults extends ExecutionResults
{
    /**
     * @param contexts              the contexts.
     * @param currentExecuteIndex   the index of the last executed context.
     * @param log                   the logger.
     * @param expectedResult        the kind of result the caller expects.
     * @param timeoutMS             the query timeout; the rows are read at execute, so it is
     *                              not needed here.
     * @param rowCountArrayExpected whether only row counts are wanted.
     * @param prepareStage          whether nothing was executed yet: then each context that
     *                              returns rows gives a result set with its columns and no rows.
     */
    public PGExecutionResults(List<PGMessagingContext> contexts, int currentExecuteIndex,
        ILogger log, PGJDBCStatement.ExpectedResult expectedResult, int timeoutMS,
        boolean rowCountArrayExpected, boolean prepareStage)
    {
        LogUtilities.logFunctionEntrance(log, currentExecuteIndex, expectedResult, timeoutMS,
            rowCountArrayExpected, prepareStage);
        boolean countsOnly =
            rowCountArrayExpected || PGJDBCStatement.ExpectedResult.ROW_COUNT == expectedResult;
        int last = prepareStage ? contexts.size() - 1 : currentExecuteIndex;
        for (int i = 0; i <= last; i++)
        {
            PGMessagingContext context = contexts.get(i);
            if (!countsOnly && null != context.getRowDescription())
            {
                addResult(new PGResultSet(context, log));
            }
            else if (!prepareStage)
            {
                for (Long count : context.getRowCounts())
                {
                    addResult(count);
                }
            }
        }
    }
}
