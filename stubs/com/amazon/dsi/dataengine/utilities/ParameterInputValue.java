package com.amazon.dsi.dataengine.utilities;

/**
 * Stand-in for a vendor SDK type: a value pushed for a parameter. No member of it is called here.
 */
public class ParameterInputValue
{
}
