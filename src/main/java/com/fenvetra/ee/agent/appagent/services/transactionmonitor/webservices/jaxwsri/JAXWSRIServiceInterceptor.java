/*
 * Intercepts JAX-WS RI service entry calls and reads correlation and trace context headers from
 * the message context passed as the first argument. Headers are handed to the transaction monitor
 * only when no business transaction is already current on the thread. Header lookups go through
 * the injected correlation util. SOAP payload reflection uses a payload generator owned by this
 * singleton.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxwsri;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CorrelationHeaders;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IBasicRequestReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.AWebserviceEntryPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.ISOAPPayloadGenerator;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class JAXWSRIServiceInterceptor extends AWebserviceEntryPointInterceptor implements IBasicRequestReflector {
    /**
     * Ordinal of this interceptor's registry enum constant, so the value changes if the enum
     * constants are reordered.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.JAXWSRIServiceInterceptor.ordinal();
    private static final String NAME = "com.fenvetra.JAXWSRIServiceInterceptor";
    private static final String DESCRIPTION = "entry.webservice.jax.ws.ri.Service";

    /**
     * One instance per interceptor, returned on every getSOAPPayloadReflector call, so all
     * requests handled by this singleton share it.
     */
    private final JAXWSRIPayloadGenerator payloadGenerator = new JAXWSRIPayloadGenerator();
    private final JAXWSRICorrelationUtil jaxWSRICorrelationUtil;
    /**
     * Taken from the constructor args rather than injected on its own, so it is the same monitor
     * the superclass receives.
     */
    private final TransactionMonitor txMonitor;

    @Inject
    public JAXWSRIServiceInterceptor(ATEPConstructorArgs args, JAXWSRICorrelationUtil jaxwsriCorrelationUtil) {
        super(args);
        jaxWSRICorrelationUtil = jaxwsriCorrelationUtil;
        this.txMonitor = args.getTransactionMonitor();
    }

    @Override
    public String getHeader(Object messageContext, String headerName) {
        // IBasicRequestReflector lookup: reads one named header out of a message context through
        // the correlation util.
        return jaxWSRICorrelationUtil.readHeaderValueFromMessageContext(messageContext, headerName);
    }

    @Override
    protected void readCorrelationHeader(IBTContext btContext, Object invokedObject, String className, String methodName, Object[] paramValues) {
        if (paramValues == null) {
            return;
        }

        ICurrentTransactionContext context = btContext.getCurrentTransaction();
        // Correlation is set up only when no transaction is current; with one running, the
        // incoming headers are ignored and the existing transaction is left as is.
        if (context == null) {
            if (paramValues.length < 1) {
                return;
            }

            // The first argument is treated as the message context; an empty array returns before
            // reaching this point.
            Object messageContext = paramValues[0];
            CorrelationHeaders headers = getHttpCorrelation(messageContext);
            logger.debugParams("Headers retrieved from JAXSWSRI soap envelope : {}", headers);

            // Self-cleaning correlation is set up only when a singularity header was found; other
            // correlation headers alone set up nothing.
            if (headers.getSingularityHeader() != null) {
                txMonitor.setUpCorrelationSelfCleanup(headers);
            }
        }
    }

    @Override
    protected void readTraceContextHeader(IBTContext btContext, Object invokedObject, String className, String methodName, Object[] paramValues) {
        if (paramValues == null || paramValues.length < 1) {
            return;
        }

        ICurrentTransactionContext context = btContext.getCurrentTransaction();
        // Same rule as readCorrelationHeader: a current transaction means headers from this
        // message are not applied.
        if (context != null) {
            // Leave if there is already a BT running
            return;
        }

        Object messageContext = paramValues[0];
        if (messageContext == null) {
            // no messageContext = nothing to get the headers out of -> leave
            return;
        }

        String traceparentHeader = jaxWSRICorrelationUtil.readHeaderValueFromMessageContext(messageContext, "traceparent");
        // traceparent is required, while tracestate is optional and is passed on as null when
        // absent.
        if (traceparentHeader == null) {
            return;
        }
        String tracestateHeader = jaxWSRICorrelationUtil.readHeaderValueFromMessageContext(messageContext, "tracestate");

        txMonitor.setUpTraceContext(traceparentHeader, tracestateHeader);
    }

    public int getInterceptorId() {
        return ID;
    }

    @Override
    protected ISOAPPayloadGenerator getSOAPPayloadReflector() {
        return payloadGenerator;
    }

    @Override
    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESCRIPTION;
    }

    @Override
    public String getLoggerName() {
        return "com.fenvetra.tm.ws.JAXWSRIServiceInterceptor";
    }
}
