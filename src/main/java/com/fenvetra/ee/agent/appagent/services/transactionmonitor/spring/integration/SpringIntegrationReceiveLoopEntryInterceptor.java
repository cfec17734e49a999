/*
 * Starts and ends the transaction for one received message when driven by
 * SpringIntegrationReceiveEntryInterceptor. That interceptor sets returnValue to the received
 * message before calling this class's begin hook, and calls the end hook on the next receive.
 * Transactions are rooted at RootNode.ROOT_NODE, accepted through a
 * SpringIntegrationTransactionAcceptor, and detected only while the monitor's Spring Integration
 * entry flag is on. For OpenTelemetry, the propagator wraps returnValue, the span carries
 * messaging system and operation attributes, and the span name comes from the invoked object's
 * beanName field, falling back to the class name.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.integration;

import com.appdynamics.opentelemetry.api.OtelPropagator;
import com.appdynamics.opentelemetry.api.OtelSpanAttribute;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.RootNode;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionAcceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.config.APOJOEntryPointInterceptor;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class SpringIntegrationReceiveLoopEntryInterceptor extends APOJOEntryPointInterceptor {

    // ----- INTERCEPTOR FIELDS -----

    /**
     * The constant interceptor NAME
     */
    private static final String NAME = "com.fenvetra.SpringIntegrationReceiveLoopEntryInterceptor";

    /**
     * The DESC for interceptor.
     */
    private static final String DESC = "entry.spring.ReceiveLoopEntryInterceptor";

    private static final int ID = FastInterceptorClassRegistry.Id.SpringIntegrationReceiveLoopEntryInterceptor.ordinal();

    private final ITransactionAcceptor txAcceptor;
    private final ITransactionMonitor txMonitor;
    /**
     * Mutable and not thread-confined: it holds whichever message was set last, so callers set it
     * and call the begin hook under one lock.
     */
    private Object returnValue = null; // used in computing open telemetry

    public SpringIntegrationReceiveLoopEntryInterceptor() {
        super();
        // The no-argument constructor has no injected arguments, so the monitor is fetched from
        // the static service.
        txMonitor = TransactionMonitoringService.getTransactionMonitor();
        txAcceptor = new SpringIntegrationTransactionAcceptor(txMonitor);
    }

    /**
     * @see com.fenvetra.ee.agent.appagent.kernel.spi.interceptor.IFastInterceptor#getInterceptorId
     */
    public int getInterceptorId() {
        return ID;
    }

    /**
     * @see com.fenvetra.ee.agent.appagent.kernel.spi.interceptor.IFastInterceptor#getName
     */
    @Override
    public String getName() {
        return NAME;
    }

    /**
     * @see com.fenvetra.ee.agent.appagent.kernel.spi.interceptor.IFastInterceptor#getDescription
     */
    public String getDescription() {
        return DESC;
    }

    @Override
    protected RootNode getRootNodeDefinition() {
        // Every transaction started here is rooted at the standard root node.
        return RootNode.ROOT_NODE;
    }

    @Override
    protected ITransactionAcceptor getTransactionAcceptor() {
        return txAcceptor;
    }

    @Override
    protected boolean isTransactionDetectionEnabled() {
        return txMonitor.isSpringIntegrationEntryPointDetectionEnabled();
    }

    // Open Telemetry

    @Override
    public boolean isOpenTelemetrySupportedForFramework() {
        return true;
    }

    /**
     * Provides a propagator over the received message.
     */
    @Override
    protected OtelPropagator provideOtelPropagator(Object invokedObject, Object[] params, IBTContext btContext) {
        // Headers are read from the message stored in returnValue, not from params; it is null
        // until setReturnValue is called.
        return new SpringIntegrationMessagePropagator(returnValue);
    }

    /**
     * Adds the messaging system and messaging operation span attributes.
     */
    @Override
    protected List<OtelSpanAttribute> provideSpanAttributes(Object invokedObject, String methodName, Object[] paramValues,
            IBTContext btContext) {
        List<OtelSpanAttribute> spanAttributeList = new ArrayList<OtelSpanAttribute>();
        // The system value is the lower-cased literal "springintegration", and the operation is
        // the intercepted method's name.
        spanAttributeList.add(otelSdk.createOtelSpanAttribute("messaging.system", "SpringIntegration".toLowerCase()));
        spanAttributeList.add(otelSdk.createOtelSpanAttribute("messaging.operation", methodName));
        return spanAttributeList;
    }

    /**
     * Builds the span name from the invoked object's beanName, falling back to the class name.
     */
    @Override
    protected String provideSpanName(Object invokedObject, String className, String methodName, Object[] paramValues,
            int transformationId, IBTContext btContext) {
        try {
            // Reads the field "beanName" declared on the invoked object's class. For example,
            // beanName "inbound" and method "receive" give "inbound receive"; a null field value
            // gives "null receive".
            Field fieldName = ReflectionUtility.getDeclaredField(invokedObject.getClass(), "beanName", true);
            String DestinationName = String.valueOf((Object) ReflectionUtility.getValueFromField(fieldName, invokedObject));
            return DestinationName + " " + methodName;
        } catch (Exception e) {
            // On any exception, such as the field being absent, the name becomes the class name
            // and method name, e.g. "MyChannel receive".
            logger.debug("Could not fetch the destination name from invokeObject");
        }
        return className + " " + methodName;
    }

    @Override
    protected boolean isFrameworkMQ() {
        return true;
    }

    public Object getReturnValue() {
        return returnValue;
    }

    public void setReturnValue(Object returnValue) {
        this.returnValue = returnValue;
    }

}
