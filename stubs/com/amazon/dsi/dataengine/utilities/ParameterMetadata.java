package com.amazon.dsi.dataengine.utilities;

/**
 * Stand-in for a vendor SDK type: the number, direction and type of a parameter.
 */
public class ParameterMetadata
{
    private final int m_number;
    private final ParameterType m_parameterType;
    private final TypeMetadata m_typeMetadata;

    /**
     * @param number        the parameter number, from 1.
     * @param parameterType the direction.
     * @param typeMetadata  the SQL type.
     */
    public ParameterMetadata(int number, ParameterType parameterType, TypeMetadata typeMetadata)
    {
        m_number = number;
        m_parameterType = parameterType;
        m_typeMetadata = typeMetadata;
    }

    /**
     * @return the parameter number, from 1.
     */
    public int getParameterNumber()
    {
        return m_number;
    }

    /**
     * @return the direction.
     */
    public ParameterType getParameterType()
    {
        return m_parameterType;
    }

    /**
     * @return the SQL type.
     */
    public TypeMetadata getTypeMetadata()
    {
        return m_typeMetadata;
    }
}
