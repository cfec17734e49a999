package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;

/**
 * A database exit call in progress: the connection it runs on and that connection's URL, from
 * which the vendor, host, port and database of the backend are read
 * ({@link JDBCHostResolver#parseURL(String)}).
 */
public class JDBCCurrentExitCall extends CurrentExitCall {

    private final IBTContext btContext;
    private final Object connection;
    private final String url;
    private final JDBCConfiguration jdbcConfiguration;
    private final IAgentSchedulerManager schedulerManager;
    /**
     * Parsed from url on first use and then kept; volatile so a thread reading it sees the fields
     * that parseURL set before the store.
     */
    private volatile JDBCHostResolver.JDBCURLInfo urlInfo;

    public JDBCCurrentExitCall(IBTContext btContext, AFastTransactionExitPointInterceptor interceptor, Object connection,
                               String url, JDBCConfiguration jdbcConfiguration, IAgentSchedulerManager schedulerManager) {
        super(interceptor);
        this.btContext = btContext;
        this.connection = connection;
        this.url = url;
        this.jdbcConfiguration = jdbcConfiguration;
        this.schedulerManager = schedulerManager;
    }

    /**
     * For a call that started earlier (or on another thread): the timing runs from the given start.
     */
    public JDBCCurrentExitCall(IBTContext btContext, AFastTransactionExitPointInterceptor interceptor, Object connection,
                               String url, JDBCConfiguration jdbcConfiguration, IAgentSchedulerManager schedulerManager,
                               long startTimeInMS, long startTimeInNS) {
        // Timing starts from the given times instead of now; the other fields are set exactly as
        // in the first constructor.
        super(interceptor, startTimeInMS, startTimeInNS);
        this.btContext = btContext;
        this.connection = connection;
        this.url = url;
        this.jdbcConfiguration = jdbcConfiguration;
        this.schedulerManager = schedulerManager;
    }

    /**
     * Two threads may both see null and both parse. Both parse the same url, so either result can
     * be kept.
     */
    private JDBCHostResolver.JDBCURLInfo info() {
        JDBCHostResolver.JDBCURLInfo info = urlInfo;
        if (info == null) {
            // A null or non-JDBC url still yields an info object with all parts null, so the
            // getters below return null instead of throwing.
            info = JDBCHostResolver.parseURL(url);
            urlInfo = info;
        }
        return info;
    }

    public Object getConnection() {
        return connection;
    }

    public String getURL() {
        return url;
    }

    public String getVendor() {
        return info().getVendor();
    }

    public String getHost() {
        return info().getHost();
    }

    public String getPort() {
        return info().getPort();
    }

    public String getDatabase() {
        return info().getDatabase();
    }

    /**
     * The database's version; a URL does not carry it.
     */
    public String getVersion() {
        return null;
    }

    public IBTContext getBtContext() {
        return btContext;
    }

    public JDBCConfiguration getJdbcConfiguration() {
        return jdbcConfiguration;
    }

    public IAgentSchedulerManager getSchedulerManager() {
        return schedulerManager;
    }
}
