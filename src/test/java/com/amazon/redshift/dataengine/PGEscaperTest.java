/*
 * Checks PGEscaper by giving it JDBC SQL and comparing the server SQL it returns. Bare markers
 * become numbered $n, while markers inside quoted literals and comments are left alone. JDBC
 * escape families become plain SQL, and helper methods sort statements by kind. One escaper is
 * reused across apply calls in a test, so the expectations also show that numbering starts again
 * at $1 for each new query and that the no-argument queries report on the last applied query.
 */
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
        // Only the two bare markers are numbered; the one in the literal and the one after the
        // line comment stay as written, so parameterCounter() reports 2 just after.
        assertEquals("select $1, '?' from t where a = $2 -- ?",
            escaper.apply("select ?, '?' from t where a = ? -- ?"));
        assertEquals(2, escaper.parameterCounter());
        // The backslash-escaped quote does not end the literal, so its ? is kept; numbering starts
        // again at $1 for this query.
        assertEquals("select 'it\\'s ?', $1 /* ? */", escaper.apply("select 'it\\'s ?', ? /* ? */"));
        assertEquals(null, escaper.apply(null));
        // Positions: the quoted ? is at 2 and the commented one at 8, both skipped, so the first ?
        // found from index 0 is the last character, at 15.
        assertEquals(15, escaper.scan("'a?' /* ? */ , ?", 0, "?"));
    }

    @Test
    public void escapeFamilies() throws ErrorException
    {
        PGEscaper escaper = new PGEscaper();
        assertEquals("select upper('a'), DATE '2024-01-31'",
            escaper.apply("select {fn ucase('a')}, {d '2024-01-31'}"));
        assertEquals("CALL p($1, $2)", escaper.apply("{call p(?, ?)}"));
        // The return marker disappears with the rewrite to SELECT, so only the argument marker is
        // numbered, as $1.
        assertEquals("SELECT f($1)", escaper.apply("{? = call f(?)}"));
        assertTrue(escaper.apply("select * from g {limit 3 offset 2}").contains("LIMIT 3 OFFSET 2"));
        // convert is rewritten even without braces; the SQL_ prefix is dropped, leaving the type
        // INTEGER.
        assertEquals("select CAST(a AS INTEGER) from t", escaper.apply("select convert(a, SQL_INTEGER) from t"));
        assertEquals("select CAST(a AS INTEGER), $1", escaper.apply("select {fn convert(a, SQL_INTEGER)}, ?"));
        assertEquals("select TIME '10:00:00', TIMESTAMP '2024-01-01 10:00:00', INTERVAL '1' day",
            escaper.apply("select {t '10:00:00'}, {ts '2024-01-01 10:00:00'}, {interval '1' day}"));
        // A bare escape clause after like comes out as upper-case ESCAPE, the same as the braced
        // form below.
        assertEquals("select a from t where a like $1 ESCAPE '!'",
            escaper.apply("select a from t where a like ? escape '!'"));
        assertEquals("select a from t where a like 'a!%' ESCAPE '!'",
            escaper.apply("select a from t where a like 'a!%' {escape '!'}"));
        assertEquals("select 'it\\'s' from t where a like 'a!%' ESCAPE '!'",
            escaper.apply("select 'it\\'s' from t where a like 'a!%' escape '!'"));
    }

    @Test
    public void countsAndReadOnly() throws ErrorException
    {
        PGEscaper escaper = new PGEscaper();
        assertEquals(3, escaper.parameterCounter("insert into t values (?, ?, ?)"));
        // -1 is expected for braces that never close.
        assertEquals(-1, escaper.parameterCounter("{fn f({"));
        // Markers inside the quoted statement of an unload are still numbered like any other
        // marker.
        assertEquals("unload ('select * from t where a = $1') to 's3://b'",
            escaper.apply("unload ('select * from t where a = ?') to 's3://b'"));
        assertTrue(escaper.isUnloadStatement());
        assertEquals("unload ('select * from t LIMIT 3 OFFSET 2') to 's3://b'",
            escaper.apply("unload ('select * from t {limit 3 offset 2}') to 's3://b'"));
        assertFalse(new PGEscaper().isUnloadStatement("select 1"));
        // A plain select passes; select into creates a table, so it must throw with "read-only" in
        // the message.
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
        assertTrue(PGEscaper.isQueryDML("update t set a = 1"));
        assertTrue(PGEscaper.isQueryDDL("create table t (a int)"));
        assertTrue(PGEscaper.isQueryDCL("grant select on t to u"));
        assertTrue(new PGEscaper().isUnloadStatement("unload ('select 1') to 's3://b'"));
    }
}
