package com.amazon.redshift.dataengine;

import com.amazon.support.EscapeTypes;

import java.util.ArrayList;
import java.util.List;

/**
 * Writes the server's SQL for each unit that {@link PGEscaper} recognises, and numbers the
 * parameter markers of a query.
 */
public class PGReplacer
{
    /**
     * The number of markers numbered since the last reset.
     */
    private int m_numParams;

    /**
     * Whether the markers stand inside the quoted statement of an unload. They are numbered and
     * counted as the markers of any other query.
     */
    private boolean m_isUnloadQuery;

    /**
     * Starts a new query: the count back to 0 and the unload mode off.
     */
    public void resetReplacer()
    {
        m_numParams = 0;
        m_isUnloadQuery = false;
    }

    /**
     * @return the number of markers numbered since the last reset.
     */
    public int getNumParams()
    {
        return m_numParams;
    }

    /**
     * @param isUnload whether the markers stand inside the quoted statement of an unload.
     */
    public void setUnloadQuery(boolean isUnload)
    {
        m_isUnloadQuery = isUnload;
    }

    /**
     * Writes the SQL of one unit.
     *
     * @param type the kind of unit.
     * @param subs the parts of the unit that the escaper collected.
     * @return the server's SQL for the unit.
     */
    public String replace(EscapeTypes type, ArrayList<StringBuilder> subs)
    {
        switch (type)
        {
            case PARAM:
                return "$" + (++m_numParams);
            case CALL:
                return "CALL " + function(subs);
            case RESULT:
                return "SELECT " + function(subs);
            case FN:
                return scalarFunction(subs.get(0).toString().trim(), arguments(subs));
            case DATE:
                return "DATE " + subs.get(0);
            case TIME:
                return "TIME " + subs.get(0);
            case TIMESTAMP:
                return "TIMESTAMP " + subs.get(0);
            case INTERVAL:
                return "INTERVAL " + subs.get(0).toString().trim();
            case ESCAPE:
                return "ESCAPE " + subs.get(0);
            case LIMIT_OFFSET:
                String limit = "LIMIT " + marker(subs.get(0));
                return 1 < subs.size() ? limit + " OFFSET " + marker(subs.get(1)) : limit;
            case LIKE_ESCAPE:
                return subs.get(0) + " ESCAPE " + subs.get(1);
            default:
                // GUID and OUTERJOIN: the collected text itself
                return String.join("", subs);
        }
    }

    /**
     * @return a number as written, or the next numbered marker for a '?'.
     */
    private String marker(StringBuilder value)
    {
        return "?".equals(value.toString()) ? replace(EscapeTypes.PARAM, null) : value.toString();
    }

    private static List<String> arguments(ArrayList<StringBuilder> subs)
    {
        List<String> arguments = new ArrayList<String>();
        for (int i = 1; i < subs.size(); i++)
        {
            arguments.add(subs.get(i).toString().trim());
        }
        return arguments;
    }

    private static String function(ArrayList<StringBuilder> subs)
    {
        return subs.get(0).toString().trim() + "(" + String.join(", ", arguments(subs)) + ")";
    }

    /**
     * Maps the JDBC scalar functions that the server names otherwise.
     */
    private static String scalarFunction(String name, List<String> arguments)
    {
        String joined = String.join(", ", arguments);
        switch (name.toLowerCase())
        {
            case "convert":
                String sqlType = arguments.get(1).toUpperCase().replaceFirst("^SQL_", "");
                switch (sqlType)
                {
                    case "DOUBLE":
                    case "FLOAT":
                        sqlType = "DOUBLE PRECISION";
                        break;
                    case "TINYINT":
                        sqlType = "SMALLINT";
                        break;
                    case "LONGVARCHAR":
                        sqlType = "TEXT";
                        break;
                    case "BIT":
                        sqlType = "BOOLEAN";
                        break;
                    default:
                        break;
                }
                return "CAST(" + arguments.get(0) + " AS " + sqlType + ")";
            case "ucase":
                return "upper(" + joined + ")";
            case "lcase":
                return "lower(" + joined + ")";
            case "ifnull":
                return "coalesce(" + joined + ")";
            case "curdate":
                return "current_date";
            case "curtime":
                return "current_time";
            case "database":
                return "current_database()";
            case "user":
                return "current_user";
            default:
                return name + "(" + joined + ")";
        }
    }
}
