package com.amazon.redshift.dataengine;

import com.amazon.dsi.dataengine.interfaces.IArray;
import com.amazon.dsi.dataengine.interfaces.IQueryExecutor;
import com.amazon.dsi.dataengine.utilities.DataWrapper;
import com.amazon.dsi.dataengine.utilities.ExecutionResults;
import com.amazon.dsi.dataengine.utilities.ParameterInputValue;
import com.amazon.dsi.dataengine.utilities.ParameterMetadata;
import com.amazon.dsi.dataengine.utilities.ParameterType;
import com.amazon.dsi.dataengine.utilities.TypeMetadata;
import com.amazon.dsi.exceptions.BadDefaultParamException;
import com.amazon.dsi.exceptions.IncorrectTypeException;
import com.amazon.dsi.exceptions.NumericOverflowException;
import com.amazon.jdbc.communications.interfaces.SocketCloseListener;
import com.amazon.redshift.api.PGDataTypeUtilities;
import com.amazon.redshift.client.PGClient;
import com.amazon.redshift.client.PGMessagingContext;
import com.amazon.redshift.core.PGCallableStatementParser;
import com.amazon.redshift.core.PGJDBCDriver;
import com.amazon.redshift.core.PGJDBCStatement;
import com.amazon.redshift.dataengine.metadata.PGParameterMetadata;
import com.amazon.redshift.exceptions.PGJDBCMessageKey;
import com.amazon.support.ILogger;
import com.amazon.support.LogUtilities;
import com.amazon.support.exceptions.ErrorException;

import java.math.BigInteger;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 *
 * <p>Summary:
 * This classis the abstract class used in the PGPreparedExecutor,
 * PGDirectExecutor, and PGMultipleParameterSetsExecutor
 */
public abstract class PGAbstractQueryExecutor implements IQueryExecutor, SocketCloseListener
{
    /**
     * ILogger instance for logging.
     */
    protected ILogger m_log;

    /**
     * The statement executed by this query executor.
     */
    protected PGJDBCStatement m_statement;

    /**
     * The messging context used by this query executor.
     */
    protected List<PGMessagingContext> m_contexts = new ArrayList<PGMessagingContext>();

    /**
     * The index of the current execute.
     */
    protected int m_currentExecuteIndex = -1;

    /**
     * The results for this query executor.
     */
    protected ExecutionResults m_results;

    /**
     * The client that sends messages to the server.
     */
    protected PGClient m_client;

    /**
     * The fatal exception that may have been thrown by this query executor.
     */
    protected ErrorException m_fatalException = null;

    /**
     * The socket timeout in milliseconds.
     */
    protected int m_socketTimeoutMS;

    /**
     * If batch execution then client expects array of integer row count
     */
    protected boolean m_rowCountArrayExpected = false;


    /**
     * Whether or not the executor is executing directly.
     */
    protected boolean m_isDirectExecute;

    /**
     * Map of the updated parameter metadata
     */
    private Map<Integer,TypeMetadata> m_setParameterMetadata = null;

    /**
     * Map of PGMessagingContext to numeric parameter indices, in the order of m_contexts
     */
    private Map<PGMessagingContext, List<Integer>> m_numericParamIndxs = new LinkedHashMap<PGMessagingContext, List<Integer>>();

    /**
     * List of all parameter types
     */
    private List<Integer> m_parameterOIDs = new ArrayList<Integer>();

    /**
     * Boolean determining if query has been prepared or not
     */
    protected boolean m_prepareStage = true;

    /**
     * Query to retrieve parameter information for stored procedures
     */
    private final static String CALLABLE_PARTYPE_QUERY = "select proargmodes, proallargtypes from pg_proc_info where proname=";

    /**
     * Fetch query used to retrieve records from Ref Cursors
     */
    private final static String FETCH_REFCURSOR_QUERY = "FETCH 1000 from ";

