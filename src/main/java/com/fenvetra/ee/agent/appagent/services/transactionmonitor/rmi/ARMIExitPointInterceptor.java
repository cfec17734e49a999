package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.HostInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base of the exit interceptors of remoting libraries (RMI, RMI-IIOP, JBoss remoting, Spring
 * remoting, ...): each subclass finds the server the call goes to (resolveServer) and names the
 * called bean and method; the backend is identified by host, port and protocol, and the snapshot
 * shows "Bean.method". Correlation is off unless a subclass turns it on.
 */
public abstract class ARMIExitPointInterceptor extends ATransactionExitPointInterceptor {

    /**
     * These keys, in this order, are the properties that identify an RMI backend.
     */
    public static final String HOST = "HOST";
    public static final String PORT = "PORT";
    public static final String PROTOCOL = "PROTOCOL";

    /**
     * The transaction monitor the correlating subclasses read the current transaction and the
     * correlator from.
     */
    protected final ITransactionMonitor txMonitor;

    public ARMIExitPointInterceptor() {
        super();
        // Without constructor args, the monitor is read from the monitoring service. The other
        // constructor takes it from the args instead.
        this.txMonitor = TransactionMonitoringService.getTransactionMonitor();
    }

    public ARMIExitPointInterceptor(AFTEPConstructorArgs constructorArgs) {
        super(constructorArgs);
        this.txMonitor = constructorArgs.getTransactionMonitor();
    }

    /**
     * The server the call goes to; RMIServerInfo.DEFAULT when it cannot be found.
     */
    protected abstract RMIServerInfo resolveServer(MethodExecutionEnvironment env);

    /**
     * "Bean.method" of the called remote method.
     */
    protected abstract String getInvokedBeanAndMethod(MethodExecutionEnvironment env);

    /**
     * The called remote method, when the library exposes it; null otherwise.
     */
    protected Method getInvokedMethodObject(MethodExecutionEnvironment env) {
        // Null by default. Only subclasses whose library exposes the method override this.
        return null;
    }

    @Override
    protected boolean isMetricsReporter() {
        return true;
    }

    @Override
    protected boolean isHostResolverOnMethodBegin() {
        return true;
    }

    @Override
    protected boolean isTransactionCorrelator() {
        // Off by default, so no correlation is carried. Subclasses that correlate override this
        // and use txMonitor.
        return false;
    }

    @Override
    protected Object getHeaderCarrier(MethodExecutionEnvironment env) {
        // No header carrier exists in the base case, which matches correlation being off.
        return null;
    }

    @Override
    protected IBackendResolver getBackendResolver(final MethodExecutionEnvironment env, IRequestDataStore exitCallTracker) {
        return new IBackendResolver() {
            public boolean isInitialized() {
                // Always reports itself as initialized. The server is looked up only when the host
                // is identified.
                return true;
            }

            public HostInfo identifyBackendHost(CurrentExitCall currentExitCall) {
                // Resolved on each call against the environment captured when this resolver was
                // made.
                RMIServerInfo server = resolveServer(env);
                if (server == null) {
                    // A subclass returning null still yields a backend, namely the default server,
                    // rather than failing.
                    server = RMIServerInfo.DEFAULT;
                }
                // Sets the exit point context only when none is set yet, so an earlier context is
                // never overwritten. A null exit call is skipped.
                if (currentExitCall != null && currentExitCall.getExitPointContext() == null) {
                    currentExitCall.setExitPointContext(server.getURL());
                }
                return new HostInfo(createExitCallInfo(server));
            }
        };
    }

    /**
     * The backend of a call to the server: type RMI, subtype the protocol, identified by host,
     * port and protocol, displayed as the server's URL.
     */
    static ExitCallInfo createExitCallInfo(RMIServerInfo server) {
        // A LinkedHashMap keeps the HOST, PORT, PROTOCOL order in which the properties are added.
        Map<String, String> properties = new LinkedHashMap<String, String>();
        properties.put(HOST, server.getHost());
        // A missing port is stored as an empty string, so the PORT key is always present. For
        // example, host "h1" with no port gives PORT="".
        properties.put(PORT, server.getPort() == null ? "" : server.getPort());
        properties.put(PROTOCOL, server.getProtocol());
        // The protocol serves both as the subtype and as an identifying property.
        ExitCallInfo info = new ExitCallInfo(TransactionExitPointType.RMI, server.getProtocol(), properties, null);
        // The display name is the server's URL, while identity rests on the properties above.
        info.setDisplayName(server.getURL());
        return info;
    }

    @Override
    protected void addBackendCallDetailsForSnapshot(MethodExecutionEnvironment env, SnapshotExitCall snapshotExitCall) {
        // The snapshot detail is the "Bean.method" string that the subclass supplies.
        snapshotExitCall.setDetailString(getInvokedBeanAndMethod(env));
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.RMI;
    }
}
