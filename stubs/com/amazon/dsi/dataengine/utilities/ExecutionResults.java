package com.amazon.dsi.dataengine.utilities;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for a vendor SDK type: the results of an execute, in order; each is a result set or a
 * row count (a Long).
 */
public class ExecutionResults
{
    private final List<Object> m_results = new ArrayList<Object>();

    /**
     * Adds the next result.
     *
     * @param result a result set or a row count.
     */
    protected void addResult(Object result)
    {
        m_results.add(result);
    }

    /**
     * @return the number of results.
     */
    public int getResultCount()
    {
        return m_results.size();
    }

    /**
     * @param index the result's index, from 0.
     * @return the result set or the row count (a Long).
     */
    public Object getResult(int index)
    {
        return m_results.get(index);
    }
}