    /**
     * Query used to fetch all ref cursors from main cluster in mixed deployment
     */
    private final static String FETCH_ALL_REFCURSOR_QUERY = "FETCH All from ";

    /**
     * Query to get cluster sizes
     */
    private final static String FETCH_CLUSTER_NODE_NUM = "select count(distinct node) from stv_slices;";

    /**
     * List of ParameterTypes based on callable statement
     */
    private List<ParameterType> m_argModes = null;

    /**
     * Variables that hold parameter counts
     */
    private int m_inputModeCount;
    private int m_outputModeCount;

    /**
     * The indicies of output and inout parameters
     */
    private ArrayList<Integer> m_outputIndices;
    private ArrayList<Integer> m_inoutIndices;

    /**
     * Metadata for all parameters ignoring literal indices
     */
    private ArrayList<ParameterMetadata> m_paramMeta;

    /**
     * The parse object for this executor
     */
    private PGCallableStatementParser m_callableParser;

    /**
     * all query parse specific variables
     */
    private int m_inputNeeded;
    private boolean m_isAllInput = false;


    /**
     * Abstract method to get the parameter count for the context.
     *
     * @param context the PGMessagingContext.
     *
     * @return the number of parameter for the passed in context.
     */
    protected abstract int getParamCountForContext(PGMessagingContext context);

