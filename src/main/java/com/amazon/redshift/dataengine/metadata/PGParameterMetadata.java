package com.amazon.redshift.dataengine.metadata;

import com.amazon.dsi.dataengine.utilities.ParameterMetadata;
import com.amazon.dsi.dataengine.utilities.ParameterType;
import com.amazon.dsi.dataengine.utilities.TypeMetadata;
import com.amazon.redshift.client.PGMessagingContext;

/**
 * The metadata of a parameter of a statement on the server.
 */
public class PGParameterMetadata extends ParameterMetadata
{
    /**
     * @param number        the parameter number, from 1.
     * @param parameterType the direction.
     * @param sqlType       the {@link java.sql.Types} value.
     * @param context       the context of the statement that holds the parameter.
     */
    public PGParameterMetadata(int number, ParameterType parameterType, int sqlType,
        PGMessagingContext context)
    {
        super(number, parameterType, new TypeMetadata((short) sqlType));
    }
}
