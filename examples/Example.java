import com.amazon.dsi.dataengine.utilities.DataWrapper;
import com.amazon.redshift.client.PGClient;
import com.amazon.redshift.core.PGJDBCStatement;
import com.amazon.redshift.dataengine.PGEscaper;
import com.amazon.redshift.dataengine.PGPreparedExecutor;
import com.amazon.redshift.dataengine.PGResultSet;

/**
 * Escapes a query, prepares it on the server and prints its rows.
 */
public class Example
{
    public static void main(String[] args) throws Exception
    {
        PGClient client = new PGClient(System.getenv().getOrDefault("PGHOST", "127.0.0.1"),
            Integer.parseInt(System.getenv().getOrDefault("PGPORT", "54329")), "postgres", "postgres", null);
        String sql = "select g, {fn ucase('row')} from generate_series(?::int, ?::int) g";
        System.out.println(new PGEscaper().apply(sql));
        PGPreparedExecutor executor = new PGPreparedExecutor(client,
            new PGJDBCStatement(sql, false, PGJDBCStatement.ExpectedResult.ANY, null), sql, null);
        executor.execute(new String[] {"1", "3"});
        PGResultSet rows = (PGResultSet) executor.getResults().getResult(0);
        DataWrapper value = new DataWrapper();
        while (rows.moveToNextRow())
        {
            rows.getData(0, 0, 0, value);
            Object g = value.getObject();
            rows.getData(1, 0, 0, value);
            System.out.println(g + " " + value.getObject());
        }
        client.close();
    }
}
