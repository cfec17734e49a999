package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.cache.SqlCacheHolder;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Runs at the end of a prepared statement's setter (setString(int, String), setInt(int, int),
 * ...) and keeps the bound value under its parameter index in the SQL cache, so the exit call of
 * the statement can report its bind variables. clearParameters drops them, addBatch moves them
 * into the statement's batch.
 */
@Singleton
public class PreparedStatementBindInterceptor extends AFastTrackedMethodInterceptor {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.jdbc.PreparedStatementBindInterceptor");

    private final SqlCacheHolder sqlCacheHolder;
    private final JDBCConfiguration jdbcConfiguration;

    @Inject
    public PreparedStatementBindInterceptor(SqlCacheHolder sqlCacheHolder, JDBCConfiguration jdbcConfiguration) {
        this.sqlCacheHolder = sqlCacheHolder;
        this.jdbcConfiguration = jdbcConfiguration;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
                                       int transformationId) {
        // Nothing is done before the setter runs; the value is recorded only once the setter has
        // returned.
        return null;
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
                                   Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
        // A setter that threw records nothing.
        if (thrownException != null || invokedObject == null || methodName == null) {
            return;
        }
        try {
            if ("clearParameters".equals(methodName)) {
                sqlCacheHolder.clearBindVariables(invokedObject);
            } else if ("addBatch".equals(methodName)) {
                // addBatch() moves the current bind values into the batch. addBatch(String)
                // records that SQL for the batch instead.
                if (paramValues == null || paramValues.length == 0) {
                    sqlCacheHolder.addPreparedStatementBatchBindVariables(invokedObject, className);
                } else if (paramValues[0] instanceof String) {
                    sqlCacheHolder.addStatementBatchSql(invokedObject, (String) paramValues[0]);
                }
            } else if ("clearBatch".equals(methodName)) {
                sqlCacheHolder.clearBatchData(invokedObject);
            } else if (methodName.startsWith("set") && jdbcConfiguration.areBindVariablesCaptured()
                    && paramValues != null && paramValues.length >= 2 && paramValues[0] instanceof Integer) {
                sqlCacheHolder.addBindVariable(invokedObject, className, (Integer) paramValues[0],
                        methodName.equals("setNull") ? null : paramValues[1]);
            }
        } catch (Throwable t) {
            logger.debug("Unable to record bind variable of " + className + "." + methodName, t);
        }
    }

    @Override
    public boolean shouldPassReturnValueToOnMethodEnd() {
        // The setters' results are never used.
        return false;
    }

    @Override
    public String getName() {
        return "com.fenvetra.PreparedStatementBindInterceptor";
    }

    @Override
    public String getDescription() {
        return "jdbc.PreparedStatementBind";
    }
}
