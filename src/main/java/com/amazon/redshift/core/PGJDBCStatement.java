package com.amazon.redshift.core;

import com.amazon.dsi.core.interfaces.IWarningListener;
import com.amazon.dsi.core.utilities.Variant;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * A statement as the caller created it: its kind, the result it expects, its warning listener
 * and its properties.
 */
public class PGJDBCStatement
{
    /**
     * The property that holds the query timeout in seconds.
     */
    public static final int QUERY_TIMEOUT = 3;

    /**
     * Matches a call written {? = call ...}.
     */
    private static final Pattern s_returnQuestionMark = Pattern.compile("\\s*\\{\\s*\\?\\s*=");

    /**
     * The kind of result a caller expects.
     */
    public enum ExpectedResult
    {
        /**
         * Rows where the statement returns them, else a row count.
         */
        ANY,

        /**
         * A row count only.
         */
        ROW_COUNT
    }

    private final boolean m_isCallable;
    private final boolean m_hasReturnQuestionMark;
    private final ExpectedResult m_expectedResult;
    private final IWarningListener m_warningListener;
    private final Map<Integer, Variant> m_properties = new HashMap<Integer, Variant>();

    /**
     * @param sql             the statement's SQL.
     * @param isCallable      whether it is a callable statement.
     * @param expectedResult  the kind of result expected.
     * @param warningListener receives the server's notices, may be null.
     */
    public PGJDBCStatement(String sql, boolean isCallable, ExpectedResult expectedResult,
        IWarningListener warningListener)
    {
        m_isCallable = isCallable;
        m_hasReturnQuestionMark = isCallable && s_returnQuestionMark.matcher(sql).lookingAt();
        m_expectedResult = expectedResult;
        m_warningListener = warningListener;
        m_properties.put(QUERY_TIMEOUT, new Variant(0));
    }

    /**
     * @return the kind of result expected.
     */
    public ExpectedResult getExpectedResult()
    {
        return m_expectedResult;
    }

    /**
     * @return the listener of the server's notices, may be null.
     */
    public IWarningListener getWarningListener()
    {
        return m_warningListener;
    }

    /**
     * @return whether it is a callable statement.
     */
    public boolean isCallableStatement()
    {
        return m_isCallable;
    }

    /**
     * @return whether the call is written {? = call ...}.
     */
    public boolean hasReturnQuestionMark()
    {
        return m_hasReturnQuestionMark;
    }

    /**
     * @param id the property, such as {@link #QUERY_TIMEOUT}.
     * @return the property's value, null when it is not set.
     */
    public Variant getProperty(int id)
    {
        return m_properties.get(id);
    }

    /**
     * @param id    the property, such as {@link #QUERY_TIMEOUT}.
     * @param value the property's value.
     */
    public void setProperty(int id, Variant value)
    {
        m_properties.put(id, value);
    }
}