    /**
     * Cancels the query that is being executed and marks all messaging
     * contexts as canceled.
     *
     * @throws ErrorException if the socket has been closed by a fatal error.
     */
    @Override
    public void cancelExecute() throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_log);
        if (null != m_fatalException)
        {
            throw m_fatalException;
        }

        m_client.cancelQuery();

        // Set isCanceled variable in all Messaging Contexts to true.
        for (PGMessagingContext context: m_contexts)
        {
            context.m_isCanceled.set(true);
        }
    }

    /**
     * After a cancellation has occurred, the executors may need to be cleared.
     * This function clears the cancel status from the messaging contexts.
     */
    @Override
    public void clearCancel()
    {
        LogUtilities.logFunctionEntrance(m_log);

        for (PGMessagingContext context : m_contexts)
        {
            context.m_isCanceled.set(false);
        }
    }

    /**
     * Used to clear data that may be pushed over.
     *
     * @throws ErrorException if unable to execute.
     */
    @Override
    public void clearPushedParamData() throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_log);
    }

    /**
     * Used to clean up any memory used by the statement.
     * Closes the operation on each messaging context, unregisters this
     * executor as socket close listener and drops the results.
     */
    @Override
    public void close()
    {
        LogUtilities.logFunctionEntrance(m_log);

        for (PGMessagingContext context : m_contexts)
        {
            context.closeOperation();
            context.removeSocketCloseListener(this);
        }

        this.m_results = null;
    }

    /**
     * Used to finalize remaining data to be pushed over.
     * Does nothing in this executor.
     *
     * @throws ErrorException if unable to execute.
     */
    @Override
    public void finalizePushedParamData() throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_log);
    }

    /**
     * Get the overall results of the execute.
     *
     * @return the results of the execute.
     * @throws ErrorException if there is any problems getting the results.
     */
    @Override
    public ExecutionResults getResults() throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_log);
        if (null != m_fatalException)
        {
            throw m_fatalException;
        }

        if (null == m_contexts)
        {
            return null;
        }

        // Creates new PGExecutionResults, unless it's a multiple parameter Sets Mode
        // then creates an PGMultipleParameterSetsExecutionResults object.
        if (m_contexts.get(0).m_multipleParameterSetsMode)
        {
            m_results = new PGMultipleParameterSetsExecutionResults(m_contexts,
                    m_log,
                    m_socketTimeoutMS);
        }
        else
        {
            m_results = new PGExecutionResults(m_contexts,
                    m_currentExecuteIndex,
                    m_log,
                    m_statement.getExpectedResult(),
                    m_socketTimeoutMS,
                    m_rowCountArrayExpected,
                    m_prepareStage);
        }

        return m_results;
    }

    /**
     * Used to push updated parameter data over to backend
     * @param parameterTypes
     * @throws ErrorException
     */
    @Override
    public void pushMappedParamTypes(Map<Integer, TypeMetadata> parameterTypes) throws ErrorException {
        LogUtilities.logFunctionEntrance(m_log);
        if(!m_statement.isCallableStatement()){
            boolean needsReprepare = false;
            boolean hasMap = true;
            if (null == m_setParameterMetadata) {
                hasMap = false;
                needsReprepare = true;
                m_setParameterMetadata = parameterTypes;
            }
            // This is used to figure out the parameter index after
            // current batch is sent
            int baseIndex = 0;
            for(Map.Entry<PGMessagingContext, List<Integer>> entry: m_numericParamIndxs.entrySet()){
                PGMessagingContext currCtx = entry.getKey();

                // Loop through all parameter indicies of numeric type
                for (int paramIndex : entry.getValue()) {

                    // Parameter type of updated type
                    short pType = parameterTypes.get(paramIndex).getType();
                    short toCompare = m_setParameterMetadata.get(paramIndex).getType();
                    // Compare new mapped parameter type with old
                    if(!hasMap || pType != toCompare) {
                        needsReprepare = true;
                        TypeMetadata pInfo = parameterTypes.get(paramIndex);
                        // Store to current map of updated parameters types
                        m_setParameterMetadata.put(paramIndex, pInfo);
                        // Get the OID used to describe new parameter type
                        int newType = PGDataTypeUtilities.SQLTypeToOid(pInfo.getType());
                        // Keep track of all parameter OIDs
                        m_parameterOIDs.set(baseIndex + paramIndex,newType);
                        try {

                            /*-- Create parameter for new Parameter; numeric (OID 1700) is created as varchar (OID 1043) --*/
                            if (1700 == newType) {
                                newType = 1043;
                            }
                            currCtx.m_parameterMetadata.set(paramIndex, PGDataTypeUtilities.createParameter(newType, paramIndex, currCtx));
                        } catch (NumericOverflowException e) {
                            LogUtilities.logFatal(e, m_log);
                            throw PGJDBCDriver.s_PostgreSQLMessages.createGeneralException(PGJDBCMessageKey.CONN_GENERAL_ERR.name(), e.getMessage(), e);
                        }
                    }
                }
                // Update Base index with current size of list
                baseIndex += currCtx.m_parameterMetadata.size();
            }
            if (needsReprepare) {
                try {
                    int globalIndex = 0;

                    checkCancelled();

                    // Reprepare statement with new parameter types
                    for(PGMessagingContext currCtx: m_contexts) {

                        List<Integer> newParamOIDList = null;
                        int paramCount = getParamCountForContext(currCtx);

                        // Only send reprepare if there are any parameters in the query
                        if (0 != paramCount) {
                            newParamOIDList = new ArrayList<>();
                            for (int i = 0; i < paramCount; ++i) {
                                // Get ParameterType from current index
                                newParamOIDList.add(m_parameterOIDs.get(globalIndex));
                                globalIndex++;
                            }
                            m_client.reprepareStatement(currCtx, newParamOIDList, m_statement.getWarningListener());
                        }
                    }
                }
                catch(ErrorException e){
                    // Clear map to not have faulty map stored if reprepare fails
                    m_setParameterMetadata = null;
                    throw e;
                }
            }
        }
    }

    /**
     * Used when data to insert is specified using prepared parameters.
     * Does nothing in this executor.
     *
     * @param parameterIndex Index of the parameter position, starting at 1.
     * @param value          The parameter value that can be directly used to
     *                       insert data.
     * @throws BadDefaultParamException if there is an invalid default
     *                                  parameter passed in.
     * @throws ErrorException           in case of an error.
     */
    @Override
    public void pushParamData(int parameterIndex, ParameterInputValue value)
            throws BadDefaultParamException, ErrorException
    {
        LogUtilities.logFunctionEntrance(m_log, parameterIndex, value);
    }

    /**
     * Used to retrieve Result set from RefCursor.
     * @param refCursor - The name of the RefCursor
     * @return The results of the RefCursor
     * @throws ErrorException
     */
    public PGResultSet getResultSetForRefCursor(String refCursor) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_log);

        /*-- Checks for number of nodes in cluster to decide whether RefCursor is on one or all nodes --*/
        PGMessagingContext stagingContext = m_client.directExecute(FETCH_CLUSTER_NODE_NUM,
                false, 0,
                0,
                m_statement.getWarningListener(),false, 0);

        PGResultSet clusterResultSet = new PGResultSet(stagingContext, m_log);
        DataWrapper tempWrapper = new DataWrapper();
        PGResultSet rs;
        if(clusterResultSet.moveToNextRow()) {
            clusterResultSet.getData(0,0,0,tempWrapper);
            try {
                BigInteger colVal = tempWrapper.getBigInt();
                if(null != colVal && 0 < colVal.compareTo(BigInteger.ONE)) {
                    /*-- Run a FETCH ALL statement in the case of a multi-node cluster --*/
                    stagingContext = m_client.directExecute(FETCH_ALL_REFCURSOR_QUERY + refCursor,
                            false, 0,
                            0,
                            m_statement.getWarningListener(),false, 0);

                    /*-- Wrap the single FETCH ALL result --*/
                    rs = new PGResultSet(stagingContext, m_log);
                } else if(null != colVal && 0 == colVal.compareTo(BigInteger.ONE)){
                    List<PGMessagingContext> stagingContexts = new ArrayList<>();

                    /*-- Fetch first Messaging Context for type information --*/
                    stagingContext = m_client.directExecute(FETCH_REFCURSOR_QUERY + refCursor,
                            false, 0,
                            0,
                            m_statement.getWarningListener(),false, 0);

                    stagingContexts.add(stagingContext);

                    /* Since empty messaging contexts have 0 rows, they need to be changed to an empty list */
                    while(0 != stagingContext.m_dataRowCount) {
                        stagingContext = m_client.directExecute(FETCH_REFCURSOR_QUERY + refCursor,
                                false, 0,
                                0,
                                m_statement.getWarningListener(),false, 0);
                        if(0 != stagingContext.m_dataRowCount)
                            stagingContexts.add(stagingContext);
                    }

                    rs = new PGMultiMessagingContextResultSet(stagingContexts, m_log);
                } else{
                    throw PGJDBCDriver.s_PostgreSQLMessages.createGeneralException(PGJDBCMessageKey.PG_FETCH_REFCURSOR_ERR);
                }
            } catch(IncorrectTypeException e) {
                throw PGJDBCDriver.s_PostgreSQLMessages.createGeneralException(PGJDBCMessageKey.PG_CLUSTER_NUMBER_RETRIEVE_ERR);
            }
        } else {
            throw PGJDBCDriver.s_PostgreSQLMessages.createGeneralException(PGJDBCMessageKey.PG_CLUSTER_NUMBER_RETRIEVE_ERR);
        }
        return rs;
    }

    @Override
    public void socketClosed(ErrorException exception)
    {
        m_fatalException = exception;
    }

    /**
     * Gets stored procedure parameter argument modes as NULL or IN/OUT/INOUT.
     * @return List of ParameterTypes in the proper order
     */
    public List<ParameterType> getStoredProcArgModes(){
        return this.m_argModes;
    }

    /**
     * Returns metadata with all parameter types of current executor
     * @return – ArrayList<ParameterMetadata>
     */
    public ArrayList<ParameterMetadata> getStoredProcAllParamMetadata(){
        return m_paramMeta;
    }

    /**
     * The number of OUT parameters needed
     * @return m_outputModeCount
     */
    public int getOutputArgCount(){
        return m_outputModeCount;
    }

    /**
     * All of the IN parameters needed
     * @return m_inputModeCount
     */
    public int getInputArgCount(){
        return m_inputModeCount;
    }

    /**
     * Gets all of the indices in the query of output parameters (inclusive
     * of INOUT)
     * @return m_outputIndices
     */
    public ArrayList<Integer> getOutputIndices(){
        return m_outputIndices;
    }

    /**
     * Gets all of the indices in the query of INOUT parameters
     * @return m_inoutIndices
     */
    public ArrayList<Integer> getInoutIndices(){
        return m_inoutIndices;
    }

    /**
     * Gets the callable statement parser of this executor
     * @return m_callableParser
     */
    public PGCallableStatementParser getCallableParser()
    {
        return m_callableParser;
    }

    /**
     * Get number of input parameters needed by this query
     * Initialized to input argument count
     * @return m_inputNeeded
     */
    public int getInputArgNeeded()
    {
        return m_inputNeeded;
    }

    /**
     * Returns the m_isAllInput value
     * @return m_isAllInput
     */
    public boolean isAllInput()
    {
        return m_isAllInput;
    }

    /**
     * Gets the metadata for parameters in the given messaging context.
     *
     * @param context the PGMessagingContext.
     *
     * @return metadata for parameters in the context.
     *
     * @throws ErrorException identifies an error resulting of unsupported
     *                        type of parameters in the context.
     */
    protected List<ParameterMetadata> getMetadataForParameters(
            PGMessagingContext context)
                                          throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_log);

        List<ParameterMetadata> metadata = new ArrayList<ParameterMetadata>();
        PGParameterMetadata returnParameter;
        List<Integer> numericIndices = m_numericParamIndxs.get(context);
        int index = 0;
        if(null ==  numericIndices) {
            numericIndices = new ArrayList<>();
        }
        m_parameterOIDs.addAll(context.m_parameterOids);
        if(m_statement.isCallableStatement()){

            // Get the return parameter type
            if(null != context.getRowDescription()){

                // Get data type from top level row description in Messaging Context
                int type = PGDataTypeUtilities.oidToSQLType(context.getRowDescription().
                        getFieldDescriptions()[0].getDataTypeObjectID());
                returnParameter = new PGParameterMetadata(1,ParameterType.OUTPUT,type,context);
            }else{

                // Default return parameter of form: "{ ? = call fname( ... ) }"
                returnParameter = new PGParameterMetadata(1, ParameterType.OUTPUT, Types.VARCHAR, context);
            }
            if(m_statement.hasReturnQuestionMark()) {
                // Add ReturnParameter to front of list
                metadata.add(returnParameter);
                for (ParameterMetadata param : context.m_parameterMetadata) {
                    // Shift over Parameters by One
                    PGParameterMetadata converted = new PGParameterMetadata(param.getParameterNumber() + 1, param.getParameterType(),param.getTypeMetadata().getType(),context);
                    index = param.getParameterNumber();
                    metadata.add(converted);
                    if(Types.NUMERIC == converted.getTypeMetadata().getType() || Types.DECIMAL == converted.getTypeMetadata().getType()){
                        numericIndices.add(index - 1);
                    }
                }
            }else if (0 < context.m_parameterMetadata.size()){

                // Don't add return parameter at beginning of list
                // Exclude Return Parameter, but loop over indeces correctly
                for(int i = 0;i < context.m_parameterMetadata.size();++i){
                    ParameterMetadata param = context.m_parameterMetadata.get(i);
                    index = param.getParameterNumber();

                    metadata.add(new PGParameterMetadata(index + 1, param.getParameterType(),param.getTypeMetadata().getType(),context));
                    if(Types.NUMERIC == param.getTypeMetadata().getType() || Types.DECIMAL == param.getTypeMetadata().getType()){
                        numericIndices.add(index - 1);
                    }
                }

                /*-- Case where parameters array is empty --*/
                if(metadata.isEmpty()) {
                    // Default return parameter of form: "{ ? = call fname( ) }"
                    metadata.add(returnParameter);
                }
            }
        }else{
            for (int i = 0; i < context.m_parameterMetadata.size(); i++)
            {
                ParameterMetadata param = context.m_parameterMetadata.get(i);
                index = param.getParameterNumber();
                if(Types.NUMERIC == param.getTypeMetadata().getType() || Types.DECIMAL == param.getTypeMetadata().getType()){
                    numericIndices.add(index - 1);
                }
            }
            metadata = context.m_parameterMetadata;
        }
        m_numericParamIndxs.put(context,numericIndices);
        return metadata;
    }


    /**
     * Checks to see if the query or the connection was canceled.
     *
     * @throws ErrorException if the query was canceled.
     */
    protected void checkCancelled() throws ErrorException
    {
        for (PGMessagingContext context : m_contexts)
        {
            if (context.m_isCanceled.get())
            {
                throw PGJDBCDriver.s_PostgreSQLMessages.
                                   createGeneralException(PGJDBCMessageKey
                                   .PG_QUERY_CANCELLED.name());
            }
        }
    }

    /**
     * Returns time in milliseconds.
     *
     * @return timeout in milliseconds.
     */
    protected int getQueryTimeout()
    {
        try
        {
            // The query timeout is held in seconds
            return m_statement.getProperty(PGJDBCStatement.QUERY_TIMEOUT).getInt() * 1000;

        }
        catch (Exception e)
        {
            LogUtilities.logError(e,m_log);
        }
        return 0;
    }

    /**
     * Update StoredProcedure queries based on OUTPUT parameter indices
     * @param queryToUpdate : Callable Statement SQL Query String
     * @param paramLength : number of parameters passed to statement
     * @return The updated query String. Returns as is if there are no output
     * parameters to remove
     * @throws ErrorException occurs when return parameter encountered is not
     * given leading question mark or only at the very beginning of declarable
     * list
     */
    protected String updateStoredProcedureQuery(String queryToUpdate, int paramLength) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_log);
        m_argModes = new ArrayList<ParameterType>();
        m_paramMeta = new ArrayList<ParameterMetadata>();
        m_callableParser = new PGCallableStatementParser(queryToUpdate,m_log);
        m_outputIndices = new ArrayList<Integer>();
        m_inoutIndices = new ArrayList<Integer>();
        // Checks if a return parameter needs to be returned
        boolean returnParamError = false;

        try {
            // Queries database for type and argument information, as well as if it's overloaded
            boolean paramsSet = getArgModeForStoredProcedure(queryToUpdate);

            // Check if all parameters need to be given but allow non-set
            //  :=, =>, and DEFAULT to deviate with deault value assumption
            m_isAllInput = !paramsSet;

            // Does Query have Parameters
            if(paramsSet) {
                // ?= is present but there is not exactly one output, or the first argument is an input
                if(m_callableParser.isReturnParameter() && (1 != m_outputModeCount || !m_argModes.isEmpty() && m_argModes.get(0).equals(ParameterType.INPUT))){
                    returnParamError = true;
                    throw PGJDBCDriver.s_PostgreSQLMessages.createGeneralException(PGJDBCMessageKey.
                            SP_WRONG_SYNTAX_FOR_OUTPUT);
                }

                // All parameter values were provided, even if there's a return question mark
                if(0 < paramLength && 0 < m_outputModeCount && paramsSet) {
                    return m_callableParser.removeOutputParameters(paramLength, m_inputModeCount, m_outputIndices,
                            m_inoutIndices);
                }
            }
        }
        finally{
            // Merge INOUT indices into the output indices
            m_outputIndices.addAll(m_inoutIndices);

            // Sort newly added indices ascending order
            Collections.sort(m_outputIndices,null);

            // If exception is not thrown from return error
            if(!returnParamError){
                updateAllBasedOnLiterals();
            }
        }
        return queryToUpdate;

    }

    /**
     * Destination function called by updateStoredProcedureQuery to query pg_catalog for Modes and OIDs for stored procedure and generate a list of ParamMode
     * @param query
     * @return boolean is set to see if all arguments need to have mode INPUT
     * @throws ErrorException
     */
    protected boolean getArgModeForStoredProcedure(String query) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_log);
        List<ParameterType> argModes = new ArrayList<ParameterType>();
        String spName = m_callableParser.extractStoredProcName(query);

        // database query to retrieve Stored Procedure information
        String paramAndTypeString = CALLABLE_PARTYPE_QUERY + spName;

        // Execute Query
        PGMessagingContext callable =  m_client.directExecute(paramAndTypeString,
                false,
                0,
                0,
                m_statement.getWarningListener(),false, 0);
        PGResultSet paramAndTypeTable = new PGResultSet(callable, m_log);
        int input = 0;
        int output = 0;
        DataWrapper modes = null;
        DataWrapper oids = null;

        // Initialize the DataWrapper Objects and wrap rest of function in Try Block
        if(paramAndTypeTable.moveToNextRow())
        {
            modes = new DataWrapper();
            oids = new DataWrapper();

            // Get argument modes and argument types
            paramAndTypeTable.getData(0,0,0,modes);
            paramAndTypeTable.getData(1,0,0,oids);
            if(paramAndTypeTable.moveToNextRow()){
                throw PGJDBCDriver.s_PostgreSQLMessages.createGeneralException(PGJDBCMessageKey.SP_OVERLOADED,spName);
            }
        }
        else{
            throw PGJDBCDriver.s_PostgreSQLMessages.createGeneralException(PGJDBCMessageKey.SP_NOT_EXISTING, spName);
        }
        try
        {
            IArray parameterModes = modes.getArray();
            // Check if proargmodes returns NULL or empty value
            if(null == parameterModes || parameterModes.getStringRepresentation().isEmpty()){
                // Only INPUT modes are available, so allow for "NULL :=" declarations
                return false;
            }
            // Parse string and obtain each mode in loop of String First!
            StringBuilder paramStr = new StringBuilder(parameterModes.getStringRepresentation());

            // Remove { and } from String
            paramStr.deleteCharAt(0);
            paramStr.deleteCharAt(paramStr.length() - 1);

            // Store list of each mode in String Array
            String[] arr = paramStr.toString().split(",");

            // Tracks index for each letter of query string
            int index = 0;

            // Begin loop to create list of ParameterTypes 
            for(String s: arr){

                if(s.equalsIgnoreCase("i")){
                    argModes.add(ParameterType.INPUT);
                    ++input;
                }else if(s.equalsIgnoreCase("b")){
                    argModes.add(ParameterType.INPUT_OUTPUT);
                    ++input;
                    ++output;
                    m_inoutIndices.add(index);
                }else{
                    // OUT treated same as table modes
                    argModes.add(ParameterType.OUTPUT);

                    ++output;
                    // Add index of OUT parameters
                    m_outputIndices.add(index);
                }
                ++index;
            }

            m_argModes = argModes;
            m_inputModeCount = input;
            m_inputNeeded = input;
            m_outputModeCount = output;

            String oidString = null;
            // Check if oids variable has array or only one INT
            if (0 != oids.getType() && Types.ARRAY == oids.getType()){
                IArray typeObj = oids.getArray();
                oidString = typeObj.getStringRepresentation();
            }else{
                oidString = oids.getVarChar();
            }
            // Push all metadata for user to use
            getMetadataForParametersForStoredProcedure(oidString,callable);
            return true;

        }
        catch (IncorrectTypeException e)
        {
            throw PGJDBCDriver.s_PostgreSQLMessages
                    .createGeneralException(PGJDBCMessageKey.PG_DATA_CONVERSION_ERROR_ARRAY,e);
        }

    }

    /**
     * Fills Metadata List for User to Reference <br>
     * With ParameterTypes and RedshiftTypes
     * @param typeList – List of RedshifTypes
     *  @param context - Messaging context for constructor
     * @throws ErrorException occurs if database errors possible
     */
    private void getMetadataForParametersForStoredProcedure(String typeList,PGMessagingContext context) throws ErrorException {
        ArrayList<ParameterMetadata> paramMetadata = new ArrayList<ParameterMetadata>();
        int type = 0;
        StringBuilder data = new StringBuilder(typeList);
        if('{' == data.charAt(0))data.deleteCharAt(0);
        if('}' == data.charAt(data.length() - 1)){
            data.deleteCharAt(data.length() - 1);
        }
        String[] arr = data.toString().split(",");
        int index = 0;
        for(String s: arr){

            // Convert String Representation to int and then to SQLTypes
            type = PGDataTypeUtilities.oidToSQLType(Integer.valueOf(s));

            // Create the ParameterMetadata with SQLType and ParameterType
            paramMetadata.add(new PGParameterMetadata(index+1,m_argModes.get(index++),type,context));
        }
        //Send finished list to user
        m_paramMeta = paramMetadata;
    }

    /**
     *  Sets m_paramMeta, m_argModes, m_inoutIndicies, & m_outputIndices <br>
     *  based on parser's set parameters
     */
    private void updateAllBasedOnLiterals(){

        // Return if no literals have been used
        if(0 == m_callableParser.getInputPassed()) return;

        // Update indices if successful
        ArrayList<ParameterMetadata> updatedParams = new ArrayList<ParameterMetadata>();
        ArrayList<Integer> toRemove = new ArrayList<>();
        int counter = 0;
        // Loop to look for skipped indices - remove from structures
        for(ParameterMetadata pType : m_paramMeta){
            if(m_callableParser.getSetIndices().get(counter)){

                // Catch output parameter and remove it from output indices structure
                if(!pType.getParameterType().equals(ParameterType.INPUT)){
                    int fndIndex = m_outputIndices.indexOf(counter);
                    m_outputIndices.remove(fndIndex);
                    m_inoutIndices.remove(Integer.valueOf(counter));
                    // Subtract one from output count
                    --m_outputModeCount;
                }

                // Update number of input parameter needed
                --m_inputNeeded;

                // Remove from argument mode list, where earlier removals shifted it down
                m_argModes.remove(counter - toRemove.size());

                // Put Index in Queue for removal later
                toRemove.add(counter);

            }else{

                // Add to m_paramMeta structure directly
                updatedParams.add(pType);
            }
            ++counter;
        }
        // Update Indices To Correct Skipped Indices
        Iterator<Integer> iter = toRemove.iterator();
        int removedIndex = 0;
        int shifted = 0;
        // For each parameter marked for removal
        while(iter.hasNext()){
            // Get current Index being removed, as the shifts so far have numbered it
            removedIndex = iter.next() - shifted++;
            // Shift all following output and INOUT indices down by one
            for(List<Integer> indices : Arrays.asList(m_outputIndices, m_inoutIndices)){
                for(int j = 0;j < indices.size();++j){
                    int found = indices.get(j);
                    if(found > removedIndex){
                        indices.set(j,found - 1);
                    }
                }
            }
        }
        // Update m_paramMeta structure with new list
        m_paramMeta = updatedParams;
    }
    /**
     * Clears the variables in PGAbstractQueryExecutor,
     * to invalidate the callable statement parameters.
     */
    private void clear(){
        // Clear ParamMetaStructure
        m_paramMeta.clear();
        m_argModes.clear();
        m_inoutIndices.clear();
        m_outputIndices.clear();

        // Reset counter values
        m_outputModeCount = 0;
        m_inputModeCount = 0;
    }
}
