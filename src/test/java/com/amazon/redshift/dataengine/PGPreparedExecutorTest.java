package com.amazon.redshift.dataengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.amazon.dsi.dataengine.utilities.DataWrapper;
import com.amazon.dsi.dataengine.utilities.ExecutionResults;
import com.amazon.redshift.client.PGClient;
import com.amazon.redshift.core.PGJDBCStatement;
import com.amazon.support.exceptions.ErrorException;
import java.sql.Types;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class PGPreparedExecutorTest
{
    private PGClient m_client;

    @Before
    public void connect() throws ErrorException
    {
        m_client = new PGClient(System.getenv().getOrDefault("PGHOST", "127.0.0.1"),
            Integer.parseInt(System.getenv().getOrDefault("PGPORT", "54329")), "postgres",
            "postgres", null);
    }

    @After
    public void disconnect()
    {
        m_client.close();
    }

    private PGPreparedExecutor prepare(String sql, boolean callable) throws ErrorException
    {
        return new PGPreparedExecutor(m_client,
            new PGJDBCStatement(sql, callable, PGJDBCStatement.ExpectedResult.ANY, null), sql, null);
    }

    @Test
    public void selectWithTwoParametersGivesRows() throws Exception
    {
        PGPreparedExecutor executor = prepare("select g from generate_series(?::int, ?::int) g", false);
        executor.execute(new String[] {"2", "4"});
        PGResultSet rows = (PGResultSet) executor.getResults().getResult(0);
        DataWrapper value = new DataWrapper();
        int sum = 0;
        while (rows.moveToNextRow())
        {
            rows.getData(0, 0, 0, value);
            sum += value.getInteger();
        }
        assertEquals(9, sum);
    }

    @Test
    public void parameterSetsGiveRowCounts() throws Exception
    {
        m_client.directExecute("create temp table t (a int)", false, 0, 0, null, false, 0);
        PGPreparedExecutor executor = prepare("insert into t select generate_series(1, ?)", false);
        executor.execute(new String[] {"1"}, new String[] {"2"}, new String[] {"3"});
        ExecutionResults results = executor.getResults();
        assertEquals(3, results.getResultCount());
        assertEquals(3L, results.getResult(2));
        assertEquals(Types.INTEGER,
            executor.getParameterMetadata().get(0).getTypeMetadata().getType());
    }

    @Test
    public void serverErrorReachesCaller() throws Exception
    {
        PGPreparedExecutor executor = prepare("select 1 / ?::int", false);
        try
        {
            executor.execute(new String[] {"0"});
            fail();
        }
        catch (ErrorException e)
        {
            assertTrue(e.getMessage().contains("division by zero"));
        }
    }

    @Test
    public void storedProcedureWithInout() throws Exception
    {
        m_client.directExecute("create or replace procedure pin(a int, inout b int) language sql "
            + "as $$ select a + b $$", false, 0, 0, null, false, 0);
        PGPreparedExecutor executor = prepare("{call pin(?, ?)}", true);
        assertEquals(1, executor.getOutputArgCount());
        assertEquals("[1]", executor.getInoutIndices().toString());
        executor.execute(new String[] {"2", "3"});
        PGResultSet rows = (PGResultSet) executor.getResults().getResult(0);
        DataWrapper value = new DataWrapper();
        rows.moveToNextRow();
        rows.getData(0, 0, 0, value);
        assertEquals(Integer.valueOf(5), value.getInteger());
    }

    @Test
    public void missingProcedureIsNamed() throws Exception
    {
        try
        {
            prepare("{call no_such_proc(?)}", true);
            fail();
        }
        catch (ErrorException e)
        {
            assertTrue(e.getMessage().contains("no_such_proc"));
        }
    }

    @Test
    public void refCursorPages() throws Exception
    {
        m_client.directExecute("begin", false, 0, 0, null, false, 0);
        m_client.directExecute("declare c cursor for select generate_series(1, 2500)", false, 0, 0,
            null, false, 0);
        PGResultSet rows = prepare("select 1", false).getResultSetForRefCursor("c");
        int count = 0;
        while (rows.moveToNextRow())
        {
            count++;
        }
        assertEquals(2500, count);
    }

    @Test
    public void cancelThenClearCancel() throws Exception
    {
        PGPreparedExecutor executor = prepare("select pg_sleep(?::float8)", false);
        new Thread(() -> {
            try
            {
                Thread.sleep(500);
                executor.cancelExecute();
            }
            catch (Exception e)
            {
                throw new RuntimeException(e);
            }
        }).start();
        try
        {
            executor.execute(new String[] {"5"});
            fail();
        }
        catch (ErrorException e)
        {
            assertTrue(e.getMessage().contains("cancel"));
        }
        try
        {
            executor.execute(new String[] {"0"});
            fail();
        }
        catch (ErrorException e)
        {
            assertTrue(e.getMessage().contains("canceled"));
        }
        executor.clearCancel();
        executor.execute(new String[] {"0"});
    }
}
