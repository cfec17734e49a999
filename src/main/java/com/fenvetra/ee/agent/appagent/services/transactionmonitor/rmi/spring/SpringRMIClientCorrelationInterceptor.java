/*
 * Writes the transaction correlation header into outgoing Spring RMI invocation objects once they
 * have been built. The interceptor builds no exit call, reports no metrics and resolves no
 * backend. It works only at method end, where the method's return value serves as the header
 * carrier. produceCorrelationHeader and provideCorrelationHeader take the header from the injected
 * TxCorrelator. setHeaderOnCarrier stores it through addHeaderAttribute, writing straight into the
 * invocation's attributes map or calling its addAttribute method. The OpenTelemetry propagator is
 * built around the same return value.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.spring;

import com.appdynamics.opentelemetry.api.OtelPropagator;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.kernel.config.opentelemetry.propagator.SpringRMIRequestPropagator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TxCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.io.Serializable;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Adds the transaction correlation header to outgoing Spring RMI invocations.
 */
@Singleton
public class SpringRMIClientCorrelationInterceptor extends AFastTransactionExitPointInterceptor {

    /**
     * Taken from the registry enum's ordinal, so reordering that enum changes this interceptor's
     * ID.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.SpringRMIClientCorrelationInterceptor.ordinal();

    private static final String NAME = "com.fenvetra.SpringRMIClientCorrelationInterceptor";
    private static final String DESCRIPTION = "exit.rmi.SpringRMIClientCorrelation";
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.rmi.SpringRMIClientCorrelationInterceptor");
    /**
     * Parameter types used to look up addAttribute(String, Serializable) reflectively.
     */
    private static final Class[] STRING_AND_SERIALIZABLE = new Class[]{String.class, Serializable.class};

    private final TxCorrelator txCorrelator;

    @Inject
    public SpringRMIClientCorrelationInterceptor(TxCorrelator txCorrelator) {
        this.txCorrelator = txCorrelator;
    }

    @Override
    public boolean shouldPassReturnValueToOnMethodEnd() {
        // Must stay true because getHeaderCarrier and the propagator both work on the return
        // value; without it there is nothing to write the header onto.
        return true;
    }

    @Override
    public int getInterceptorId() {
        return ID;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return DESCRIPTION;
    }

    @Override
    protected CurrentExitCall createCurrentExitCall(IBTContext btContext, AFastTransactionExitPointInterceptor aFastTransactionExitPointInterceptor, Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // Returning null means no exit call object is created by this interceptor.
        return null;
    }

    @Override
    protected boolean isMetricsReporter() {
        return false;
    }

    @Override
    protected boolean isHostResolverOnMethodBegin(CurrentExitCall currentExitCall) {
        return false;
    }

    @Override
    protected IFastBackendResolver getBackendResolver(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, IRequestDataStore context, CurrentExitCall currentExitCall) {
        return null;
    }

    @Override
    protected boolean isTransactionCorrelationOnMethodBegin(int cachedTxStrategy) {
        // Correlation happens only at method end, since the carrier (the return value) exists only
        // then.
        return false;
    }

    @Override
    protected boolean isTransactionCorrelationOnMethodEnd(int cachedTxStrategy) {
        return true;
    }

    @Override
    protected Object getHeaderCarrier(Object invokedObject, Object[] arguments, Object returnValue) {
        // Invoked object and arguments are ignored; the header goes on whatever the intercepted
        // method returned.
        return returnValue;
    }

    @Override
    protected String produceCorrelationHeader(ICurrentTransactionContext context) {
        return txCorrelator.getCorrelationHeader(context, false);
    }

    @Override
    protected void setHeaderOnCarrier(Object carrier, String headerName, String headerValue) {
        try {
            // A reflection failure is logged and swallowed, so the outgoing call proceeds without
            // the header rather than failing.
            this.addHeaderAttribute(carrier, headerName, headerValue);
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.warn("Error setting " + headerName + " header to outgoing Spring RMI call", e);
            }
        }
    }

    @Override
    protected boolean canWriteExtraHeaders() {
        return true;
    }

    @Override
    protected OtelPropagator provideAppdynamicsPropagator(Object invokedObject, Object[] paramValues, Object returnValue) {
        // Wraps the returned invocation so extra propagation headers land on the same object as
        // the correlation header.
        return new SpringRMIRequestPropagator(returnValue);
    }

    @Override
    protected String provideCorrelationHeader() {
        // Same header as produceCorrelationHeader, but built from the monitor's current
        // transaction rather than a context passed in.
        return txCorrelator.getCorrelationHeader(txMonitor.getCurrentTransaction(), false);
    }

    @Override
    protected void addBackendCallDetailsForSnapshot(CurrentExitCall currentExitCall, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable exception, Object returnValue, SnapshotExitCall exitCallDetail) {
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.RMI;
    }

    /**
     * A null invocation only logs at debug and writes nothing. Otherwise the private "attributes"
     * field is read. If it holds a map, the header goes in directly, so name "X" with value "abc"
     * gives {"X"="abc"}. If the field is null, the invocation's own addAttribute method is called
     * instead. Reflection errors propagate to setHeaderOnCarrier.
     */
    private void addHeaderAttribute(Object invocation, String headerName, String header) throws ReflectionException {
        if (invocation == null) {
            logger.debugParams("Failed to add header [{}] on Spring RMI call because invocation object was null", new Object[]{header});
        } else {
            Map attributesMap = (Map) ReflectionUtility.getField(invocation, "attributes", true);
            if (attributesMap == null) {
                // When no map is present yet, the write goes through the public
                // addAttribute(String, Serializable) method instead of the field.
                ReflectionUtility.invokeMethod(invocation, "addAttribute", STRING_AND_SERIALIZABLE, new Object[]{headerName, header});
                logger.debugParams("Header {} added to outgoing Spring RMI call using addAttribute() technique", new Object[]{header});
            } else {
                // A header already stored under the same name is replaced by this put.
                attributesMap.put(headerName, header);
                logger.debugParams("Header {} added to outgoing Spring RMI call using map.put() technique", new Object[]{header});
            }

        }
    }
}
