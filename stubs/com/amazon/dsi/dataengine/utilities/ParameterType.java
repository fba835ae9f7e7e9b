package com.amazon.dsi.dataengine.utilities;

/**
 * Stand-in for a vendor SDK type: the direction of a parameter.
 */
public enum ParameterType
{
    INPUT,
    OUTPUT,
    INPUT_OUTPUT
}
