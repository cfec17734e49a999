package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.cache;

import java.util.ArrayList;
import java.util.List;

/**
 * What a statement's batch holds until it is executed: the static SQL added with
 * Statement.addBatch(String), and for a prepared statement its SQL and one set of bind values per
 * addBatch().
 */
public class BatchMetaData {

    private final List<String> statementSqls = new ArrayList<String>();
    private final List<Object[]> bindVariableSets = new ArrayList<Object[]>();
    /**
     * Only the SQL of the last prepared addBatch is kept.
     */
    private String preparedSql;

    public synchronized void addStatementSql(String sql) {
        statementSqls.add(sql);
    }

    public synchronized void addBindVariables(String sql, Object[] bindVariables) {
        preparedSql = sql;
        // Null bind variables are stored as an empty array, so each addBatch() still counts.
        bindVariableSets.add(bindVariables == null ? new Object[0] : bindVariables);
    }

    public synchronized List<String> getStatementSqls() {
        // Copies, so callers can iterate without the lock. The arrays in the list are shared.
        return new ArrayList<String>(statementSqls);
    }

    public synchronized List<Object[]> getBindVariableSets() {
        return new ArrayList<Object[]>(bindVariableSets);
    }

    public synchronized String getPreparedSql() {
        return preparedSql;
    }

    /**
     * The number of entries in the batch.
     */
    public synchronized int getBatchCount() {
        // Static SQL entries and prepared entries are counted together.
        return statementSqls.size() + bindVariableSets.size();
    }
}
