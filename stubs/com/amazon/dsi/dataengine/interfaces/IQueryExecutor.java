package com.amazon.dsi.dataengine.interfaces;

import com.amazon.dsi.dataengine.utilities.ExecutionResults;
import com.amazon.dsi.dataengine.utilities.ParameterInputValue;
import com.amazon.dsi.dataengine.utilities.TypeMetadata;
import com.amazon.dsi.exceptions.BadDefaultParamException;
import com.amazon.support.exceptions.ErrorException;

import java.util.Map;

/**
 * Stand-in for a vendor SDK type: an executor of one statement.
 */
public interface IQueryExecutor
{
    /**
     * Cancels the running execute.
     *
     * @throws ErrorException if the connection failed.
     */
    void cancelExecute() throws ErrorException;

    /**
     * Clears a cancel so that the statement can run again.
     */
    void clearCancel();

    /**
     * Drops pushed parameter data.
     *
     * @throws ErrorException on failure.
     */
    void clearPushedParamData() throws ErrorException;

    /**
     * Frees the statement.
     */
    void close();

    /**
     * Ends pushed parameter data.
     *
     * @throws ErrorException on failure.
     */
    void finalizePushedParamData() throws ErrorException;

    /**
     * @return the results of the last execute.
     * @throws ErrorException on failure.
     */
    ExecutionResults getResults() throws ErrorException;

    /**
     * Maps parameters to other SQL types.
     *
     * @param parameterTypes the new types by parameter index.
     * @throws ErrorException on failure.
     */
    void pushMappedParamTypes(Map<Integer, TypeMetadata> parameterTypes) throws ErrorException;

    /**
     * Pushes data for a parameter.
     *
     * @param parameterIndex the parameter index.
     * @param value          the value.
     * @throws BadDefaultParamException for a bad default value.
     * @throws ErrorException           on failure.
     */
    void pushParamData(int parameterIndex, ParameterInputValue value)
        throws BadDefaultParamException, ErrorException;
}
