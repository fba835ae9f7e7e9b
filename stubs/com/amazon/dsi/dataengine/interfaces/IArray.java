package com.amazon.dsi.dataengine.interfaces;

/**
 * Stand-in for a vendor SDK type: an SQL array value.
 */
public interface IArray
{
    /**
     * @return the array in its text form, such as {i,o}.
     */
    String getStringRepresentation();
}
