/*
 * Runs PGPreparedExecutor against a live server reached through PGClient, with host and port taken
 * from PGHOST and PGPORT or from the defaults. Each test opens its own client in connect and
 * closes it in disconnect, so temporary tables, prepared statements and open transactions never
 * carry over to another test. Most tests prepare through prepare, execute parameter sets given as
 * text, and read getResults. There a row-returning context yields a PGResultSet, and a batch of
 * parameter sets yields row counts. Others cover query timeout, cancel, a killed backend,
 * stored-procedure rewriting and ref cursors.
 */
package com.amazon.redshift.dataengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.amazon.dsi.dataengine.utilities.DataWrapper;
import com.amazon.dsi.core.utilities.Variant;
import com.amazon.dsi.dataengine.utilities.ExecutionResults;
import com.amazon.dsi.dataengine.utilities.ParameterInputValue;
import com.amazon.dsi.dataengine.utilities.TypeMetadata;
import com.amazon.dsi.exceptions.IncorrectTypeException;
import com.amazon.redshift.client.PGClient;
import com.amazon.dsi.dataengine.utilities.ParameterType;
import com.amazon.redshift.core.PGCallableStatementParser;
import com.amazon.redshift.core.PGJDBCStatement;
import com.amazon.support.exceptions.ErrorException;
import java.math.BigDecimal;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class PGPreparedExecutorTest
{
    private PGClient m_client;

    /**
     * Numbers the ref cursors so each gets a fresh name, c1, c2, and so on; one test opens three
     * in a single transaction, where equal names would clash.
     */
    private int m_cursors;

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
        // The SQL goes to the statement too, because the statement detects the {? = call ...} form
        // from it; ANY keeps row results, and there is no warning listener.
        return new PGPreparedExecutor(m_client,
            new PGJDBCStatement(sql, callable, PGJDBCStatement.ExpectedResult.ANY, null), sql, null);
    }

    private void sql(String sql) throws ErrorException
    {
        m_client.directExecute(sql, false, 0, 0, null, false, 0);
    }

    /**
     * Column 0 of the first row of the first result; the executor must already have executed.
     */
    private static DataWrapper firstValue(PGPreparedExecutor executor) throws Exception
    {
        PGResultSet rows = (PGResultSet) executor.getResults().getResult(0);
        DataWrapper value = new DataWrapper();
        rows.moveToNextRow();
        // Offset 0 and maxSize 0 ask for the whole value when getData falls back to text.
        rows.getData(0, 0, 0, value);
        return value;
    }

    @Test
    public void selectWithTwoParametersGivesRows() throws Exception
    {
        // The ::int casts make the column INTEGER, so getData fills getInteger; the series 2, 3, 4
        // sums to 9.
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
        // Three parameter sets switch the executor to row counts; generate_series(1, n) inserts n
        // rows, so the counts are 1, 2 and 3, and result 2 is 3.
        executor.execute(new String[] {"1"}, new String[] {"2"}, new String[] {"3"});
        ExecutionResults results = executor.getResults();
        assertEquals(3, results.getResultCount());
        assertEquals(3L, results.getResult(2));
        assertEquals(Types.INTEGER,
            executor.getParameterMetadata().get(0).getTypeMetadata().getType());
    }

    @Test
    public void mappedNumericParameterIsPreparedAgain() throws Exception
    {
        // The ::numeric cast makes the first parameter NUMERIC in the metadata before any types
        // are pushed.
        PGPreparedExecutor executor = prepare("select ?::numeric + 1 where ? = 'x'", false);
        assertEquals(Types.NUMERIC, executor.getParameterMetadata().get(0).getTypeMetadata().getType());
        Map<Integer, TypeMetadata> types = new HashMap<Integer, TypeMetadata>();
        types.put(0, new TypeMetadata((short) Types.INTEGER));
        types.put(1, new TypeMetadata((short) Types.VARCHAR));
        // Types are pushed in the order map, data, clear, finalize; the result column stays
        // numeric, so getData takes the text branch and gives "5", and getInteger must throw.
        executor.pushMappedParamTypes(types);
        executor.pushParamData(1, new ParameterInputValue());
        executor.clearPushedParamData();
        executor.finalizePushedParamData();
        executor.execute(new String[] {"4", "x"});
        DataWrapper value = firstValue(executor);
        assertEquals("5", value.getVarChar());
        try
        {
            value.getInteger();
            fail();
        }
        catch (IncorrectTypeException e)
        {
            // a numeric column is not an integer
        }
    }

    @Test
    public void queryTimeoutEndsExecute() throws Exception
    {
        PGJDBCStatement statement = new PGJDBCStatement("select pg_sleep(5)", false,
            PGJDBCStatement.ExpectedResult.ANY, null);
        // A 1 second timeout against a 5 second sleep; the execute must fail in well under 4
        // seconds.
        statement.setProperty(PGJDBCStatement.QUERY_TIMEOUT, new Variant(1));
        PGPreparedExecutor executor = new PGPreparedExecutor(m_client, statement, "select pg_sleep(5)", null);
        long start = System.currentTimeMillis();
        try
        {
            // A single empty String[] is one parameter set with no values, so this is a plain
            // execute, not a batch of counts.
            executor.execute(new String[0]);
            fail();
        }
        catch (ErrorException e)
        {
            assertTrue(System.currentTimeMillis() - start < 4000);
        }
    }

    @Test
    public void closeAndTerminatedConnection() throws Exception
    {
        PGPreparedExecutor executor = prepare("select 1", false);
        String count = "select count(*) from pg_prepared_statements";
        // After close, the session has no prepared statements left on the server, so the count
        // read back is 0.
        executor.close();
        PGResultSet rows = new PGResultSet(m_client.directExecute(count, false, 0, 0, null, false, 0), null);
        DataWrapper value = new DataWrapper();
        rows.moveToNextRow();
        rows.getData(0, 0, 0, value);
        assertEquals(0, value.getBigInt().intValue());

        // Finds this session's backend pid, ends it from a second client, and then expects every
        // later call on the executor to fail.
        executor = prepare("select 1", false);
        rows = new PGResultSet(m_client.directExecute("select pg_backend_pid()", false, 0, 0, null,
            false, 0), null);
        rows.moveToNextRow();
        rows.getData(0, 0, 0, value);
        PGClient other = new PGClient(System.getenv().getOrDefault("PGHOST", "127.0.0.1"),
            Integer.parseInt(System.getenv().getOrDefault("PGPORT", "54329")), "postgres",
            "postgres", null);
        // pg_backend_pid is an integer column, so the wrapper holds it through getInteger.
        other.directExecute("select pg_terminate_backend(" + value.getInteger() + ")", false, 0, 0,
            null, false, 0);
        other.close();
        try
        {
            executor.execute(new String[0]);
            fail();
        }
        catch (ErrorException e)
        {
            // the connection is gone
        }
        // The loop runs each call once: getResults on the first pass and cancelExecute on the
        // second; both must throw.
        for (int i = 0; i < 2; i++)
        {
            try
            {
                if (0 == i)
                {
                    executor.getResults();
                }
                else
                {
                    executor.cancelExecute();
                }
                fail();
            }
            catch (ErrorException e)
            {
                // the socket's failure is handed on
            }
        }
    }

    @Test
    public void serverErrorReachesCaller() throws Exception
    {
        PGPreparedExecutor executor = prepare("select 1 / ?::int", false);
        try
        {
            // The zero arrives as text and the server fails at execute; its message must reach the
            // caller.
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
        // pin has one inout argument, so one output argument, at marker index 1.
        assertEquals(1, executor.getOutputArgCount());
        assertEquals("[1]", executor.getInoutIndices().toString());
        executor.execute(new String[] {"2", "3"});
        PGResultSet rows = (PGResultSet) executor.getResults().getResult(0);
        DataWrapper value = new DataWrapper();
        rows.moveToNextRow();
        rows.getData(0, 0, 0, value);
        // 2 + 3 comes back as the first column of the first row.
        assertEquals(Integer.valueOf(5), value.getInteger());
    }

    @Test
    public void returnParameterFirst() throws Exception
    {
        sql("create or replace function half(out h numeric, x int) language sql as 'select x / 2.0'");
        PGPreparedExecutor executor = prepare("{? = call half(?)}", true);
        assertEquals(1, executor.getOutputArgCount());
        // With the return marker first, marker 0 is OUTPUT and the argument marker is INPUT.
        assertEquals(ParameterType.OUTPUT, executor.getParameterMetadata().get(0).getParameterType());
        assertEquals(ParameterType.INPUT, executor.getParameterMetadata().get(1).getParameterType());
        executor.execute(new String[] {"7"});
        // 7 / 2.0 is 3.5; compareTo ignores the scale the server gives the numeric text.
        assertEquals(0, new BigDecimal("3.5").compareTo(new BigDecimal(firstValue(executor).getVarChar())));

        // With a literal argument and no argument marker, the return marker is still one output,
        // and exactly one row comes back.
        executor = prepare("{? = call half(5)}", true);
        assertEquals(1, executor.getOutputArgCount());
        executor.execute(new String[0]);
        PGResultSet rows = (PGResultSet) executor.getResults().getResult(0);
        DataWrapper value = new DataWrapper();
        assertTrue(rows.moveToNextRow());
        rows.getData(0, 0, 0, value);
        assertEquals(0, new BigDecimal("2.5").compareTo(new BigDecimal(value.getVarChar())));
        assertFalse(rows.moveToNextRow());
    }

    @Test
    public void literalArgumentsLeaveModesAndIndices() throws Exception
    {
        sql("create or replace procedure plit(a int, inout b int, c int, inout d int) language sql "
            + "as $$ select a + b, c + d $$");
        PGPreparedExecutor executor = prepare("{call plit(1, ?, 2, ?)}", true);
        // Literal arguments 1 and 2 take no marker, so modes and indices count only the two
        // markers, both inout.
        assertEquals(Arrays.asList(ParameterType.INPUT_OUTPUT, ParameterType.INPUT_OUTPUT),
            executor.getStoredProcArgModes());
        assertEquals("[0, 1]", executor.getOutputIndices().toString());
        assertEquals("[0, 1]", executor.getInoutIndices().toString());
        assertEquals(2, executor.getStoredProcAllParamMetadata().size());
        assertEquals(2, executor.getInputArgNeeded());
        executor.execute(new String[] {"10", "20"});
        // a = 1 and b = 10 give 11 in the first column.
        assertEquals(Integer.valueOf(11), firstValue(executor).getInteger());

        sql("create or replace procedure pin(a int, inout b int) language sql as $$ select a + b $$");
        // The inout argument b is given as the literal 3, so no output argument remains.
        executor = prepare("{call pin(?, 3)}", true);
        assertEquals(0, executor.getOutputArgCount());
        assertTrue(executor.getOutputIndices().isEmpty());
    }

    @Test
    public void allInputProcedureKeepsQuery() throws Exception
    {
        sql("create or replace procedure pall(a int, b int) language sql as $$ select 1 $$");
        PGPreparedExecutor executor = prepare("{call pall(?, ?)}", true);
        assertTrue(executor.isAllInput());
        // Only checks that an all-input call executes without error.
        executor.execute(new String[] {"1", "2"});
    }

    @Test
    public void procedureLookupErrors() throws Exception
    {
        sql("create or replace function fov(a int) returns int language sql as 'select a'");
        sql("create or replace function fov(a text) returns text language sql as 'select a'");
        sql("create or replace procedure pin(a int, inout b int) language sql as $$ select a + b $$");
        // Each case pairs a call with a fragment that the prepare error message must contain.
        String[][] cases = {{"{call no_such_proc(?)}", "no_such_proc"}, {"{call fov(?)}", "overloaded"},
            {"{? = call pin(?)}", "output"}};
        for (String[] c : cases)
        {
            try
            {
                prepare(c[0], true);
                fail(c[0]);
            }
            catch (ErrorException e)
            {
                assertTrue(e.getMessage(), e.getMessage().contains(c[1]));
            }
        }
    }

    @Test
    public void removeOutputParametersKeepsInout() throws Exception
    {
        PGCallableStatementParser parser = new PGCallableStatementParser("{call p(?, ?, ?)}", null);
        // Three markers in, two out, for these counts and index lists.
        assertEquals("{call p(?, ?)}", parser.removeOutputParameters(3, 1,
            new ArrayList<Integer>(Arrays.asList(1)), new ArrayList<Integer>(Arrays.asList(2))));
    }

    private long readRefCursor(PGPreparedExecutor executor) throws Exception
    {
        // The cursor yields 2500 bigint rows, and each must be one more than the one before, so
        // rows fetched across pages arrive in order with no gap or repeat.
        sql("create or replace function rc(c refcursor) returns refcursor language plpgsql as $$ "
            + "begin open c for select generate_series(1, 2500)::bigint; return c; end $$");
        String name = "c" + (++m_cursors);
        // The cursor is opened in the caller's transaction and lives only until that transaction
        // ends.
        sql("select rc('" + name + "')");
        PGResultSet rows = executor.getResultSetForRefCursor(name);
        DataWrapper value = new DataWrapper();
        long previous = 0;
        while (rows.moveToNextRow())
        {
            rows.getData(0, 0, 0, value);
            assertEquals(previous + 1, value.getBigInt().longValue());
            previous++;
        }
        return previous;
    }

    @Test
    public void refCursorByNodeCount() throws Exception
    {
        PGPreparedExecutor executor = prepare("select 1", false);
        // begin keeps the cursors open across the three reads. 2500 rows are read before and after
        // a row is added to stv_slices; once that table is emptied, the read must fail with "no
        // nodes".
        sql("begin");
        assertEquals(2500, readRefCursor(executor));
        sql("insert into stv_slices values (1, 1)");
        assertEquals(2500, readRefCursor(executor));
        sql("delete from stv_slices");
        try
        {
            readRefCursor(executor);
            fail();
        }
        catch (ErrorException e)
        {
            assertTrue(e.getMessage().contains("no nodes"));
        }
    }

    @Test
    public void cancelThenClearCancel() throws Exception
    {
        PGPreparedExecutor executor = prepare("select pg_sleep(?::float8)", false);
        // After 0.5 seconds this thread cancels the 5 second sleep running on the test thread.
        Thread canceller = new Thread(() -> {
            try
            {
                Thread.sleep(500);
                executor.cancelExecute();
            }
            catch (Exception e)
            {
                // A failure here would stop only this thread, not fail the test.
                throw new RuntimeException(e);
            }
        });
        canceller.start();
        try
        {
            executor.execute(new String[] {"5"});
            fail();
        }
        catch (ErrorException e)
        {
            assertTrue(e.getMessage().contains("cancel"));
        }
        // join makes sure the cancel has finished before the next execute checks for it.
        canceller.join();
        try
        {
            // The canceled state persists, so even a zero sleep fails at once until clearCancel.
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
