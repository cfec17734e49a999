package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.cache;

import com.fenvetra.ee.agent.util.ClearableThreadLocal;

/**
 * Where the SQL data of statements is kept: in one cache shared by all threads, in a cache per
 * thread, or both.
 */
public interface ISqlCachingStrategy {

    /**
     * With localTransactionEnabled the mapping goes to the thread's cache when the strategy has
     * one.
     */
    void addSqlMapping(Object pstmt, String sql, boolean localTransactionEnabled);

    /**
     * Removes the statement from every cache the strategy keeps.
     */
    void removeSqlMapping(Object pstmt, boolean localTransactionEnabled);

    void addBindVariable(Object pstmt, String sql, Integer index, Object value);

    void addStatementBatchSql(Object stmt, String sql);

    void addPreparedStatementBatchBindVariables(Object pstmt, String sql);

    void clearBatchData(Object stmt);

    void clearBindVariables(Object stmt);

    /**
     * Looks in the thread's cache first, then the global one.
     */
    String getSql(Object pstmt);

    Object[] getBindVariables(Object pstmt);

    BatchMetaData getBatchData(Object stmt);

    void clearAll();

    /**
     * Empties the thread's cache but leaves it registered for that thread.
     */
    void clear(Thread thread);

    void clearForCurrentThread();

    boolean isGlobalCachingOn();

    /**
     * The shared cache, or null when the strategy has none.
     */
    SQLDataCache getGlobalCache();

    /**
     * The per-thread caches, or null when the strategy has none.
     */
    ClearableThreadLocal<SQLDataCache> getThreadLocalSQLDataCache();
}
