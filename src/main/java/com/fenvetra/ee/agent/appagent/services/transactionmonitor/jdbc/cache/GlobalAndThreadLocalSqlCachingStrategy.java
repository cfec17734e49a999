package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.cache;

import com.fenvetra.ee.agent.util.ClearableThreadLocal;

/**
 * The default strategy: statements of local transactions are kept per thread, all others in the
 * shared cache.
 */
public class GlobalAndThreadLocalSqlCachingStrategy extends ASqlCachingStrategy {

    public GlobalAndThreadLocalSqlCachingStrategy(SqlCacheHolder holder) {
        // Each strategy gets its own thread local.
        this(new ClearableThreadLocal<SQLDataCache>(), holder);
    }

    public GlobalAndThreadLocalSqlCachingStrategy(ClearableThreadLocal<SQLDataCache> threadLocalCache, SqlCacheHolder holder) {
        // The holder must not be null. The global cache it makes is concurrent.
        super(holder, holder.createSQLDataCache(true), threadLocalCache);
    }
}
