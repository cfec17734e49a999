package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.cache.SqlCacheHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

/**
 * A database exit call: a statement's execute, executeQuery, executeUpdate or executeBatch runs as an exit call
 * to the backend named from its connection's URL, with its SQL in the snapshot. The SQL of a
 * prepared statement is the one its connection's prepareStatement or prepareCall was given, kept in
 * the SQL cache when that method returns.
 */
public class JDBCStatementInterceptor extends AFastTransactionExitPointInterceptor {

    private static final String NAME = "com.fenvetra.JDBCStatementInterceptor";

    private final SqlCacheHolder sqlCacheHolder;
    private final JDBCReflector jdbcReflector;
    private final JDBCConfiguration jdbcConfiguration;
    private final IAgentSchedulerManager schedulerManager;

    public JDBCStatementInterceptor(SqlCacheHolder sqlCacheHolder, JDBCReflector jdbcReflector,
                                    JDBCConfiguration jdbcConfiguration, IAgentSchedulerManager schedulerManager) {
        this.sqlCacheHolder = sqlCacheHolder;
        this.jdbcReflector = jdbcReflector;
        this.jdbcConfiguration = jdbcConfiguration;
        this.schedulerManager = schedulerManager;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
                                       int transformationId) {
        // Prepare methods open no exit call; all of their work is done at the end of the call.
        if (methodName.startsWith("prepare")) {
            return null;
        }
        return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues,
                                   Throwable thrownException, Object returnValue, int transformationId) {
        if (methodName.startsWith("prepare")) {
            // A String first argument is the SQL. Nothing is recorded when the prepare returned no
            // statement.
            if (returnValue != null && paramValues != null && paramValues.length > 0 && paramValues[0] instanceof String) {
                // The SQL is keyed by the returned statement, so the later execute of that
                // statement can find it.
                sqlCacheHolder.addSqlMapping(returnValue.getClass().getName(), returnValue, (String) paramValues[0], false);
            }
            return;
        }
        // Statement execute methods run as exit calls through the base class.
        super.onMethodEndTracked(state, invokedObject, className, methodName, paramValues, thrownException, returnValue,
                transformationId);
    }

    @Override
    protected CurrentExitCall createCurrentExitCall(IBTContext btContext, AFastTransactionExitPointInterceptor interceptor,
                                                    Object invokedObject, String className, String methodName,
                                                    Object[] paramValues, int transformationId) {
        // A cache hit saves two reflective driver calls per exit call. The URL is cached only when
        // it could be read, so a connection without one is asked again each time.
        Object connection = jdbcReflector.getConnection(invokedObject);
        String url = sqlCacheHolder.getConnectionURL(connection);
        // With no connection the URL stays null, and the backend's parts are all null.
        if (url == null && connection != null) {
            url = jdbcReflector.getURL(connection);
            if (url != null) {
                sqlCacheHolder.setConnectionVsURL(connection, url);
            }
        }
        return new JDBCCurrentExitCall(btContext, interceptor, connection, url, jdbcConfiguration, schedulerManager);
    }

    @Override
    protected void addBackendCallDetailsForSnapshot(CurrentExitCall exitCall, Object invokedObject, String className,
                                                    String methodName, Object[] paramValues, Throwable thrownException,
                                                    Object returnValue, SnapshotExitCall snapshotExitCall) {
        // execute(String), executeQuery(String) and the like carry their SQL as the first
        // argument. executeBatch and the argument-less execute of a prepared statement use the SQL
        // recorded when the statement was prepared.
        String sql = paramValues != null && paramValues.length > 0 && paramValues[0] instanceof String
                ? (String) paramValues[0] : sqlCacheHolder.getSql(invokedObject, className);
        // Normalized with no bind values and a batch count of 0.
        snapshotExitCall.setDetailString(SQLNormalizer.getNormalizedQuery(new RawSQLData(sql, null, 0)).getNormalizedQuery());
        new BatchSqlQueryDetailStringUtil().buildAndSetQueryDetailPropertyForSnapshotExitCall(snapshotExitCall, true);
    }

    @Override
    protected IFastBackendResolver getBackendResolver(Object invokedObject, String className, String methodName,
                                                      Object[] paramValues, Throwable thrownException, Object returnValue,
                                                      IRequestDataStore exitCallTracker, CurrentExitCall currentExitCall) {
        return JDBCHostResolver.getInstance();
    }

    @Override
    protected boolean isMetricsReporter() {
        return true;
    }

    /**
     * The backend is resolved when the call begins, so the connection URL must already be set in
     * createCurrentExitCall.
     */
    @Override
    protected boolean isHostResolverOnMethodBegin(CurrentExitCall currentExitCall) {
        return true;
    }

    /**
     * Nothing is passed on to the database, which matches getHeaderCarrier returning null.
     */
    @Override
    protected boolean isTransactionCorrelationOnMethodBegin(int transformationId) {
        return false;
    }

    @Override
    protected boolean isTransactionCorrelationOnMethodEnd(int transformationId) {
        return false;
    }

    @Override
    protected Object getHeaderCarrier(Object invokedObject, Object[] paramValues, Object returnValue) {
        return null;
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.JDBC;
    }

    @Override
    public int getInterceptorId() {
        // This is the enum's ordinal, so reordering the Id constants changes it.
        return FastInterceptorClassRegistry.Id.JDBCStatementInterceptor.ordinal();
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return "exit.jdbc.JDBCStatementInterceptor";
    }
}
