/*
 * Records sends on message channels as custom exit calls and writes correlation data into the
 * outgoing message's headers. createCurrentExitCall skips channels whose class name contains
 * "DirectChannel" and objects that are not instances of the named-component class found by
 * SpringIntegrationHelper; every other send gets a SpringExitCall. The backend is resolved at
 * method begin through the SpringIntegrationBackendResolver singleton, and correlation also runs
 * only at method begin. The first call argument is the header carrier: produceCorrelationHeader
 * builds the value and setHeaderOnCarrier writes it. The exit call's exit name then feeds the
 * snapshot details, the OpenTelemetry span attributes and the span name.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.integration;

import com.appdynamics.opentelemetry.api.OtelPropagator;
import com.appdynamics.opentelemetry.api.OtelSpanAttribute;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.ArrayList;
import java.util.List;

public class SpringIntegrationMessageChannelExitInterceptor extends AFastTransactionExitPointInterceptor {

    /**
     * The logger
     */
    private static final IADLogger logger = ADLoggerFactory
            .getLogger("com.fenvetra.tm.springintegration.SpringIntegrationMessageChannelExit");

    // ----- INTERCEPTOR FIELDS -----

    /**
     * The constant interceptor NAME
     */
    private static final String NAME = "com.fenvetra.SpringIntegrationMessageChannelExitInterceptor";

    /**
     * The DESC for interceptor.
     */
    private static final String DESC = "exit.spring.int.MessageChannelExit";

    /**
     * Numeric id taken from this interceptor's position in the FastInterceptorClassRegistry.Id
     * enum, so reordering that enum changes the value.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.SpringIntegrationMessageChannelExitInterceptor.ordinal();

    /**
     * @see AFastTransactionExitPointInterceptor#createCurrentExitCall
     */
    @Override
    protected CurrentExitCall createCurrentExitCall(IBTContext btContext, AFastTransactionExitPointInterceptor interceptor,
                                                    Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // The runtime class is used, not className, so a subclass of a direct channel is matched
        // by its own name.
        Class cls = invokedObject.getClass();
        Class namedComponentIfClz = SpringIntegrationHelper.getNamedComponentClz(invokedObject, logger);
        // No SpringExitCall is made when the class name contains "DirectChannel", or when a
        // named-component class was found and the invoked object is not an instance of it. When
        // the helper returns null, only the name check applies.
        if (cls.getName().contains("DirectChannel") ||
                (namedComponentIfClz != null && !namedComponentIfClz.isAssignableFrom(invokedObject.getClass()))) {
            return null;
        }
        // The exit call keeps the interceptor, and its exit name is later read for snapshots and
        // spans.
        SpringExitCall exitCall = new SpringExitCall(interceptor);
        return exitCall;
    }

    /**
     * @see com.fenvetra.ee.agent.appagent.kernel.spi.interceptor.IFastInterceptor#getInterceptorId
     */
    @Override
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
    @Override
    public String getDescription() {
        return DESC;
    }

    @Override
    protected boolean isMetricsReporter() {
        return true;
    }

    @Override
    protected boolean isHostResolverOnMethodBegin(CurrentExitCall currentExitCall) {
        // Returning true resolves the backend when the send begins rather than after it returns.
        return true;
    }

    @Override
    protected IFastBackendResolver getBackendResolver(Object object, String className, String methodName, Object[] parameters,
            Throwable exception, Object response, IRequestDataStore requestDataStore, CurrentExitCall currentExitCall) {
        // The same resolver instance is returned whatever the arguments, exception or response.
        return SpringIntegrationBackendResolver.getInstance();
    }

    /**
     * @see AFastTransactionExitPointInterceptor#isTransactionCorrelationEnabled()
     */
    @Override
    protected boolean isTransactionCorrelationOnMethodBegin(int transformationId) {
        // Together with the end check below, correlation headers are written once, before the
        // message is sent.
        return true;
    }

    /**
     * Currently not required.
     *
     * @see AFastTransactionExitPointInterceptor#isTransactionCorrelationEnabled()
     */

    @Override
    protected boolean isTransactionCorrelationOnMethodEnd(int transformationId) {
        return false;
    }

    /**
     * Here MessageHeaders is written
     *
     * @see AFastTransactionExitPointInterceptor#getHeaderCarrier
     */

    @Override
    protected Object getHeaderCarrier(Object invokedObject, Object[] arguments, Object returnValue) {
        // A null message is only logged here; it is still returned as the carrier.
        Object messageObj = getMessage(arguments);
        if (null == messageObj) {
            logger.debug("Cannot propagate transaction context as Message Object is null");
        }
        return messageObj;
    }

    /**
     * @see AFastTransactionExitPointInterceptor#produceCorrelationHeader
     */
    @Override
    protected String produceCorrelationHeader(ICurrentTransactionContext transactionContext) {
        String transactionHeader;
        if (null != transactionContext) {
            // The header describes the current exit call of the active transaction.
            transactionHeader = TransactionCorrelator.getCorrelationHeader(transactionContext, transactionContext.getCurrentExitCall());
            // The suffix goes only on the active-transaction header; for example a correlation
            // header "X" becomes "X*donotresolve=true". The null-context branch returns the
            // disabling header unchanged.
            transactionHeader = transactionHeader + "*donotresolve=true";
        } else {
            transactionHeader = TransactionCorrelator.getDisablingCorrelationHeader();
        }
        return transactionHeader;
    }

    /**
     * Here while building Message we add this transaction correlation to its header
     *
     * @see AFastTransactionExitPointInterceptor#setHeaderOnCarrier
     */
    @Override
    protected void setHeaderOnCarrier(Object carrier, String header, String correlationHeader) {

        // The header name is passed both as the key and wrapped in a one-element array for the
        // helper.
        SpringIntegrationHelper.setHeader(carrier, header, correlationHeader, new Object[]{header});
        if (logger.isDebugEnabled()) {
            logger.debug("Outgoing header " + header + " = " + correlationHeader);
        }
    }

    @Override
    protected boolean canWriteExtraHeaders() {
        return true;
    }

    @Override
    protected void addBackendCallDetailsForSnapshot(CurrentExitCall currentExitCall, Object invokedObject, String className, String methodName,
            Object[] paramValues, Throwable thrownException, Object returnValue, SnapshotExitCall exitCallDetail) {
        // The cast holds because createCurrentExitCall only ever creates SpringExitCall instances
        // for this interceptor.
        SpringExitCall springExitCall = (SpringExitCall) currentExitCall;
        // The exit name serves as both the detail string and the exit point name in the snapshot.
        exitCallDetail.setDetailString(springExitCall.getExitName());
        exitCallDetail.setExitPointName(springExitCall.getExitName());
    }

    /**
     * @see AFastTransactionExitPointInterceptor#getExitPointType()
     */
    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.CUSTOM;
    }

    // Open Telemetry
    @Override
    public boolean isOpenTelemetrySupportedForFramework() {
        return true;
    }

    @Override
    protected String provideCorrelationHeader() {
        // On the OpenTelemetry path, the context comes from the transaction monitor rather than a
        // parameter, and no "*donotresolve=true" suffix is added.
        ICurrentTransactionContext transactionContext = txMonitor.getCurrentTransaction();
        return TransactionCorrelator.getCorrelationHeader(transactionContext, transactionContext.getCurrentExitCall());
    }

    @Override
    protected OtelPropagator<Object> provideAppdynamicsPropagator(Object object, Object[] params, Object ret) {
        // The propagator wraps the same first argument that getHeaderCarrier uses, so both paths
        // write to one message.
        return new SpringIntegrationMessagePropagator(getMessage(params));
    }

    @Override
    protected List<OtelSpanAttribute> provideAppdynamicsSpanAttributes(Object object, Object[] params, CurrentExitCall exitCall) {
        List<OtelSpanAttribute> spanAttributeList = new ArrayList<OtelSpanAttribute>();
        // Other exit call types get an empty attribute list.
        if (exitCall instanceof SpringExitCall) {
            SpringExitCall springExitCall = (SpringExitCall) exitCall;
            spanAttributeList.add(otelSdk.createOtelSpanAttribute("messaging.destination", springExitCall.getExitName()));
            // The system value is the lower-cased literal, "springintegration".
            spanAttributeList.add(otelSdk.createOtelSpanAttribute("messaging.system", "SpringIntegration".toLowerCase()));
        }
        return spanAttributeList;
    }

    @Override
    protected String generateSpanNameFromExitCall(CurrentExitCall exitCall) {
        if (exitCall instanceof SpringExitCall) {
            SpringExitCall springExitCall = (SpringExitCall) exitCall;
            // For example, an exit name of "orders" gives the span name "orders send"; other exit
            // call types get an empty name.
            return springExitCall.getExitName() + " " + "send";
        }
        return "";
    }

    @Override
    protected boolean isFrameworkMQ() {
        return true;
    }

    /**
     * Gets the message, which is the first argument
     */
    private Object getMessage(Object[] arguments) {
        // The message is always the first argument, so callers must pass at least one argument.
        Object messageObj = arguments[0];
        return messageObj;
    }
}
