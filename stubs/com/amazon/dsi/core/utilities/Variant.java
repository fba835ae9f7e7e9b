package com.amazon.dsi.core.utilities;

/**
 * Stand-in for a vendor SDK type: a property value.
 */
public class Variant
{
    private final int m_value;

    /**
     * @param value the integer value.
     */
    public Variant(int value)
    {
        m_value = value;
    }

    /**
     * @return the integer value.
     */
    public int getInt()
    {
        return m_value;
    }
}
