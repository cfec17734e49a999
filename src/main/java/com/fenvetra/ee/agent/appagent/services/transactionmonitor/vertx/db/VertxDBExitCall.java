/*
 * Exit call for a Vert.x SQL client operation that reuses the JDBC exit-call machinery while
 * holding the vendor, version, host, port and database read from the Vert.x connection. One
 * constructor starts a fresh call from those values. The other copies them from an existing call,
 * passes explicit start times to the superclass and keeps a snapshot exit call. When that snapshot
 * is present, ending the call writes the elapsed time into it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.db;

import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JDBCConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JDBCCurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

public class VertxDBExitCall extends JDBCCurrentExitCall {
    private final String vendor;
    private final String host;
    private final String port;
    private final String database;
    private String version = null;
    private final SnapshotExitCall originalSEC;

    /**
     * Read from the injector when the class is first initialized, so LifeCycleManager must already
     * have an injector by then; a null one makes class initialization fail.
     */
    private static final JDBCConfiguration jdbcConfiguration = LifeCycleManager.getInjector().getJDBCConfiguration();
    private static final IAgentSchedulerManager schedulerManager = LifeCycleManager.getInjector().getSchedulerManager();

    public VertxDBExitCall(IBTContext btContext, AFastTransactionExitPointInterceptor interceptor,
                           String vendor, String version, String host, String port, String database) {
        super(btContext, interceptor, null, null, jdbcConfiguration, schedulerManager);
        this.vendor = vendor;
        this.host = host;
        this.port = port;
        this.database = database;
        this.version = version;
        // No snapshot on this path, so endExitCall only runs the superclass logic.
        originalSEC = null;
    }

    public VertxDBExitCall(IBTContext btContext, AFastTransactionExitPointInterceptor interceptor, 
                           VertxDBExitCall currentExitCall, long startTimeInMS, long startTimeInNS, SnapshotExitCall originalSEC) {
        super(btContext, interceptor, null, null, jdbcConfiguration, schedulerManager, startTimeInMS, startTimeInNS);
        // Dereferenced without a check, so currentExitCall must not be null.
        this.vendor = currentExitCall.getVendor();
        this.host = currentExitCall.getHost();
        this.port = currentExitCall.getPort();
        this.database = currentExitCall.getDatabase();
        this.version = currentExitCall.getVersion();
        this.originalSEC = originalSEC;
    }

    @Override
    public String getVendor() {
        return vendor;
    }

    @Override
    public String getHost() {
        return host;
    }

    @Override
    public String getPort() {
        return port;
    }

    @Override
    public String getDatabase() {
        return database;
    }
    @Override
    public String getVersion() {
        return version;
    }

    @Override
    public void endExitCall() {
        // The superclass finishes first, then getElapsedTime() is copied into the snapshot as
        // milliseconds.
        super.endExitCall();
        if (originalSEC != null) {
            originalSEC.setTimeTakenInMillis(getElapsedTime());
        }
    }
}
