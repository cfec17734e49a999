package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.cache;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JDBCConfiguration;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.util.ClearableThreadLocal;
import com.fenvetra.ee.agent.util.bounded.collections.BoundedConcurrentReferenceHashMapBuilder;
import com.fenvetra.ee.agent.util.cache.WeakLRUCache;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ClassLoaderUtil;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.util.collections.AdaptableConcurrentHashMap;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicIntegerImpl;
import com.fenvetra.ee.util.spi.IAgentAtomicInteger;
import com.fenvetra.ee.util.string.StringOperations;

import dagger.CustomImpl;

import java.util.EnumSet;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Single shared holder for prepared-statement SQL, bind variables, batch data, connection URLs and
 * z/OS subsystem ids, with per-statement work delegated to the current caching strategy.
 */
@Singleton
@CustomImpl
@NodePropertyListener(id = "SqlCacheHolder")
public class SqlCacheHolder {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.jdbc.SqlCacheHolder");

    private static final String ORACLE_PREPARED_STATEMENT_FIELD_NAME = "preparedStatement";
    private static final String ORACLE_SQL_OBJECT_FIELD_NAME = "sqlObject";
    private static final String ORACLE_ORIGINAL_SQL_FIELD_NAME = "originalSql";

    private static final String AD_NOT_ZOS = "_AD_NOT_ZOS_";

    private static final String MAX_PREPARED_STATEMENT_GLOBAL_CACHE_SIZE = "max-prepared-statement-cache-size";
    private static final String MAX_PREPARED_STATEMENT_SQL_LENGTH = "max-prepared-statement-sql-length";
    private static final int DEFAULT_MAX_SIZE_FOR_SQL_QUERY_CACHE = 1000;
    private static final int DEFAULT_PERCENT_FREE_ON_MAX_FOR_SQL_QUERY_CACHE = 10;

    private static final int DEFAULT_MAX_PREPARED_STATEMENT_GLOBAL_CACHE_SIZE = 5000;
    private static final int DEFAULT_MAX_PREPARED_STATEMENT_SQL_LENGTH = 500;

    private final Map<Object, String> connectionVsURL;
    private final Map<Object, String> connectionVsZosSSID;

    private final IAgentSchedulerManager schedulerManager;

    private final IAgentAtomicInteger maxJDBCCallsPerSnapshot = new AgentAtomicIntegerImpl(500);

    private final ThreadLocalManager tlm;

    private final JDBCConfiguration jdbcConfiguration;

    /*
    Maps prepared statements to the digests of their (truncated, upper-cased) SQL.
     */
    private final WeakLRUCache<Object, SqlDigestHexKey> sqlDigestCache;

    /**
     * Volatile because node-property callbacks replace the strategy while other threads read it;
     * callers may briefly use the old strategy after a switch.
     */
    private volatile ISqlCachingStrategy sqlCacheStrategy;

    /**
     * Once set it is never cleared, so after the first reflection failure on an Oracle statement,
     * SQL is read from the cache strategy for the life of the holder.
     */
    private volatile boolean gotReflectionErrorFromOracle;

    // Current values of the node properties
    private int maxPreparedStatementGlobalCacheSize = DEFAULT_MAX_PREPARED_STATEMENT_GLOBAL_CACHE_SIZE;
    /**
     * Read on every addSqlMapping without locking; a new value may reach other threads late, which
     * only affects how much SQL is kept.
     */
    private int maxPreparedStatementSqlLength = DEFAULT_MAX_PREPARED_STATEMENT_SQL_LENGTH;

