package com.amazon.dsi.dataengine.utilities;

/**
 * Stand-in for a vendor SDK type: the SQL type of a value.
 */
public class TypeMetadata
{
    private final short m_type;

    /**
     * @param type the {@link java.sql.Types} value.
     */
    public TypeMetadata(short type)
    {
        m_type = type;
    }

    /**
     * @return the {@link java.sql.Types} value.
     */
    public short getType()
    {
        return m_type;
    }
}
