package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.spring;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CorrelationHeaders;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.AWebserviceEntryPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.ISOAPPayloadGenerator;

/**
 * Entry point of Spring WS (before 2.0) endpoints: <code>invokeInternal(MessageContext)</code> of
 * <code>AbstractMarshallingPayloadEndpoint</code> and its subclasses. It is bound by class, so it has no
 * injected arguments. The message context is read as the 2.0+ interceptor reads it: the same payload
 * generator and the correlation and trace context headers from the SOAP header, set up only when no
 * transaction runs on the thread yet.
 */
public class SpringWSInterceptor extends AWebserviceEntryPointInterceptor {

    private static final int ID = FastInterceptorClassRegistry.Id.SpringWSInterceptor.ordinal();
    private static final String NAME = "com.fenvetra.SpringWSInterceptor";
    private static final String DESCRIPTION = "entry.webservice.spring.WebService";

    /**
     * One generator serves every instance.
     */
    private static final SpringWSPayLoadGeneratorPost2dot0 payLoadGenerator = new SpringWSPayLoadGeneratorPost2dot0();
    private final SpringWSCorrelationUtil springWSCorrelationUtil = new SpringWSCorrelationUtil();

    public SpringWSInterceptor() {
        super();
    }

    public int getInterceptorId() {
        return ID;
    }

    @Override
    protected ISOAPPayloadGenerator getSOAPPayloadReflector() {
        return payLoadGenerator;
    }

    @Override
    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESCRIPTION;
    }

    @Override
    protected void readCorrelationHeader(IBTContext btContext, Object invokedObject, String className,
                                         String methodName, Object[] paramValues) {
        if (paramValues == null || paramValues.length < 1 || paramValues[0] == null) {
            return;
        }
        ICurrentTransactionContext context = btContext.getCurrentTransaction();
        // Headers are used only when they would start the transaction; a transaction already
        // running on the thread keeps its own correlation.
        if (context != null) {
            return;
        }
        CorrelationHeaders headers = springWSCorrelationUtil.getHttpCorrelation(paramValues[0]);
        // Correlation is set up only when the singularity header is present.
        if (headers != null && headers.getSingularityHeader() != null) {
            getTransactionMonitor().setUpCorrelationSelfCleanup(headers);
        }
    }

    @Override
    protected void readTraceContextHeader(IBTContext btContext, Object invokedObject, String className, String methodName,
                                          Object[] paramValues) {
        if (paramValues == null || paramValues.length < 1 || paramValues[0] == null) {
            return;
        }
        // As with correlation, a running transaction keeps its trace context.
        if (btContext.getCurrentTransaction() != null) {
            return;
        }
        String traceparent = springWSCorrelationUtil.readHeaderFromMessageContext(paramValues[0], "traceparent");
        if (traceparent == null) {
            return;
        }
        // A missing tracestate is passed on as null.
        String tracestate = springWSCorrelationUtil.readHeaderFromMessageContext(paramValues[0], "tracestate");
        getTransactionMonitor().setUpTraceContext(traceparent, tracestate);
    }
}
