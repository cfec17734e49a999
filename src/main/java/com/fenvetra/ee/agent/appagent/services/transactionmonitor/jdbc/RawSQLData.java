package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

/**
 * A statement as it was executed: its SQL text, the bind values of its parameters (may be null)
 * and how many times it ran in a batch (0 when it was not batched).
 */
public class RawSQLData {

    private final String sql;
    /**
     * Kept and returned as the same array, so a change made through either side is seen by the
     * other.
     */
    private final Object[] bindValues;
    private final int batchCount;

    public RawSQLData(String sql, Object[] bindValues, int batchCount) {
        this.sql = sql;
        this.bindValues = bindValues;
        this.batchCount = batchCount;
    }

    public String getSql() {
        return sql;
    }

    public Object[] getBindValues() {
        return bindValues;
    }

    public int getBatchCount() {
        return batchCount;
    }
}
