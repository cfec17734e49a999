package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.cache;

import com.fenvetra.ee.agent.util.ClearableThreadLocal;

/**
 * Keeps every statement's data in the cache of the thread that uses it.
 */
public class ThreadLocalOnlySqlCachingStrategy extends ASqlCachingStrategy {

    public ThreadLocalOnlySqlCachingStrategy(ClearableThreadLocal<SQLDataCache> threadLocalCache, SqlCacheHolder holder) {
        // No global cache, so a statement's data is seen only by the thread that added it.
        super(holder, null, threadLocalCache);
    }
}
