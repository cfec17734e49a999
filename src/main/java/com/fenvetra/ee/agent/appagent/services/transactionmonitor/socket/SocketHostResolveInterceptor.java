/*
 * Abstract base for socket exit-point interceptors that only resolve the backend host, doing so
 * when the intercepted method begins. It opts out of transaction correlation and metric reporting,
 * gives no header carrier, reports the SOCKET exit-point type and adds nothing to snapshots. Each
 * concrete subclass supplies identifyBackendHost, which turns the intercepted call's context into
 * a HostInfo.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.socket;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.HostInfo;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

public abstract class SocketHostResolveInterceptor extends ATransactionExitPointInterceptor {
    private static final String NAME = "com.fenvetra.SocketHostResolveInterceptor";
    private static final String DESCRIPTION = "exit.socket.HoltResolve";
    public static final String SOCKET_FIELD = "socket";
    public static final String SOCKET_GET_INETADDRESS_METHOD = "getInetAddress";
    public static final String SOCKET_GET_PORT_METHOD = "getPort";

    @Override
    protected boolean isTransactionCorrelator() {
        return false;
    }

    @Override
    protected boolean isHostResolverOnMethodBegin() {
        // True makes host resolution happen when the intercepted method starts rather than when it
        // ends.
        return true;
    }

    @Override
    protected boolean isMetricsReporter() {
        return false;
    }

    @Override
    protected Object getHeaderCarrier(MethodExecutionEnvironment context) {
        // No carrier is given, which matches isTransactionCorrelator returning false.
        return null;
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.SOCKET;
    }

    @Override
    protected void addBackendCallDetailsForSnapshot(MethodExecutionEnvironment context, SnapshotExitCall exitCallDetail) {
    }

    /**
     * Subclasses read the intercepted socket call's context and build the backend HostInfo from
     * it.
     */
    protected abstract HostInfo identifyBackendHost(MethodExecutionEnvironment context);

    @Override
    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return null;
    }


}
