package com.amazon.redshift.client;

import com.amazon.dsi.dataengine.utilities.ParameterMetadata;
import com.amazon.jdbc.communications.interfaces.SocketCloseListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The state of one statement on the server: its prepared name, parameters, row description and
 * the rows and row counts of its last execute.
 */
public class PGMessagingContext
{
    /**
     * Whether the statement was canceled.
     */
    public final AtomicBoolean m_isCanceled = new AtomicBoolean(false);

    /**
     * Whether the statement is executed with several parameter sets.
     */
    public boolean m_multipleParameterSetsMode;

    /**
     * The metadata of the statement's parameters.
     */
    public List<ParameterMetadata> m_parameterMetadata = new ArrayList<ParameterMetadata>();

    /**
     * The type OIDs of the statement's parameters, as the server described them.
     */
    public List<Integer> m_parameterOids = new ArrayList<Integer>();

    /**
     * The number of rows of the last execute.
     */
    public int m_dataRowCount;

    /**
     * The rows of the last execute, as text; a null field is SQL NULL.
     */
    List<String[]> m_rows = new ArrayList<String[]>();

    /**
     * The row count of each execute of the last run, one per parameter set.
     */
    List<Long> m_rowCounts = new ArrayList<Long>();

    /**
     * The client that runs the statement.
     */
    final PGClient m_client;

    /**
     * The name of the prepared statement on the server, null for a direct execute.
     */
    final String m_statementName;

    /**
     * The SQL of the prepared statement.
     */
    String m_sql;

    /**
     * The description of the rows, null when the statement returns none.
     */
    RowDescription m_rowDescription;

    PGMessagingContext(PGClient client, String statementName)
    {
        m_client = client;
        m_statementName = statementName;
    }

    /**
     * @return the description of the rows, null when the statement returns none.
     */
    public RowDescription getRowDescription()
    {
        return m_rowDescription;
    }

    /**
     * @return the rows of the last execute, as text; a null field is SQL NULL.
     */
    public List<String[]> getRows()
    {
        return m_rows;
    }

    /**
     * @return the row count of each execute of the last run.
     */
    public List<Long> getRowCounts()
    {
        return m_rowCounts;
    }

    /**
     * Closes the prepared statement on the server.
     */
    public void closeOperation()
    {
        m_client.closeStatement(this);
    }

    /**
     * @param listener told when the connection's socket is closed by a failure.
     */
    public void addSocketCloseListener(SocketCloseListener listener)
    {
        m_client.addSocketCloseListener(listener);
    }

    /**
     * @param listener the listener to tell no more.
     */
    public void removeSocketCloseListener(SocketCloseListener listener)
    {
        m_client.removeSocketCloseListener(listener);
    }

    /**
     * The description of the columns of a result.
     */
    public static class RowDescription
    {
        private final FieldDescription[] m_fields;

        RowDescription(FieldDescription[] fields)
        {
            m_fields = fields;
        }

        /**
         * @return one description per column.
         */
        public FieldDescription[] getFieldDescriptions()
        {
            return m_fields;
        }
    }

    /**
     * The description of one column.
     */
    public static class FieldDescription
    {
        private final int m_typeOid;

        FieldDescription(int typeOid)
        {
            m_typeOid = typeOid;
        }

        /**
         * @return the OID of the column's type.
         */
        public int getDataTypeObjectID()
        {
            return m_typeOid;
        }
    }
}
