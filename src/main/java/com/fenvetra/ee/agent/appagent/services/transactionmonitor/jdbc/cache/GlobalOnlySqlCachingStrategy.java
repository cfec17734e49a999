package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.cache;

/**
 * Keeps every statement's data in the shared cache ("common-sql-cache").
 */
public class GlobalOnlySqlCachingStrategy extends ASqlCachingStrategy {

    public GlobalOnlySqlCachingStrategy(SqlCacheHolder holder) {
        // No thread local, so localCache() returns null and every call uses the global cache.
        super(holder, holder.createSQLDataCache(true), null);
    }

    /**
     * Takes over an existing shared cache, so the SQL kept so far stays.
     */
    public GlobalOnlySqlCachingStrategy(SQLDataCache globalCache) {
        // Uses the given cache's holder.
        super(globalCache.getHolder(), globalCache, null);
    }
}
