/*
 * Intercepts JRMP remote calls as transaction exit points, building on the fast exit-point base
 * class. When JRMP is disabled in the injected RMIConfiguration, the begin hook returns null
 * before the base class is reached. Otherwise the base class handles the call and gets from this
 * class a JRMPExitCall, the injected JRMPBackendResolver and the exit point type. Correlation
 * happens at method begin only, and no header carrier is offered, so this class writes nothing
 * into the outgoing request. The same JRMPExitCall later supplies the snapshot detail string and
 * the host and port used for OpenTelemetry span names and attributes.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.sun.jrmp;

import com.appdynamics.opentelemetry.api.OtelSpanAttribute;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class JRMPExitPointInterceptor extends AFastTransactionExitPointInterceptor {
    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.rmi.JRMPExitPointInterceptor");

    private static final int ID = FastInterceptorClassRegistry.Id.JRMPExitPointInterceptor.ordinal();
    private static final String NAME = "com.fenvetra.JRMPExitPointInterceptor";
    private static final String DESCRIPTION = "exit.JRMPExitPointInterceptor";

    private final RMIConfiguration configuration;
    private final JRMPBackendResolver jrmpBackendResolver;

    @Inject
    public JRMPExitPointInterceptor(RMIConfiguration configuration, JRMPBackendResolver jrmpBackendResolver) {
        this.configuration = configuration;
        this.jrmpBackendResolver = jrmpBackendResolver;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        boolean traceEnabled = logger.isTraceEnabled();
        // The flag is asked for on every call and is not cached here. Returning null skips all
        // base-class exit call tracking for this invocation.
        if (!configuration.isJRMPEnabled()) {
            if (traceEnabled) {
                logger.trace("JRMP RMI disabled");
            }
            return null;
        }

        return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
                                   Object[] paramValues, Throwable thrownException, Object returnValue,
                                   int transformationId) {
        super.onMethodEndTracked(state, invokedObject, className, methodName, paramValues, thrownException, returnValue, transformationId);
    }

    @Override
    protected CurrentExitCall createCurrentExitCall(IBTContext btContext, AFastTransactionExitPointInterceptor interceptor, Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // Each tracked call gets its own JRMPExitCall wrapping the invoked object. The later hooks
        // cast back to this type.
        return new JRMPExitCall(this,invokedObject);
    }

    public int getInterceptorId() {
        return ID;
    }

    @Override
    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESCRIPTION;
    }

    protected boolean isMetricsReporter() {
        return true;
    }

    /**
     * The host is resolved when the method begins, before the remote call runs, not after it
     * returns.
     */
    protected boolean isHostResolverOnMethodBegin(CurrentExitCall currentExitCall) {
        return true;
    }

    @Override
    protected IFastBackendResolver getBackendResolver(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, IRequestDataStore context, CurrentExitCall exitCall) {
        return jrmpBackendResolver;
    }

    /**
     * Correlation is done when the call begins and never when it ends. Because getHeaderCarrier
     * returns null, there is no carrier to receive a header.
     */
    protected boolean isTransactionCorrelationOnMethodBegin(int transformationId) {
        return true;
    }

    protected boolean isTransactionCorrelationOnMethodEnd(int transformationId) {
        return false;
    }

    @Override
    protected Object getHeaderCarrier(Object invokedObject, Object[] arguments, Object returnValue) {
        return null;
    }

    @Override
    protected void addBackendCallDetailsForSnapshot(CurrentExitCall currentExitCall, Object invokedObject,
                                                    String className, String methodName, Object[] paramValues,
                                                    Throwable thrownException, Object returnValue,
                                                    SnapshotExitCall exitCallDetail) {
        // The cast relies on createCurrentExitCall, which only ever produces a JRMPExitCall. The
        // cached server URL becomes the snapshot's detail string.
        JRMPExitCall cec = (JRMPExitCall)currentExitCall;
        exitCallDetail.setDetailString(cec.getCachedServerUrl(logger));
    }

    @Override
    protected TransactionExitPointType getExitPointType() { 
        // Delegating to the resolver keeps the exit point type consistent with the resolver that
        // names the backend.
        return jrmpBackendResolver.getExitPointType();
    }

    @Override
    public boolean isOpenTelemetrySupportedForFramework() { return true; }

    @Override
    protected String generateSpanNameFromExitCall(CurrentExitCall currentExitCall) {
        // For example, host h1 and port 1099 give the span name http:h1_1099. Any other exit call
        // type gives an empty name and a debug message.
        if (currentExitCall instanceof JRMPExitCall) {
            JRMPExitCall httpHost = (JRMPExitCall) currentExitCall;
            return "http" + ":" + httpHost.getHost() + "_" + httpHost.getPort();
        } else {
            logger.debug("CurrentExitCall type mismatch. Failed to generate span name.");
            return "";
        }
    }

    @Override
    protected List<OtelSpanAttribute> provideAppdynamicsSpanAttributes(Object invokedObject, Object[] paramValues, CurrentExitCall currentExitCall) {
        List<OtelSpanAttribute> attributes = new ArrayList<>();
        // The four attributes are added only for a JRMPExitCall. Any other type gets an empty
        // list, never null.
        if (currentExitCall instanceof JRMPExitCall) {
            JRMPExitCall exitCall = (JRMPExitCall) currentExitCall;
            attributes.add(otelSdk.createOtelSpanAttribute("http.method", "GET"));
            attributes.add(otelSdk.createOtelSpanAttribute("net.peer.name", exitCall.getHost()));
            attributes.add(otelSdk.createOtelSpanAttribute("net.peer.port", exitCall.getPort()));
            attributes.add(otelSdk.createOtelSpanAttribute("exit-point-type", exitCall.getExitSubtype()));
        }
        return attributes;
    }
}
