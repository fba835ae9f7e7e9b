package com.amazon.redshift.dataengine;

import com.amazon.dsi.dataengine.utilities.ParameterMetadata;
import com.amazon.redshift.client.PGClient;
import com.amazon.redshift.client.PGMessagingContext;
import com.amazon.redshift.core.PGJDBCStatement;
import com.amazon.support.ILogger;
import com.amazon.support.LogUtilities;
import com.amazon.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Prepares one statement on the server and executes it with one or more parameter sets.
 */
public class PGPreparedExecutor extends PGAbstractQueryExecutor
{
    /**
     * The metadata of the statement's parameters.
     */
    private final List<ParameterMetadata> m_parameterMetadata;

    /**
     * Escapes the SQL, rewrites a stored-procedure call and prepares it on the server.
     *
     * @param client    the client connected to the server.
     * @param statement the statement.
     * @param sql       the SQL, with JDBC escapes and ? markers.
     * @param log       the logger.
     * @throws ErrorException if the SQL cannot be escaped or prepared.
     */
    public PGPreparedExecutor(PGClient client, PGJDBCStatement statement, String sql, ILogger log)
        throws ErrorException
    {
        m_log = log;
        LogUtilities.logFunctionEntrance(m_log, sql);
        m_client = client;
        m_statement = statement;
        m_isDirectExecute = false;
        PGEscaper escaper = new PGEscaper();
        String query = sql;
        if (statement.isCallableStatement())
        {
            query = updateStoredProcedureQuery(sql, escaper.parameterCounter(sql));
        }
        PGMessagingContext context = m_client.prepareStatement(escaper.apply(query),
            new ArrayList<Integer>(), statement.getWarningListener());
        context.addSocketCloseListener(this);
        m_contexts.add(context);
        m_parameterMetadata = getMetadataForParameters(context);
    }

    /**
     * @return the metadata of the statement's parameters.
     */
    public List<ParameterMetadata> getParameterMetadata()
    {
        return m_parameterMetadata;
    }

    /**
     * Executes the statement once for each parameter set, the values given as text.
     *
     * @param parameterSets the parameter sets; a null value is SQL NULL.
     * @throws ErrorException if the statement was canceled, the server reports an error or the
     *                        query timeout passes.
     */
    public void execute(String[]... parameterSets) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_log, (Object[]) parameterSets);
        checkCancelled();
        PGMessagingContext context = m_contexts.get(0);
        m_rowCountArrayExpected = 1 < parameterSets.length;
        context.m_multipleParameterSetsMode = m_rowCountArrayExpected;
        m_socketTimeoutMS = getQueryTimeout();
        m_currentExecuteIndex = 0;
        m_prepareStage = false;
        m_client.execute(context, Arrays.asList(parameterSets), m_socketTimeoutMS,
            m_statement.getWarningListener());
    }

    @Override
    protected int getParamCountForContext(PGMessagingContext context)
    {
        return context.m_parameterOids.size();
    }
}