    /**
     * Constructor for SqlCacheHolder.
     *
     * @param schedulerManager the scheduler manager
     * @param configManager    the config manager
     * @param tlm              the thread local manager
     * @param jdbcConfiguration the JDBC configuration
     */
    @Inject
    public SqlCacheHolder(IAgentSchedulerManager schedulerManager, IConfigManager configManager, ThreadLocalManager tlm, JDBCConfiguration jdbcConfiguration) {
        this.schedulerManager = schedulerManager;
        this.jdbcConfiguration = jdbcConfiguration;
        this.tlm = tlm;

        // when set, connection map keys are compared by object identity
        boolean useIdentityKey = Boolean.getBoolean("appdynamics.agent.use.connection.identity.key");

        if(useIdentityKey) {
            logger.info("Identity comparison will be used for connection map keys");
        }

        // Both connection maps are bounded, with their limits named by the property names given
        // here; identity keys matter when driver connections override equals or hashCode.
        this.connectionVsURL = new BoundedConcurrentReferenceHashMapBuilder()
          .withServiceName("TransactionMonitoringService")
          .withPropertyName("SqlCacheHolder-connectionVsURL-limit")
          .withOptions(mapOptions(useIdentityKey))
          .build();
        this.connectionVsZosSSID = new BoundedConcurrentReferenceHashMapBuilder()
          .withServiceName("TransactionMonitoringService")
          .withPropertyName("SqlCacheHolder-connectionVsZosSSID-limit")
          .withOptions(mapOptions(useIdentityKey))
          .build();

        logger.info("Starting with global and thread-local SQL data caching strategy");
        // The default strategy is built before any property callback can run, so the setters below
        // never see a null strategy.
        this.sqlCacheStrategy = new GlobalAndThreadLocalSqlCachingStrategy(this);


        // this cache stores digests by their statements
        this.sqlDigestCache = new WeakLRUCache<Object, SqlDigestHexKey>(DEFAULT_MAX_SIZE_FOR_SQL_QUERY_CACHE,
          DEFAULT_PERCENT_FREE_ON_MAX_FOR_SQL_QUERY_CACHE, schedulerManager.getAgentGlobalScheduler());

        // Registration hands this to the thread-local manager and the config listener before the
        // constructor returns, so both must tolerate a holder whose fields are all set but whose
        // constructor is still finishing.
        tlm.registerSqlCacheHolder(this);

        configManager.registerConfigPropertyChangeListener(this);
    }

    private static EnumSet<AdaptableConcurrentHashMap.Option> mapOptions(boolean useIdentityKey) {
        final EnumSet<AdaptableConcurrentHashMap.Option> result = EnumSet.noneOf(AdaptableConcurrentHashMap.Option.class);
        if(useIdentityKey) {
            result.add(AdaptableConcurrentHashMap.Option.IDENTITY_COMPARISONS);
        }
        return result;
    }

    /**
     * Tie up the sql text to the prepared statement key
     * <p/>
     * Note: synchronization is handled by the delegate strategy caches.
     *
     * @param classname               The class name of the prepared statement
     * @param pstmt                   The prepared statement object
     * @param sql                     The textual representation of the sql
     * @param localTransactionEnabled whether or not we should cache data locally
     */
    public void addSqlMapping(String classname, Object pstmt, String sql, boolean localTransactionEnabled) {
        // With the default of 500, a 1200-character statement is kept as its first 500 characters;
        // a limit of 0 keeps an empty string.
        int maxSqlLength = getMaxPreparedStatementSqlLength();

        // memory prevention & general sanity measure -- SQL statements are cut to the configured maximum length
        if (sql.length() > maxSqlLength) {
            sql = sql.substring(0, maxSqlLength);
        }

        /*
        Oracle statements are not cached here; their SQL is read from the statement object itself
        when it is needed.
        */
        if (!isOraclePreparedStatement(classname, pstmt)) {
            // This check compares against connection class names, so statement classes such as
            // OraclePreparedStatement are still added to the strategy here.
            sqlCacheStrategy.addSqlMapping(pstmt, sql, localTransactionEnabled);
        }

        // The digest is taken from the cut, upper-cased text, so statements differing only in case
        // or beyond the length limit share one digest.
        String upperCaseSQL = sql.toUpperCase();
        SqlDigestHexKey sqlDigestHexKey = new SqlDigestHexKey(upperCaseSQL);
        // Inserted for every statement, Oracle or not, so getSqlDigest works even when the SQL
        // itself is not cached.
        sqlDigestCache.insert(pstmt, sqlDigestHexKey);
    }

    /**
     * Removes the sql mapping of the prepared statement
     * <p/>
     * Synchronizes for this statement (the delegate strategy object deals with this)
     *
     * @param pstmt The prepared statement object
     */
    public void removeSqlMapping(Object pstmt, boolean localTransactionEnabled) {
        sqlCacheStrategy.removeSqlMapping(pstmt, localTransactionEnabled);
    }

    public void addBindVariable(Object pstmt, String className, Integer index, Object value) {
        // Bind variables are stored only for statements whose SQL can be found; otherwise the
        // value is dropped.
        String sql = getSql(pstmt, className);
        if (StringOperations.isNotEmpty(sql)) {
            sqlCacheStrategy.addBindVariable(pstmt, sql, index, value);
        }
    }

