package com.amazon.redshift.dataengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.amazon.support.exceptions.ErrorException;
import org.junit.Test;

public class PGEscaperTest
{
    @Test
    public void applyNumbersMarkersOutsideLiteralsAndComments() throws ErrorException
    {
        PGEscaper escaper = new PGEscaper();
        assertEquals("select $1, '?' from t where a = $2 -- ?",
            escaper.apply("select ?, '?' from t where a = ? -- ?"));
        assertEquals(2, escaper.parameterCounter());
        assertEquals(null, escaper.apply(null));
    }

    @Test
    public void escapeFamilies() throws ErrorException
    {
        PGEscaper escaper = new PGEscaper();
        assertEquals("select upper('a'), DATE '2024-01-31'",
            escaper.apply("select {fn ucase('a')}, {d '2024-01-31'}"));
        assertEquals("CALL p($1, $2)", escaper.apply("{call p(?, ?)}"));
        assertEquals("SELECT f($1)", escaper.apply("{? = call f(?)}"));
        assertTrue(escaper.apply("select * from g {limit 3 offset 2}").contains("LIMIT 3 OFFSET 2"));
    }

    @Test
    public void countsAndReadOnly() throws ErrorException
    {
        PGEscaper escaper = new PGEscaper();
        assertEquals(3, escaper.parameterCounter("insert into t values (?, ?, ?)"));
        assertTrue(escaper.isUnloadStatement("unload ('select 1') to 's3://b'"));
        escaper.checkReadOnly("select 1");
        try
        {
            escaper.checkReadOnly("select a into b from t");
            fail();
        }
        catch (ErrorException e)
        {
            assertTrue(e.getMessage().contains("read-only"));
        }
        assertFalse(PGEscaper.isQueryDDL("select 1"));
    }
}
