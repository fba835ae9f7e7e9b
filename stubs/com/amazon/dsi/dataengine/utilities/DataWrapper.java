package com.amazon.dsi.dataengine.utilities;

import com.amazon.dsi.dataengine.interfaces.IArray;
import com.amazon.dsi.exceptions.IncorrectTypeException;

import java.math.BigInteger;
import java.sql.Types;

/**
 * Stand-in for a vendor SDK type: holds one value with its SQL type. A getter of another type
 * than the one held throws {@link IncorrectTypeException}.
 */
public class DataWrapper
{
    private int m_type;
    private Object m_value;

    /**
     * @return the {@link java.sql.Types} value of what is held, 0 when nothing was set.
     */
    public int getType()
    {
        return m_type;
    }

    /**
     * @return the value held, null for SQL NULL.
     */
    public Object getObject()
    {
        return m_value;
    }

    /**
     * @return the BIGINT held.
     * @throws IncorrectTypeException if no BIGINT is held.
     */
    public BigInteger getBigInt() throws IncorrectTypeException
    {
        return (BigInteger) get(Types.BIGINT);
    }

    /**
     * @return the INTEGER held.
     * @throws IncorrectTypeException if no INTEGER is held.
     */
    public Integer getInteger() throws IncorrectTypeException
    {
        return (Integer) get(Types.INTEGER);
    }

    /**
     * @return the ARRAY held.
     * @throws IncorrectTypeException if no ARRAY is held.
     */
    public IArray getArray() throws IncorrectTypeException
    {
        return (IArray) get(Types.ARRAY);
    }

    /**
     * @return the VARCHAR held.
     * @throws IncorrectTypeException if no VARCHAR is held.
     */
    public String getVarChar() throws IncorrectTypeException
    {
        return (String) get(Types.VARCHAR);
    }

    /**
     * @param value the BIGINT, null for SQL NULL.
     */
    public void setBigInt(BigInteger value)
    {
        set(Types.BIGINT, value);
    }

    /**
     * @param value the INTEGER, null for SQL NULL.
     */
    public void setInteger(Integer value)
    {
        set(Types.INTEGER, value);
    }

    /**
     * @param value the ARRAY, null for SQL NULL.
     */
    public void setArray(IArray value)
    {
        set(Types.ARRAY, value);
    }

    /**
     * @param value the VARCHAR, null for SQL NULL.
     */
    public void setVarChar(String value)
    {
        set(Types.VARCHAR, value);
    }

    private void set(int type, Object value)
    {
        m_type = type;
        m_value = value;
    }

    private Object get(int type) throws IncorrectTypeException
    {
        if (type != m_type)
        {
            throw new IncorrectTypeException("The value is of SQL type " + m_type + ", not " + type);
        }
        return m_value;
    }
}
