package com.amazon.support;

/**
 * Stand-in for a vendor SDK type: the kinds of unit that the JDBC escaper recognises.
 */
public enum EscapeTypes
{
    UNKNOWN,
    PARAM,
    CALL,
    RESULT,
    FN,
    LIMIT_OFFSET,
    OUTERJOIN,
    DATE,
    TIME,
    TIMESTAMP,
    GUID,
    INTERVAL,
    ESCAPE,
    LIKE_ESCAPE
}