    /**
     * Adds a static SQL statement to the batch
     * <p/>
     * Synchronizes for this statement (the delegate strategy object deals with this)
     *
     * @param stmt The statement object
     * @param sql  The static sql to add to the batch
     */
    public void addStatementBatchSql(Object stmt, String sql) {
        sqlCacheStrategy.addStatementBatchSql(stmt, sql);
    }

    /**
     * Adds the bind variables of the current statement being executed batch to the batch of other bind variables
     * from this prepared statement.
     * <p/>
     * Synchronizes for this statement (the delegate strategy object deals with this)
     *
     * @param pstmt The prepared statement object
     */
    public void addPreparedStatementBatchBindVariables(Object pstmt, String className) {
        String sql = getSql(pstmt, className);
        if (StringOperations.isNotEmpty(sql)) {
            sqlCacheStrategy.addPreparedStatementBatchBindVariables(pstmt, sql);
        }
    }

    public void clearBatchData(Object stmt) {
        sqlCacheStrategy.clearBatchData(stmt);
    }

    public void clearBindVariables(Object stmt) {
        sqlCacheStrategy.clearBindVariables(stmt);
    }

    /**
     * @param pstmt the JDBC statement object key
     * @return the sql, null if no mapping can be found
     */
    public String getSql(Object pstmt, String className) {

        // Oracle reflection is tried first; only a null result falls back to the strategy cache.
        String sql = getSqlFromOracleStatement(pstmt, className);
        if (sql == null) {
            sql = sqlCacheStrategy.getSql(pstmt);
        }

        return sql;
    }


    /**
     * className is not used; the digest is looked up by statement alone and is null if the weak
     * cache has dropped the entry.
     */
    public SqlDigestHexKey getSqlDigest(Object pstmt, String className) {
        SqlDigestHexKey sqlDigestHexKey = sqlDigestCache.get(pstmt);
        return sqlDigestHexKey;
    }
    /**
     * Gets the bind variable list in the form of [ [n1,n2,n3], [m1,m2,m3], ...]
     * <p/>
     * Synchronizes for this statement (the delegate strategy object deals with this)
     *
     * @param pstmt the JDBC statement object key
     * @return the bind variables, null if no mapping can be found
     */
    public Object[] getBindVariables(Object pstmt) {
        return sqlCacheStrategy.getBindVariables(pstmt);
    }

    /**
     * For the given statement, get the associated batch meta data object
     * <p/>
     * Synchronizes for this statement (the delegate strategy object deals with this)
     *
     * @param stmt the JDBC statement object
     */
    public BatchMetaData getBatchData(Object stmt) {
        return sqlCacheStrategy.getBatchData(stmt);
    }

    /**
     * Gets the URL associated with a specific connection
     *
     * @param connection the connection
     * @return the url that can be used for exit-call identification
     */
    public String getConnectionURL(Object connection) {
        return this.connectionVsURL.get(connection);
    }

    /**
     * Set the URL for this connection
     *
     * @param connection the connection
     * @param url        the url
     */
    public void setConnectionVsURL(Object connection, String url) {
        connectionVsURL.put(connection, url);
    }

    /**
     * Flush all the caches
     * <p/>
     * Synchronizes with the delegate strategy object
     */
    public void flushAllCaches() {
        // A failure clearing the URL map is logged so the strategy caches are still cleared; the
        // z/OS map is not cleared here.
        try {
            this.connectionVsURL.clear();
        } catch (Exception e) {
            logger.error("Error clearing connection url cache", e);
        }

        sqlCacheStrategy.clearAll();
    }

    /**
     * Flush the caches of the given thread
     * <p/>
     * Synchronizes with the delegate strategy object
     *
     * @param thread the thread to flush the cache for
     */
    public void flushCacheForThread(Thread thread) {
        sqlCacheStrategy.clear(thread);
    }


    /**
     * Flush the caches of the current thread.
     */
    public void flushCacheForCurrentThread() {
        sqlCacheStrategy.clearForCurrentThread();
    }

