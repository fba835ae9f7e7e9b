package com.amazon.redshift.api;

import com.amazon.dsi.dataengine.utilities.ParameterMetadata;
import com.amazon.dsi.dataengine.utilities.ParameterType;
import com.amazon.dsi.exceptions.NumericOverflowException;
import com.amazon.redshift.client.PGMessagingContext;
import com.amazon.redshift.dataengine.metadata.PGParameterMetadata;

import java.sql.Types;
import java.util.Arrays;

/**
 * Maps the server's type OIDs to SQL types and back.
 */
public final class PGDataTypeUtilities
{
    /**
     * The OIDs of the array types of the common types.
     */
    private static final int[] s_arrayOids =
        {1000, 1002, 1003, 1005, 1007, 1009, 1014, 1015, 1016, 1021, 1022, 1028, 1115, 1182, 1183,
            1231};

    /**
     * The most parameters that the protocol's 16-bit count allows.
     */
    private static final int s_maxParameters = 65535;

    private PGDataTypeUtilities()
    {
    }

    /**
     * @param oid the server's type OID.
     * @return the {@link Types} value; VARCHAR for a type that has none here.
     */
    public static int oidToSQLType(int oid)
    {
        switch (oid)
        {
            case 16:
                return Types.BOOLEAN;
            case 20:
            case 26:
                return Types.BIGINT;
            case 21:
                return Types.SMALLINT;
            case 23:
                return Types.INTEGER;
            case 700:
                return Types.REAL;
            case 701:
                return Types.DOUBLE;
            case 1700:
                return Types.NUMERIC;
            case 18:
            case 1042:
                return Types.CHAR;
            case 1082:
                return Types.DATE;
            case 1083:
                return Types.TIME;
            case 1114:
                return Types.TIMESTAMP;
            default:
                return 0 <= Arrays.binarySearch(s_arrayOids, oid) ? Types.ARRAY : Types.VARCHAR;
        }
    }

    /**
     * @param sqlType the {@link Types} value.
     * @return the server's type OID, 0 (left to the server) for a type that has none here.
     */
    public static int SQLTypeToOid(short sqlType)
    {
        switch (sqlType)
        {
            case Types.BOOLEAN:
            case Types.BIT:
                return 16;
            case Types.BIGINT:
                return 20;
            case Types.SMALLINT:
            case Types.TINYINT:
                return 21;
            case Types.INTEGER:
                return 23;
            case Types.REAL:
                return 700;
            case Types.FLOAT:
            case Types.DOUBLE:
                return 701;
            case Types.NUMERIC:
            case Types.DECIMAL:
                return 1700;
            case Types.CHAR:
                return 1042;
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
                return 1043;
            case Types.DATE:
                return 1082;
            case Types.TIME:
                return 1083;
            case Types.TIMESTAMP:
                return 1114;
            default:
                return 0;
        }
    }

    /**
     * Creates the metadata of an input parameter of a type OID.
     *
     * @param oid     the server's type OID.
     * @param index   the parameter's index, from 0.
     * @param context the statement's context.
     * @return the parameter's metadata, numbered from 1.
     * @throws NumericOverflowException if the index is past what the protocol can count.
     */
    public static ParameterMetadata createParameter(int oid, int index, PGMessagingContext context)
        throws NumericOverflowException
    {
        if (s_maxParameters <= index)
        {
            throw new NumericOverflowException("Parameter index " + index + " is past " + s_maxParameters);
        }
        return new PGParameterMetadata(index + 1, ParameterType.INPUT, oidToSQLType(oid), context);
    }
}
