package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * A database exit call: its backend is named from the connection's JDBC URL, and its snapshot
 * entry carries the SQL (with literal values masked, or bound values filled in when captured).
 */
public class JDBCExitCallTest {

    @Test
    public void backendIsResolvedFromTheConnectionUrl() {
        // Host, port and database come from the authority and path; the "?useSSL=false" parameters
        // are not part of the database name.
        JDBCHostResolver.JDBCURLInfo mysql = JDBCHostResolver.parseURL("jdbc:mysql://db1:3306/shop?useSSL=false");
        assertEquals("MYSQL", mysql.getVendor());
        assertEquals("db1", mysql.getHost());
        assertEquals("3306", mysql.getPort());
        assertEquals("shop", mysql.getDatabase());
        // The display name is database-vendor-host, "shop-MYSQL-db1"; the port is not part of it.
        assertEquals("shop-MYSQL-db1", JDBCHostResolver.getInstance().getDisplayName(
                mysql.getDatabase(), mysql.getVendor(), mysql.getHost(), null));

        // Oracle's thin form puts host:port:SID after the '@', so the SID becomes the database.
        JDBCHostResolver.JDBCURLInfo oracle = JDBCHostResolver.parseURL("jdbc:oracle:thin:@ora1:1521:ORCL");
        assertEquals("ora1", oracle.getHost());
        assertEquals("1521", oracle.getPort());
        assertEquals("ORCL", oracle.getDatabase());

        // SQL Server carries properties after ';', and databaseName supplies the database.
        JDBCHostResolver.JDBCURLInfo sqlServer = JDBCHostResolver.parseURL("jdbc:sqlserver://mssql:1433;databaseName=billing");
        assertEquals("mssql", sqlServer.getHost());
        assertEquals("billing", sqlServer.getDatabase());

        // an '@' in a parameter doesn't make the URL an Oracle one
        JDBCHostResolver.JDBCURLInfo postgres = JDBCHostResolver.parseURL("jdbc:postgresql://pg1:5432/shop?user=app@corp");
        assertEquals("pg1", postgres.getHost());
        assertEquals("5432", postgres.getPort());
        assertEquals("shop", postgres.getDatabase());

        // An unparseable URL still gives an info object; only its fields are null.
        assertNull(JDBCHostResolver.parseURL("not a url").getHost());
    }

    @Test
    public void snapshotCarriesTheStatementsSqlAndQueryType() {
        SnapshotExitCall exitCall = new SnapshotExitCall();
        exitCall.setType(TransactionExitPointType.JDBC);
        String sql = "select * from orders where id = 42 and state = 'open'";
        // Every literal becomes '?': the number 42 and the quoted 'open' alike.
        exitCall.setDetailString(SQLNormalizer.getNormalizedQuery(new RawSQLData(sql, null, 0)).getNormalizedQuery());
        new BatchSqlQueryDetailStringUtil().buildAndSetQueryDetailPropertyForSnapshotExitCall(exitCall, true);

        assertEquals("select * from orders where id = ? and state = ?", exitCall.getDetailString());
        assertTrue(exitCall.containsProperty(BatchSqlQueryDetailStringUtil.QUERY_TYPE));
        // The query type property holds the statement's verb, here SELECT.
        assertTrue(exitCall.getPropertiesAsString().contains("SELECT"));
    }

    @Test
    public void namedBindValuesAreFilledIntoTheSql() {
        Map<String, String> values = new HashMap<String, String>();
        values.put("id", "42");
        values.put("name", "O'Brien");
        // "42" goes in bare while "O'Brien" is quoted with its quote doubled; ":kept" inside a
        // string literal is not a bind name and stays as written.
        assertEquals("update users set name = 'O''Brien' where id = 42 and note = ':kept'",
                OCISQLDenormalizer.ociFillInBoundParameters(
                        "update users set name = :name where id = :id and note = ':kept'", values));
    }
}