    /**
     * Get the sql from an Oracle PreparedStatement
     *
     * @param pstmt the prepared statement
     * @return the sql string or null if not able to extract it
     */
    private String getSqlFromOracleStatement(Object pstmt, String className) {
        String returnSql = null;
        // Without a class name no Oracle path applies, and the caller falls back to the cache.
        if (className == null) {
            logger.debug("Class name of prepared statement is null");
            return returnSql;
        }

        if (!gotReflectionErrorFromOracle) {
            try {
                if (className.equals("oracle.jdbc.driver.OraclePreparedStatementWrapper")) {
                    returnSql = getSqlFromOraclePreparedStatementWrapper(pstmt);
                } else if (className.equals("oracle.jdbc.driver.OraclePreparedStatement")) {
                    returnSql = getSqlFromOraclePreparedStatement(pstmt);
                } else {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Class name of prepared statement is " + className + ".  Cannot extract SQL text from statement");
                    }
                }
            } catch (Throwable t) {
                // Any Throwable, including reflection errors, turns off Oracle extraction for all
                // later calls.
                logger.error("Received an exception while attempting to get SQL text from object "
                  + pstmt + " of class \"" + pstmt.getClass().getName() + "\"", t);
                gotReflectionErrorFromOracle = true;
            }
        }
        return returnSql;
    }

    /**
     * Get the sql from an Oracle PreparedStatementWrapper
     *
     * @param pstmt the prepared statement
     * @return the sql string or null if not able to extract it
     * @throws ReflectionException
     */
    private String getSqlFromOraclePreparedStatementWrapper(Object pstmt) throws ReflectionException {
        if (pstmt == null) {
            return null;
        }

        String returnSql = null;

        Object wrappedOracleStmt = ReflectionUtility.getFieldFromSpecifiedClass(pstmt.getClass(),
          pstmt,
          ORACLE_PREPARED_STATEMENT_FIELD_NAME,
          true);
        if (wrappedOracleStmt == null) {
            logger.warn("Unable to obtain SQL text from class \""
              + pstmt.getClass().getName()
              + "\" for object instance \""
              + pstmt
              + "\" since 'preparedStatement' field is null");
            return null;
        }
        try {
            Class<?> wrappedOracleStmtClass = wrappedOracleStmt.getClass();

            // The class is loaded through the wrapped object's class loader so the check uses the
            // driver's own copy of the class.
            Class<?> oraclePreparedStatementClass = ClassLoaderUtil.loadClass(wrappedOracleStmtClass, "oracle.jdbc.driver.OraclePreparedStatement");
            if (!oraclePreparedStatementClass.isAssignableFrom(wrappedOracleStmtClass)) {
                logger.warn(new StringBuilder().append("Unable to obtain SQL text from class \"")
                  .append(pstmt.getClass().getName())
                  .append("\" for object instance \"")
                  .append(pstmt)
                  .append("\" since 'preparedStatement' field does not reference ")
                  .append("oracle.jdbc.driver.OraclePreparedStatement")
                  .toString());

                return null;
            }
            returnSql = getSqlFromOraclePreparedStatement(wrappedOracleStmt);

        } catch (ClassNotFoundException cnfe) {
            logger.error("Received an exception ["
              + cnfe.toString()
              + "] while attempting to get SQL text from class \""
              + pstmt.getClass().getName()
              + " for object instance \""
              + pstmt + "\"", cnfe);
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Extracted SQL statement \"" + returnSql + "\" from Oracle PreparedStatement");
        }

        return returnSql;
    }

    /**
     * Get the sql from an Oracle PreparedStatement
     *
     * @param pstmt the prepared statement
     * @return the sql string or null if not able to extract it
     */
    private String getSqlFromOraclePreparedStatement(Object pstmt) throws ReflectionException {
        String returnSql = null;

        Object sqlObject = ReflectionUtility.getFieldFromSpecifiedClass(pstmt.getClass(), pstmt, ORACLE_SQL_OBJECT_FIELD_NAME, true);
        if (sqlObject == null) {
            logger.warn("Unable to obtain SQL text for class " + pstmt.getClass().getName() + " from "
              + pstmt + " because 'sqlObject' field is null");
            return null;
        }
        try {
            returnSql =
              (String) ReflectionUtility.getFieldFromSpecifiedClass(sqlObject.getClass(), sqlObject, ORACLE_ORIGINAL_SQL_FIELD_NAME, true);
        } catch (ClassCastException cce) {
            logger.error("Received an exception ["
              + cce.toString()
              + "] while attempting to get SQL text from class \""
              + pstmt.getClass().getName()
              + " for object instance \""
              + pstmt + "\"", cce);
        }

        if (returnSql != null && logger.isDebugEnabled()) {
            logger.debug("Extracted SQL statement \"" + returnSql + "\" from Oracle PreparedStatement wrapper");
        }
        return returnSql;
    }

    /**
     * Check if this is an Oracle statement whose SQL is not cached
     *
     * @param className -- the class name of the statement
     * @param pstmt
     * @return true if the class name is one of the Oracle connection classes
     */
    protected boolean isOraclePreparedStatement(String className, Object pstmt) {
        if (pstmt == null || className == null) {
            return false;
        }
        // Only these two connection class names count as Oracle here.
        if (className.equals("oracle.jdbc.driver.OracleConnection")) {
            return true;
        }
        if (className.equals("oracle.jdbc.driver.PhysicalConnection")) {
            return true;
        }

        return false;
    }

    /**
     * Get the current strategy for caching sql data
     *
     * @return the strategy
     */
    public ISqlCachingStrategy getCurrentCachingStrategy() {
        return this.sqlCacheStrategy;
    }

    /**
     * Checks whether a global cache is being used
     *
     * @return whether a global cache is being used
     */
    public boolean isGlobalCachingOn() {
        return sqlCacheStrategy.isGlobalCachingOn();
    }

    /**
     * Causes this agent to use a global only sql data caching strategy from now on
     */
    public void switchToGlobalOnlyStrategy() {
        if (sqlCacheStrategy instanceof GlobalAndThreadLocalSqlCachingStrategy) {
            // Reuses the existing global cache so cached SQL survives the switch.
            sqlCacheStrategy = new GlobalOnlySqlCachingStrategy(sqlCacheStrategy.getGlobalCache());
        } else if (sqlCacheStrategy instanceof ThreadLocalOnlySqlCachingStrategy) {
            // A thread-local-only strategy has no global cache to carry over, so a new one is
            // built.
            sqlCacheStrategy = new GlobalOnlySqlCachingStrategy(this);
        }
    }

    /**
     * Causes this agent to use a local only sql data caching strategy from now on
     */
    public void switchToLocalOnlyStrategy() {
        // The existing thread-local cache is kept when present so per-thread data survives the
        // switch.
        if (!(sqlCacheStrategy instanceof ThreadLocalOnlySqlCachingStrategy)) {
            ClearableThreadLocal<SQLDataCache> threadLocalSQLCache = getThreadLocalSQLDataCache();
            sqlCacheStrategy = new ThreadLocalOnlySqlCachingStrategy(threadLocalSQLCache, this);
        }
    }

    /**
     * Causes this agent to use the default sql data caching strategy from now on, unless a strategy with a
     * global cache is already in use
     */
    public void switchToDefaultStrategy() {
        // Does nothing while a global cache exists, so a switch to global-only is never undone
        // here.
        if (!((sqlCacheStrategy instanceof GlobalAndThreadLocalSqlCachingStrategy) || (sqlCacheStrategy instanceof GlobalOnlySqlCachingStrategy))) {
            ClearableThreadLocal<SQLDataCache> threadLocalSQLCache = getThreadLocalSQLDataCache();
            sqlCacheStrategy = new GlobalAndThreadLocalSqlCachingStrategy(threadLocalSQLCache, this);
        }
    }

    /**
     * Return our current thread local cache (or create a new one) so we can use it for a switch later
     *
     * @return the thread local cache
     */
    private ClearableThreadLocal<SQLDataCache> getThreadLocalSQLDataCache() {
        ClearableThreadLocal<SQLDataCache> threadLocalSQLCache = sqlCacheStrategy.getThreadLocalSQLDataCache();

        if (threadLocalSQLCache == null) {
            threadLocalSQLCache = new ClearableThreadLocal<SQLDataCache>();
        }

        return threadLocalSQLCache;
    }


    /**
     * Associates the connection with the given zSSID
     *
     * @param connection -- the connection for this statement
     * @param zosSSID    -- the subsystem name to associate
     */
    public void setZosSSID(Object connection, String zosSSID) {
        // A null id is stored as a marker so containsZosSSID reports the connection as already
        // checked while getZosSSID still returns null.
        connectionVsZosSSID.put(connection, (zosSSID == null) ? AD_NOT_ZOS : zosSSID);
    }

    /**
     * Given a connection, determines if it is a z/OS connection or not and returns the
     * subsystem it contains if it is
     *
     * @param connection
     * @return null if its not or no subsystem is connected
     */
    public String getZosSSID(Object connection) {
        String ssid = connectionVsZosSSID.get(connection);
        // The marker value maps back to null so callers cannot tell a non-z/OS connection from an
        // unknown one through this method.
        if (ssid == null || ssid.equals(AD_NOT_ZOS)) {
            return null;
        } else {
            return ssid;
        }
    }

    /**
     * Determines if we've associated the given connection key with a zos subsystem id
     *
     * @param connection
     * @return whether or not we've set the subsystem id
     */
    public boolean containsZosSSID(Object connection) {
        return connectionVsZosSSID.containsKey(connection);
    }

    /**
     * Creates a sql data cache bound to this instance
     *
     * @return the sql data cache
     * @param useConcurrentMaps
     */
    public SQLDataCache createSQLDataCache(boolean useConcurrentMaps) {
        return new SQLDataCache(schedulerManager, tlm, this, jdbcConfiguration, useConcurrentMaps);
    }

    /**
     * Listener method to alter the cached prepared statement size based on the current agent
     * configuration.
     *
     * @param maxPreparedStatementGlobalCacheSize
     *         The new maximum size for prepared statement cache
     */
    @NodeProperty(
      key = MAX_PREPARED_STATEMENT_GLOBAL_CACHE_SIZE,
      description = "Maximum prepared statements per cache",
      defaultValue = "5000")
    public void setMaxPreparedStatementGlobalCacheSize(int maxPreparedStatementGlobalCacheSize) {
        // remember the value even when there is no global cache
        this.maxPreparedStatementGlobalCacheSize = maxPreparedStatementGlobalCacheSize;

        // Only an existing global cache is resized; a later strategy gets the stored value through
        // the getter.
        if (sqlCacheStrategy.getGlobalCache() != null) {
            sqlCacheStrategy.getGlobalCache().setNewUpperBound(maxPreparedStatementGlobalCacheSize);
        }

        logger.info("Updated maxPreparedStatementGlobalCacheSize to [" + maxPreparedStatementGlobalCacheSize + "]");
    }

    public int getMaxPreparedStatementGlobalCacheSize() {
        return maxPreparedStatementGlobalCacheSize;
    }

    /**
     * Set a maximum limit on prepared statement length.
     *
     * @param newMaxSqlLength
     *         The new max sql length for any prepared statement
     */
    @NodeProperty(
      key = MAX_PREPARED_STATEMENT_SQL_LENGTH, description = "Maximum SQL statement length for prepared statements", defaultValue = "500")
    public void setMaxPreparedStatementSqlLength(int newMaxSqlLength) {
        // Negative values are rejected because substring would throw on them; zero is accepted.
        if (newMaxSqlLength < 0) {
            logger.warn("Ignoring new value of " + newMaxSqlLength + " for mazPreparedStatementSqlLength");
        } else {
            maxPreparedStatementSqlLength = newMaxSqlLength;

            logger.info("Changed maxPreparedStatementSqlLength to [" + maxPreparedStatementSqlLength + "]");
        }
    }

    /**
     * Get the current max prepared statement length
     *
     * @return maxPreparedStatementSqlLength
     */
    /*package*/ int getMaxPreparedStatementSqlLength() {
        return maxPreparedStatementSqlLength;
    }

    @NodeProperty(
      key = "max-jdbc-calls-per-snapshot", description = "Maximum JDBC Calls collected per snapshot", defaultValue = "500")
    public void setMaxJDBCCallsPerSnapshot(int newValue) {
        // No range check: any int, including zero or negative, is stored as is.
        maxJDBCCallsPerSnapshot.set(newValue);
    }

    /**
     * Gets the maximum number of jdbc calls collected per snapshot
     *
     * @return the max number of JDBC calls
     */
    public int getMaxJDBCCallsPerSnapshot() {
        return maxJDBCCallsPerSnapshot.get();
    }

    @NodeProperty(
      key = "common-sql-cache", description = "True if we want to only have a global cache", defaultValue = "false")
    public void setCommonSQLCache(boolean newValue) {
        // False is ignored, so clearing the property does not leave global-only mode.
        if (newValue) {
            // only switching to the global cache is handled; false leaves the strategy unchanged
            switchToGlobalOnlyStrategy();
        }
    }


}
