package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATransactionEntryPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.controller.api.constants.CallType;

/**
 * Entry point of an incoming web service call (SOAP and alike). The payload is a
 * {@link SOAPPayload} reading the call through the reflector that the subclass's payload
 * generator gives; before the transaction is identified, the correlation and trace context
 * headers are read from the message when correlation is enabled.
 */
public abstract class AWebserviceEntryPointInterceptor extends ATransactionEntryPointInterceptor {

    public static final String WEB_SERVICE_DESC = "Web Service - ";

    private final TransactionMonitor transactionMonitor;

    /**
     * For interceptors created by class (bound without the injector): the transaction monitor is the
     * service's.
     */
    protected AWebserviceEntryPointInterceptor() {
        // An interceptor bound by class gets no constructor args, so the monitor comes from the
        // service statically.
        super();
        this.transactionMonitor = TransactionMonitoringService.getTransactionMonitor();
    }

    public AWebserviceEntryPointInterceptor(ATEPConstructorArgs args) {
        super(args);
        this.transactionMonitor = args.getTransactionMonitor();
    }

    /**
     * The generator of reflectors for this framework's messages.
     */
    protected abstract ISOAPPayloadGenerator getSOAPPayloadReflector();

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // Headers are read before super so that the BT context holds the incoming correlation when
        // the transaction is identified. This step is skipped when correlation is off, when there
        // are no arguments, or when there is no BT context.
        if (isCorrelationEnabled() && paramValues != null) {
            IBTContext btContext = transactionMonitor.getBTContext();
            if (btContext != null) {
                // One try covers both reads, so if the correlation read throws, the trace context
                // is not read. Either way the failure is only logged at debug and the call is
                // still tracked.
                try {
                    readCorrelationHeader(btContext, invokedObject, className, methodName, paramValues);
                    readTraceContextHeader(btContext, invokedObject, className, methodName, paramValues);
                } catch (RuntimeException e) {
                    logger.debug("Error reading correlation headers of web service call", e);
                }
            }
        }
        return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
    }

    /**
     * Correlation headers are read when transaction correlation is on.
     */
    protected boolean isCorrelationEnabled() {
        return transactionMonitor.isTransactionCorrelationEnabled();
    }

    /**
     * Reads the correlation header from the message; frameworks that carry one override it.
     */
    protected void readCorrelationHeader(IBTContext btContext, Object invokedObject, String className, String methodName, Object[] paramValues) {
    }

    /**
     * Reads the W3C trace context from the message; frameworks that carry one override it.
     */
    protected void readTraceContextHeader(IBTContext btContext, Object invokedObject, String className, String methodName, Object[] paramValues) {
    }

    @Override
    protected IMatchPointPayload initPayLoad(IBTContext btContext, Object invokedObject, String className, String methodName,
                                             Object[] paramValues, int transformationId) {
        // A null reflector means the framework could not read this call, and no payload is built
        // for it.
        IEndPointReflector reflector = getSOAPPayloadReflector().getReflector(invokedObject, className, methodName, paramValues);
        if (reflector == null) {
            return null;
        }
        // The payload instance is cached per BT context and reused, so reset clears the previous
        // call's values before init fills it.
        SOAPPayload payload = (SOAPPayload) btContext.getCachedPayloadInstance(SOAPPayload.class);
        payload.reset();
        return payload.init(reflector);
    }

    @Override
    protected void addDisplayNameForSnapshot(IBTContext btContext, String className, IMatchPointPayload payload) {
        // The cast holds because initPayLoad only ever builds SOAPPayloads.
        SOAPPayload soapPayload = (SOAPPayload) payload;
        transactionMonitor.getSnapshotService().addClassMapping(className, CallType.WEB_SERVICE,
                WEB_SERVICE_DESC + soapPayload.getWebServiceName());
    }

    @Override
    public String getEntryPointType() {
        return "WEB_SERVICE";
    }

    protected TransactionMonitor getTransactionMonitor() {
        return transactionMonitor;
    }
}
