package com.amazon.redshift.client;

import com.amazon.dsi.core.interfaces.IWarningListener;
import com.amazon.dsi.exceptions.NumericOverflowException;
import com.amazon.jdbc.communications.interfaces.SocketCloseListener;
import com.amazon.redshift.api.PGDataTypeUtilities;
import com.amazon.redshift.core.PGJDBCDriver;
import com.amazon.redshift.dataengine.PGEscaper;
import com.amazon.redshift.exceptions.PGJDBCMessageKey;
import com.amazon.support.ILogger;
import com.amazon.support.LogUtilities;
import com.amazon.support.exceptions.ErrorException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A client of the PostgreSQL v3 wire protocol over one socket: connects, runs simple queries,
 * prepares and executes statements and cancels the running query.
 */
public class PGClient
{
    private final ILogger m_log;
    private final String m_host;
    private final int m_port;
    private final Socket m_socket;
    private final DataInputStream m_in;
    private final DataOutputStream m_out;
    private final List<SocketCloseListener> m_socketCloseListeners =
        new CopyOnWriteArrayList<SocketCloseListener>();
    private final Timer m_timer = new Timer(true);
    private int m_backendProcessId;
    private int m_backendSecretKey;
    private int m_statementCount;
    private ErrorException m_fatalException;
    private volatile boolean m_timedOut;

    /**
     * Connects to the server and waits until it is ready for queries.
     *
     * @param host     the server's host.
     * @param port     the server's port.
     * @param database the database.
     * @param user     the user.
     * @param log      the logger.
     * @throws ErrorException if the connection or its authentication fails.
     */
    public PGClient(String host, int port, String database, String user, ILogger log)
        throws ErrorException
    {
        m_log = log;
        LogUtilities.logFunctionEntrance(m_log, host, port, database, user);
        m_host = host;
        m_port = port;
        try
        {
            m_socket = new Socket(host, port);
            m_in = new DataInputStream(new BufferedInputStream(m_socket.getInputStream()));
            m_out = new DataOutputStream(new BufferedOutputStream(m_socket.getOutputStream()));
            byte[] body = new Body().int32(196608).cstring("user").cstring(user)
                .cstring("database").cstring(database).cstring("client_encoding").cstring("UTF8")
                .byteValue(0).toByteArray();
            m_out.writeInt(body.length + 4);
            m_out.write(body);
            m_out.flush();
        }
        catch (IOException e)
        {
            throw PGJDBCDriver.s_PostgreSQLMessages.createGeneralException(
                PGJDBCMessageKey.CONN_GENERAL_ERR, e);
        }
        readUntilReady(new PGMessagingContext(this, null), null, 0);
    }

