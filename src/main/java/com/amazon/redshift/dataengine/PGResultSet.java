package com.amazon.redshift.dataengine;

import com.amazon.dsi.dataengine.utilities.DataWrapper;
import com.amazon.redshift.api.PGDataTypeUtilities;
import com.amazon.redshift.client.PGMessagingContext;
import com.amazon.support.ILogger;
import com.amazon.support.LogUtilities;

import java.math.BigInteger;
import java.sql.Types;
import java.util.Collections;
import java.util.List;

/**
 * The rows of a messaging context, read one row at a time.
 */
public class PGResultSet
{
    /**
     * ILogger instance for logging.
     */
    protected ILogger m_log;

    /**
     * The contexts whose rows are read, in order.
     */
    private final List<PGMessagingContext> m_contexts;

    /**
     * The index of the context of the current row.
     */
    private int m_contextIndex = 0;

    /**
     * The index of the current row in its context, -1 before its first row.
     */
    private int m_rowIndex = -1;

    /**
     * @param context the context whose rows are read.
     * @param log     the logger.
     */
    public PGResultSet(PGMessagingContext context, ILogger log)
    {
        this(Collections.singletonList(context), log);
    }

    /**
     * @param contexts the contexts whose rows are read, in order.
     * @param log      the logger.
     */
    protected PGResultSet(List<PGMessagingContext> contexts, ILogger log)
    {
        m_contexts = contexts;
        m_log = log;
    }

    /**
     * @return the number of columns, 0 when there are no rows to describe.
     */
    public int getColumnCount()
    {
        PGMessagingContext.RowDescription rowDescription = m_contexts.get(0).getRowDescription();
        return null == rowDescription ? 0 : rowDescription.getFieldDescriptions().length;
    }

    /**
     * Moves to the next row.
     *
     * @return false when there is no next row.
     */
    public boolean moveToNextRow()
    {
        LogUtilities.logFunctionEntrance(m_log);
        while (m_contextIndex < m_contexts.size())
        {
            if (++m_rowIndex < m_contexts.get(m_contextIndex).getRows().size())
            {
                return true;
            }
            m_contextIndex++;
            m_rowIndex = -1;
        }
        return false;
    }

    /**
     * Fills a wrapper with a column of the current row, by the column's type: a BIGINT, an
     * INTEGER, an ARRAY or else its text, null for SQL NULL.
     *
     * @param column  the column, from 0.
     * @param offset  the first character of text wanted.
     * @param maxSize the most characters of text wanted, 0 for all.
     * @param data    the wrapper to fill.
     */
    public void getData(int column, long offset, long maxSize, DataWrapper data)
    {
        LogUtilities.logFunctionEntrance(m_log, column, offset, maxSize);
        PGMessagingContext context = m_contexts.get(m_contextIndex);
        String value = context.getRows().get(m_rowIndex)[column];
        int oid = context.getRowDescription().getFieldDescriptions()[column].getDataTypeObjectID();
        switch (PGDataTypeUtilities.oidToSQLType(oid))
        {
            case Types.BIGINT:
                data.setBigInt(null == value ? null : new BigInteger(value));
                break;
            case Types.INTEGER:
            case Types.SMALLINT:
                data.setInteger(null == value ? null : Integer.valueOf(value));
                break;
            case Types.ARRAY:
                data.setArray(null == value ? null : () -> value);
                break;
            default:
                if (null != value && 0 < maxSize)
                {
                    int start = (int) Math.min(offset, value.length());
                    data.setVarChar(value.substring(start, (int) Math.min(start + maxSize, value.length())));
                    break;
                }
                data.setVarChar(value);
                break;
        }
    }
}
