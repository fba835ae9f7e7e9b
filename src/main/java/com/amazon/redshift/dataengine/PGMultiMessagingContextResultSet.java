package com.amazon.redshift.dataengine;

import com.amazon.redshift.client.PGMessagingContext;
import com.amazon.support.ILogger;

import java.util.List;

/**
 * The rows of several messaging contexts, such as the pages fetched from a ref cursor, read in
 * order as one result set.
 */
public class PGMultiMessagingContextResultSet extends PGResultSet
{
    /**
     * @param contexts the contexts whose rows are read, in order.
     * @param log      the logger.
     */
    public PGMultiMessagingContextResultSet(List<PGMessagingContext> contexts, ILogger log)
    {
        super(contexts, log);
    }
}
