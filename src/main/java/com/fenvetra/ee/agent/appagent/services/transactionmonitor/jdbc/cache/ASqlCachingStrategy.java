package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.cache;

import com.fenvetra.ee.agent.util.ClearableThreadLocal;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * The shared part of the strategies: an optional global cache and optional per-thread caches.
 * Per-thread caches are made on first use and remembered by thread, so one thread's cache can be
 * cleared from another thread. Data of a statement is read from the thread's cache first.
 */
abstract class ASqlCachingStrategy implements ISqlCachingStrategy {

    protected final SqlCacheHolder holder;
    protected final SQLDataCache globalCache;
    protected final ClearableThreadLocal<SQLDataCache> threadLocalCache;
    /**
     * Weak keys let the entry go once its thread is collected. Guarded by its own lock, and lets
     * clear(Thread) reach another thread's cache.
     */
    private final Map<Thread, SQLDataCache> cachesByThread = new WeakHashMap<Thread, SQLDataCache>();

    ASqlCachingStrategy(SqlCacheHolder holder, SQLDataCache globalCache, ClearableThreadLocal<SQLDataCache> threadLocalCache) {
        this.holder = holder;
        this.globalCache = globalCache;
        this.threadLocalCache = threadLocalCache;
    }

    /**
     * The current thread's cache, made when missing; null when the strategy keeps none.
     */
    protected SQLDataCache localCache() {
        if (threadLocalCache == null) {
            return null;
        }
        SQLDataCache cache = threadLocalCache.get();
        if (cache == null) {
            // Thread caches are made non-concurrent. Without a holder the cache has no
            // configuration, so bind variables are always kept, and its bound is 5000.
            cache = holder != null ? holder.createSQLDataCache(false) : new SQLDataCache(null, null, null, null, false);
            threadLocalCache.set(cache);
            synchronized (cachesByThread) {
                cachesByThread.put(Thread.currentThread(), cache);
            }
        }
        return cache;
    }

    /**
     * The cache that holds the statement's SQL: the thread's when it knows the statement, else
     * the global one, else the thread's.
     */
    protected SQLDataCache cacheFor(Object stmt) {
        SQLDataCache local = localCache();
        // With no global cache the thread's cache is always used. With both, it is used only when
        // it already holds SQL for the statement.
        if (local != null && (globalCache == null || local.getSql(stmt) != null)) {
            return local;
        }
        // Null only when the strategy keeps neither cache.
        return globalCache != null ? globalCache : local;
    }

    public void addSqlMapping(Object pstmt, String sql, boolean localTransactionEnabled) {
        SQLDataCache local = localCache();
        // Local transactions go to the thread's cache when there is one. With no global cache
        // every mapping goes there.
        if (globalCache == null || (localTransactionEnabled && local != null)) {
            local.addSqlMapping(pstmt, sql);
        } else {
            globalCache.addSqlMapping(pstmt, sql);
        }
    }

    public void removeSqlMapping(Object pstmt, boolean localTransactionEnabled) {
        // Removes from both caches whatever the flag, since the mapping may have been added to
        // either.
        SQLDataCache local = localCache();
        if (local != null) {
            local.removeSqlMapping(pstmt);
        }
        if (globalCache != null) {
            globalCache.removeSqlMapping(pstmt);
        }
    }

    public void addBindVariable(Object pstmt, String sql, Integer index, Object value) {
        cacheFor(pstmt).addBindVariable(pstmt, sql, index, value);
    }

    public void addStatementBatchSql(Object stmt, String sql) {
        cacheFor(stmt).addStatementBatchSql(stmt, sql);
    }

    public void addPreparedStatementBatchBindVariables(Object pstmt, String sql) {
        cacheFor(pstmt).addPreparedStatementBatchBindVariables(pstmt, sql);
    }

    public void clearBatchData(Object stmt) {
        cacheFor(stmt).clearBatchData(stmt);
    }

    public void clearBindVariables(Object stmt) {
        cacheFor(stmt).clearBindVariables(stmt);
    }

    public String getSql(Object pstmt) {
        // Unlike cacheFor, this looks in both caches: the thread's first, then the global one.
        SQLDataCache local = localCache();
        String sql = local == null ? null : local.getSql(pstmt);
        if (sql == null && globalCache != null) {
            sql = globalCache.getSql(pstmt);
        }
        return sql;
    }

    public Object[] getBindVariables(Object pstmt) {
        return cacheFor(pstmt).getBindVariables(pstmt);
    }

    public BatchMetaData getBatchData(Object stmt) {
        return cacheFor(stmt).getBatchData(stmt);
    }

    public void clearAll() {
        if (globalCache != null) {
            globalCache.clear();
        }
        if (threadLocalCache != null) {
            // Empties each registered thread cache, then forgets them. After clearAll() on the
            // thread local, each thread makes and registers a new cache on next use.
            synchronized (cachesByThread) {
                for (SQLDataCache cache : cachesByThread.values()) {
                    cache.clear();
                }
                cachesByThread.clear();
            }
            threadLocalCache.clearAll();
        }
    }

    public void clear(Thread thread) {
        SQLDataCache cache;
        synchronized (cachesByThread) {
            // The lock is held only for the lookup. The cache stays registered and set on its
            // thread, and only its content is emptied.
            cache = cachesByThread.get(thread);
        }
        if (cache != null) {
            cache.clear();
        }
    }

    public void clearForCurrentThread() {
        clear(Thread.currentThread());
    }

    public boolean isGlobalCachingOn() {
        return globalCache != null;
    }

    public SQLDataCache getGlobalCache() {
        return globalCache;
    }

    public ClearableThreadLocal<SQLDataCache> getThreadLocalSQLDataCache() {
        return threadLocalCache;
    }
}
