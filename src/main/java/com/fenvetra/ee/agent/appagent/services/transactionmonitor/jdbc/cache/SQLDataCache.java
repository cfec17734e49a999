package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.cache;

import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JDBCConfiguration;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * The SQL data kept per statement: its SQL text, its current bind variables by parameter index
 * and its pending batch. Statements are compared by identity. The SQL map keeps at most the upper
 * bound of entries and drops the least recently used ones beyond it (their bind variables and
 * batches go with them).
 */
public class SQLDataCache {

    private final SqlCacheHolder holder;
    private final JDBCConfiguration jdbcConfiguration;
    private final boolean concurrent;
    /**
     * Written under the lock and read by trim().
     */
    private volatile int upperBound;

    /**
     * Access order: put() and get(), including getSql(), move an entry to the end, so iteration
     * starts at the least recently used statement.
     */
    private final LinkedHashMap<IdentityKey, String> sqlByStatement = new LinkedHashMap<IdentityKey, String>(16, 0.75f, true);
    /**
     * Sorted by parameter index so getBindVariables() fills in order.
     */
    private final Map<Object, TreeMap<Integer, Object>> bindVariables = new IdentityHashMap<Object, TreeMap<Integer, Object>>();
    private final Map<Object, BatchMetaData> batches = new IdentityHashMap<Object, BatchMetaData>();

    public SQLDataCache(IAgentSchedulerManager schedulerManager, ThreadLocalManager tlm, SqlCacheHolder holder,
                        JDBCConfiguration jdbcConfiguration, boolean useConcurrentMaps) {
        this.holder = holder;
        this.jdbcConfiguration = jdbcConfiguration;
        this.concurrent = useConcurrentMaps;
        // 5000 when there is no holder.
        this.upperBound = holder == null ? 5000 : holder.getMaxPreparedStatementGlobalCacheSize();
    }

    /**
     * Whether this cache is shared by threads (a global cache) rather than kept by one thread.
     */
    public boolean isConcurrent() {
        return concurrent;
    }

    public synchronized void setNewUpperBound(int upperBound) {
        this.upperBound = upperBound;
        // Lowering the bound drops the least recently used statements at once.
        trim();
    }

    public synchronized int size() {
        return sqlByStatement.size();
    }

    public synchronized void addSqlMapping(Object pstmt, String sql) {
        // Putting a known statement replaces its SQL and marks it as recently used.
        sqlByStatement.put(new IdentityKey(pstmt), sql);
        trim();
    }

    public synchronized void removeSqlMapping(Object pstmt) {
        sqlByStatement.remove(new IdentityKey(pstmt));
        bindVariables.remove(pstmt);
        batches.remove(pstmt);
    }

    public synchronized String getSql(Object pstmt) {
        return sqlByStatement.get(new IdentityKey(pstmt));
    }

    public synchronized void addBindVariable(Object pstmt, String sql, Integer index, Object value) {
        // With no configuration, bind variables are always kept.
        if (jdbcConfiguration != null && !jdbcConfiguration.areBindVariablesCaptured()) {
            return;
        }
        // Gives the statement an SQL mapping, so eviction also drops its bind variables.
        // containsKey() does not change the access order.
        if (!sqlByStatement.containsKey(new IdentityKey(pstmt))) {
            addSqlMapping(pstmt, sql);
        }
        TreeMap<Integer, Object> values = bindVariables.get(pstmt);
        if (values == null) {
            values = new TreeMap<Integer, Object>();
            bindVariables.put(pstmt, values);
        }
        values.put(index, value);
    }

    /**
     * The current bind variables in parameter order (index 1 first); null when none are kept.
     */
    public synchronized Object[] getBindVariables(Object pstmt) {
        TreeMap<Integer, Object> values = bindVariables.get(pstmt);
        if (values == null || values.isEmpty()) {
            return null;
        }
        // The array is as long as the highest index, and gaps stay null: indices 1 and 3 give [v1,
        // null, v3].
        int max = values.lastKey();
        // The size term covers keys below 1. Keys {0, 1} give length 2, [v1, null], since index 0
        // is dropped.
        Object[] result = new Object[Math.max(max, values.size())];
        for (Map.Entry<Integer, Object> e : values.entrySet()) {
            int i = e.getKey() - 1;
            if (i >= 0 && i < result.length) {
                result[i] = e.getValue();
            }
        }
        return result;
    }

    public synchronized void clearBindVariables(Object stmt) {
        bindVariables.remove(stmt);
    }

    public synchronized void addStatementBatchSql(Object stmt, String sql) {
        batch(stmt).addStatementSql(sql);
    }

    public synchronized void addPreparedStatementBatchBindVariables(Object pstmt, String sql) {
        // getBindVariables() builds a new array, so later binds do not change this batch entry.
        // The current bind variables are not cleared here.
        batch(pstmt).addBindVariables(sql, getBindVariables(pstmt));
    }

    public synchronized BatchMetaData getBatchData(Object stmt) {
        return batches.get(stmt);
    }

    public synchronized void clearBatchData(Object stmt) {
        batches.remove(stmt);
    }

    public synchronized void clear() {
        sqlByStatement.clear();
        bindVariables.clear();
        batches.clear();
    }

    /**
     * A batch can exist for a statement with no SQL mapping. Such a batch goes only through
     * clearBatchData, removeSqlMapping or clear.
     */
    private BatchMetaData batch(Object stmt) {
        BatchMetaData data = batches.get(stmt);
        if (data == null) {
            data = new BatchMetaData();
            batches.put(stmt, data);
        }
        return data;
    }

    private void trim() {
        Iterator<Map.Entry<IdentityKey, String>> it = sqlByStatement.entrySet().iterator();
        // A negative bound counts as 0 and empties the map. The oldest entries go first, with
        // their bind variables and batches.
        while (sqlByStatement.size() > Math.max(0, upperBound) && it.hasNext()) {
            Object stmt = it.next().getKey().target;
            it.remove();
            bindVariables.remove(stmt);
            batches.remove(stmt);
        }
    }

    SqlCacheHolder getHolder() {
        return holder;
    }

    /**
     * Statements are matched by ==, with identityHashCode, so driver equals() and hashCode() are
     * never called.
     */
    private static final class IdentityKey {
        final Object target;

        IdentityKey(Object target) {
            this.target = target;
        }

        @Override
        public int hashCode() {
            return System.identityHashCode(target);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof IdentityKey && ((IdentityKey) o).target == target;
        }
    }
}
