package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Describes a database exit call of a snapshot: its query type (the SQL's first keyword), and for
 * a batch (several bind value sets, or several statements separated by ";") that it is a batch
 * and how many entries it had.
 */
@Singleton
public class BatchSqlQueryDetailStringUtil {

    public static final String QUERY_TYPE = "Query Type";
    public static final String BATCH_SIZE = "Batch Size";
    public static final String STATEMENT_TYPE = "Statement Type";

    @Inject
    public BatchSqlQueryDetailStringUtil() {
    }

    /**
     * Adds the query detail properties the exit call does not have yet.
     *
     * @param addQueryType whether the query type is added too
     */
    public void buildAndSetQueryDetailPropertyForSnapshotExitCall(SnapshotExitCall exitCall, boolean addQueryType) {
        if (exitCall == null || exitCall.getDetailString() == null) {
            return;
        }
        String sql = exitCall.getDetailString();
        if (addQueryType && !exitCall.containsProperty(QUERY_TYPE)) {
            // The query type is the category of the normalized SQL.
            exitCall.addProperties(new NameValuePair(QUERY_TYPE, SQLNormalizer.getNormalizedQuery(
                    new RawSQLData(sql, null, 0)).getQueryCategory()));
        }
        int batchSize = getBatchSize(exitCall);
        // A single statement or a single bind value set gives 1 or 0, and nothing is added.
        // Statement Type is added only together with Batch Size, and only when Batch Size is
        // absent.
        if (batchSize > 1 && !exitCall.containsProperty(BATCH_SIZE)) {
            exitCall.addProperties(new NameValuePair(BATCH_SIZE, String.valueOf(batchSize)),
                    new NameValuePair(STATEMENT_TYPE, "Batch"));
        }
    }

    /**
     * The number of bind value sets, or else of non-empty statements in the detail string.
     */
    static int getBatchSize(SnapshotExitCall exitCall) {
        String[][] bindVariables = exitCall.getBindVariables();
        // A single bind value set is not a batch, so the statement count decides instead.
        if (bindVariables != null && bindVariables.length > 1) {
            return bindVariables.length;
        }
        int statements = 0;
        // split drops trailing empty parts, and blank parts are skipped. For example, "INSERT a;
        // ;UPDATE b;" counts 2.
        for (String part : exitCall.getDetailString().split(";")) {
            if (!part.trim().isEmpty()) {
                statements++;
            }
        }
        return statements;
    }
}