    /**
     * Runs SQL as a simple query.
     *
     * @param sql                       the SQL.
     * @param readOnly                  whether SQL that writes is refused.
     * @param maxRows                   the most rows kept, 0 for all.
     * @param fetchSize                 the rows wanted per fetch; this client reads all rows at
     *                                  once, so it has no effect.
     * @param warningListener           receives the server's notices, may be null.
     * @param multipleParameterSetsMode the mode recorded on the context.
     * @param timeoutMS                 the time after which the query is canceled, 0 for none.
     * @return the context with the row description, the rows and the row count.
     * @throws ErrorException if the server reports an error or the connection fails.
     */
    public synchronized PGMessagingContext directExecute(String sql, boolean readOnly, int maxRows,
        int fetchSize, IWarningListener warningListener, boolean multipleParameterSetsMode,
        int timeoutMS) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_log, sql, readOnly, maxRows, fetchSize, timeoutMS);
        if (readOnly)
        {
            new PGEscaper().checkReadOnly(sql);
        }
        PGMessagingContext context = new PGMessagingContext(this, null);
        context.m_multipleParameterSetsMode = multipleParameterSetsMode;
        send('Q', new Body().cstring(sql));
        run(context, warningListener, maxRows, timeoutMS);
        return context;
    }

    /**
     * Prepares SQL as a named statement and describes its parameters and rows.
     *
     * @param sql             the SQL with $n markers.
     * @param parameterOids   the parameter type OIDs, 0 or missing ones left to the server.
     * @param warningListener receives the server's notices, may be null.
     * @return the context of the prepared statement.
     * @throws ErrorException if the server reports an error or the connection fails.
     */
    public synchronized PGMessagingContext prepareStatement(String sql, List<Integer> parameterOids,
        IWarningListener warningListener) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_log, sql, parameterOids);
        PGMessagingContext context = new PGMessagingContext(this, "S_" + (++m_statementCount));
        parse(context, sql, parameterOids, warningListener);
        return context;
    }

    /**
     * Prepares a statement again with new parameter type OIDs.
     *
     * @param context         the prepared statement's context.
     * @param parameterOids   the new parameter type OIDs.
     * @param warningListener receives the server's notices, may be null.
     * @throws ErrorException if the server reports an error or the connection fails.
     */
    public synchronized void reprepareStatement(PGMessagingContext context,
        List<Integer> parameterOids, IWarningListener warningListener) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_log, context.m_statementName, parameterOids);
        send('C', new Body().byteValue('S').cstring(context.m_statementName));
        parse(context, context.m_sql, parameterOids, warningListener);
    }

    /**
     * Executes a prepared statement once for each parameter set, its values given as text.
     *
     * @param context         the prepared statement's context.
     * @param parameterSets   the parameter sets; a null value is SQL NULL.
     * @param timeoutMS       the time after which the query is canceled, 0 for none.
     * @param warningListener receives the server's notices, may be null.
     * @throws ErrorException if the server reports an error, the timeout passes or the
     *                        connection fails.
     */
    public synchronized void execute(PGMessagingContext context, List<String[]> parameterSets,
        int timeoutMS, IWarningListener warningListener) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_log, context.m_statementName, timeoutMS);
        for (String[] values : parameterSets)
        {
            Body bind = new Body().cstring("").cstring(context.m_statementName).int16(0)
                .int16(values.length);
            for (String value : values)
            {
                if (null == value)
                {
                    bind.int32(-1);
                }
                else
                {
                    byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
                    bind.int32(bytes.length).bytes(bytes);
                }
            }
            send('B', bind.int16(0));
            send('E', new Body().cstring("").int32(0));
        }
        send('S', new Body());
        run(context, warningListener, 0, timeoutMS);
    }

    /**
     * Asks the server, on a second connection, to cancel the running query.
     *
     * @throws ErrorException if the server cannot be reached.
     */
    public void cancelQuery() throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_log);
        try (Socket socket = new Socket(m_host, m_port))
        {
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            out.writeInt(16);
            out.writeInt(80877102);
            out.writeInt(m_backendProcessId);
            out.writeInt(m_backendSecretKey);
            out.flush();
            // The server closes the connection once it has read the request.
            socket.getInputStream().read();
        }
        catch (IOException e)
        {
            throw PGJDBCDriver.s_PostgreSQLMessages.createGeneralException(
                PGJDBCMessageKey.CONN_GENERAL_ERR, e);
        }
    }

    /**
     * Ends the session and closes the socket.
     */
    public synchronized void close()
    {
        LogUtilities.logFunctionEntrance(m_log);
        m_timer.cancel();
        try
        {
            if (null == m_fatalException)
            {
                send('X', new Body());
            }
            m_socket.close();
        }
        catch (IOException | ErrorException e)
        {
            LogUtilities.logError(e, m_log);
        }
    }

    synchronized void closeStatement(PGMessagingContext context)
    {
        if (null == context.m_statementName)
        {
            return;
        }
        try
        {
            send('C', new Body().byteValue('S').cstring(context.m_statementName));
            send('S', new Body());
            readUntilReady(new PGMessagingContext(this, null), null, 0);
        }
        catch (ErrorException e)
        {
            LogUtilities.logError(e, m_log);
        }
    }

    void addSocketCloseListener(SocketCloseListener listener)
    {
        m_socketCloseListeners.add(listener);
    }

    void removeSocketCloseListener(SocketCloseListener listener)
    {
        m_socketCloseListeners.remove(listener);
    }

    private void parse(PGMessagingContext context, String sql, List<Integer> parameterOids,
        IWarningListener warningListener) throws ErrorException
    {
        context.m_sql = sql;
        Body parse = new Body().cstring(context.m_statementName).cstring(sql)
            .int16(parameterOids.size());
        for (int oid : parameterOids)
        {
            parse.int32(oid);
        }
        send('P', parse);
        send('D', new Body().byteValue('S').cstring(context.m_statementName));
        send('S', new Body());
        readUntilReady(context, warningListener, 0);
    }

    /**
     * Reads the answer to a query or execute, canceling it when the timeout passes first.
     */
    private void run(PGMessagingContext context, IWarningListener warningListener, int maxRows,
        int timeoutMS) throws ErrorException
    {
        context.m_rows = new ArrayList<String[]>();
        context.m_rowCounts = new ArrayList<Long>();
        TimerTask timeout = null;
        m_timedOut = false;
        if (0 < timeoutMS)
        {
            timeout = new TimerTask()
            {
                @Override
                public void run()
                {
                    m_timedOut = true;
                    try
                    {
                        cancelQuery();
                    }
                    catch (ErrorException e)
                    {
                        LogUtilities.logError(e, m_log);
                    }
                }
            };
            m_timer.schedule(timeout, timeoutMS);
        }
        try
        {
            readUntilReady(context, warningListener, maxRows);
        }
        catch (ErrorException e)
        {
            if (m_timedOut)
            {
                throw PGJDBCDriver.s_PostgreSQLMessages.createGeneralException(
                    PGJDBCMessageKey.PG_SOCKET_TIMEOUT_ERR.name(), String.valueOf(timeoutMS), e);
            }
            throw e;
        }
        finally
        {
            if (null != timeout)
            {
                timeout.cancel();
            }
            context.m_dataRowCount = context.m_rows.size();
        }
    }

    private void send(char type, Body body) throws ErrorException
    {
        if (null != m_fatalException)
        {
            throw m_fatalException;
        }
        try
        {
            byte[] bytes = body.toByteArray();
            m_out.writeByte(type);
            m_out.writeInt(bytes.length + 4);
            m_out.write(bytes);
            if ('S' == type || 'Q' == type || 'X' == type)
            {
                m_out.flush();
            }
        }
        catch (IOException e)
        {
            throw fail(PGJDBCDriver.s_PostgreSQLMessages.createGeneralException(
                PGJDBCMessageKey.CONN_GENERAL_ERR, e));
        }
    }

    /**
     * Reads the server's messages into the context until it is ready for the next query.
     */
    private void readUntilReady(PGMessagingContext context, IWarningListener warningListener,
        int maxRows) throws ErrorException
    {
        ErrorException error = null;
        for (;;)
        {
            ByteBuffer message;
            char type;
            try
            {
                type = (char) m_in.readByte();
                byte[] body = new byte[m_in.readInt() - 4];
                m_in.readFully(body);
                message = ByteBuffer.wrap(body);
            }
            catch (IOException e)
            {
                throw fail(PGJDBCDriver.s_PostgreSQLMessages.createGeneralException(
                    PGJDBCMessageKey.CONN_GENERAL_ERR, e));
            }
            switch (type)
            {
                case 'R':
                    if (0 != message.getInt())
                    {
                        throw fail(PGJDBCDriver.s_PostgreSQLMessages.createGeneralException(
                            PGJDBCMessageKey.CONN_AUTH_MECH_UNSUPPORTED));
                    }
                    break;

                case 'K':
                    m_backendProcessId = message.getInt();
                    m_backendSecretKey = message.getInt();
                    break;

                case 't':
                    readParameterDescription(context, message);
                    break;

                case 'T':
                    PGMessagingContext.FieldDescription[] fields =
                        new PGMessagingContext.FieldDescription[message.getShort()];
                    for (int i = 0; i < fields.length; i++)
                    {
                        readString(message);
                        message.position(message.position() + 6);
                        fields[i] = new PGMessagingContext.FieldDescription(message.getInt());
                        message.position(message.position() + 8);
                    }
                    context.m_rowDescription = new PGMessagingContext.RowDescription(fields);
                    break;

                case 'n':
                    context.m_rowDescription = null;
                    break;

                case 'D':
                    String[] row = new String[message.getShort()];
                    for (int i = 0; i < row.length; i++)
                    {
                        int length = message.getInt();
                        if (-1 != length)
                        {
                            row[i] = new String(message.array(), message.position(), length,
                                StandardCharsets.UTF_8);
                            message.position(message.position() + length);
                        }
                    }
                    if (0 == maxRows || context.m_rows.size() < maxRows)
                    {
                        context.m_rows.add(row);
                    }
                    break;

                case 'C':
                    String tag = readString(message);
                    String count = tag.substring(tag.lastIndexOf(' ') + 1);
                    context.m_rowCounts.add(count.matches("\\d+") ? Long.parseLong(count) : 0L);
                    break;

                case 'N':
                    if (null != warningListener)
                    {
                        warningListener.postWarning(readFields(message).get('M'));
                    }
                    break;

                case 'E':
                    Map<Character, String> fieldsOfError = readFields(message);
                    error = PGJDBCDriver.s_PostgreSQLMessages.createGeneralException(
                        PGJDBCMessageKey.PG_QUERY_EXE_GENERAL_ERR, fieldsOfError.get('M'));
                    String severity = fieldsOfError.get('V');
                    if ("FATAL".equals(severity) || "PANIC".equals(severity))
                    {
                        throw fail(error);
                    }
                    break;

                case 'Z':
                    if (null != error)
                    {
                        throw error;
                    }
                    return;

                default:
                    // ParseComplete, BindComplete, CloseComplete, ParameterStatus and the like
                    // carry nothing this client keeps.
                    break;
            }
        }
    }

    private void readParameterDescription(PGMessagingContext context, ByteBuffer message)
        throws ErrorException
    {
        context.m_parameterOids = new ArrayList<Integer>();
        context.m_parameterMetadata = new ArrayList<>();
        int count = message.getShort() & 0xFFFF;
        try
        {
            for (int i = 0; i < count; i++)
            {
                int oid = message.getInt();
                context.m_parameterOids.add(oid);
                context.m_parameterMetadata.add(PGDataTypeUtilities.createParameter(oid, i, context));
            }
        }
        catch (NumericOverflowException e)
        {
            throw PGJDBCDriver.s_PostgreSQLMessages.createGeneralException(
                PGJDBCMessageKey.CONN_GENERAL_ERR, e);
        }
    }

    /**
     * Marks the connection as failed, closes it and tells the socket close listeners.
     */
    private ErrorException fail(ErrorException exception)
    {
        m_fatalException = exception;
        try
        {
            m_socket.close();
        }
        catch (IOException e)
        {
            LogUtilities.logError(e, m_log);
        }
        for (SocketCloseListener listener : m_socketCloseListeners)
        {
            listener.socketClosed(exception);
        }
        return exception;
    }

    private static Map<Character, String> readFields(ByteBuffer message)
    {
        Map<Character, String> fields = new HashMap<Character, String>();
        for (byte code = message.get(); 0 != code; code = message.get())
        {
            fields.put((char) code, readString(message));
        }
        return fields;
    }

    private static String readString(ByteBuffer message)
    {
        int start = message.position();
        while (0 != message.get())
        {
            // Step to the terminating zero.
        }
        return new String(message.array(), start, message.position() - start - 1,
            StandardCharsets.UTF_8);
    }

    /**
     * The body of a message being written.
     */
    private static final class Body extends ByteArrayOutputStream
    {
        Body cstring(String value)
        {
            return bytes(value.getBytes(StandardCharsets.UTF_8)).byteValue(0);
        }

        Body bytes(byte[] value)
        {
            write(value, 0, value.length);
            return this;
        }

        Body byteValue(int value)
        {
            write(value);
            return this;
        }

        Body int16(int value)
        {
            write(value >> 8);
            return byteValue(value);
        }

        Body int32(int value)
        {
            int16(value >>> 16);
            return int16(value);
        }
    }
}
