/*
 * Intercepts Spring web service server entry points and feeds their incoming context into the
 * transaction monitor. Every hook treats the first invocation argument as the message context or
 * request. readCorrelationHeader and readTraceContextHeader act only when the business-transaction
 * context has no current transaction, and hand correlation or W3C trace-context headers to the
 * shared TransactionMonitor. provideOtelPropagator wraps that same argument in a propagator, and
 * provideSpanAttributes reads its protocol version through a reflective getter chain. A single
 * static SOAP payload generator is shared by all instances of this interceptor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.spring;

import com.appdynamics.opentelemetry.api.OtelPropagator;
import com.appdynamics.opentelemetry.api.OtelSpanAttribute;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CorrelationHeaders;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.AWebserviceEntryPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.ISOAPPayloadGenerator;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Interceptor to detect spring webservice server transactions.
 */
@Singleton
public class SpringWSInterceptorPost2dot0 extends AWebserviceEntryPointInterceptor
{

    /**
     * The Interceptor ID
     */
    private static final int ID = FastInterceptorClassRegistry.Id.SpringWSInterceptorPost2dot0.ordinal();

    /**
     * The Interceptor Name
     */
    private static final String NAME = "com.fenvetra.SpringWSInterceptorPost2dot0";

    /**
     * Getter chain used to obtain the iterator over the SOAP header elements:
     * getMe(), getEnvelope(), getHeader() and finally examineAllHeaderElements(),
     * which returns the Iterator used to traverse the headers.
     */
    protected static final String[] HEADER_LIST_ITERATOR_GETTER_CHAIN = new String[] { "getMe", "getEnvelope", "getHeader", "examineAllHeaderElements"};

    /**
     * Getter chain used to obtain the messaging protocol of the request as a String.
     */
    private static final String[] MESSAGING_PROTOCOL_GETTER_CHAIN =
        new String[] { "getRequest", "getVersion", "toString"};

    /**
     * The description of the interceptor.
     */
    private static final String DESCRIPTION = "entry.webservice.spring.WebService";

    /**
     * Instance of util for the pay load generation of the soap envelope.
     */
    private static final SpringWSPayLoadGeneratorPost2dot0 payLoadGenerator = new SpringWSPayLoadGeneratorPost2dot0();

    /**
     * Utility class to get the HTTPCorrelation
     */
    private final SpringWSCorrelationUtil springWSCorrelationUtil;

    /**
     * The instance of the transaction monitor
     */
    private final TransactionMonitor txMonitor;

    /**
     * The default constructor of the Interceptor.
     * @param args the constructor arguments
     * @param springWSCorrelationUtil the correlation helper
     */
    @Inject
    public SpringWSInterceptorPost2dot0(ATEPConstructorArgs args, SpringWSCorrelationUtil springWSCorrelationUtil)
    {
        super(args);
        // The transaction monitor is taken from the same constructor arguments that were passed to
        // the base class.
        this.txMonitor = args.getTransactionMonitor();
        this.springWSCorrelationUtil = springWSCorrelationUtil;
    }

    public int getInterceptorId()
    {
        // ID is the ordinal of this interceptor's constant in the fast interceptor registry enum,
        // so reordering that enum changes the returned value.
        return SpringWSInterceptorPost2dot0.ID;
    }

    @Override
    protected ISOAPPayloadGenerator getSOAPPayloadReflector()
    {
        return SpringWSInterceptorPost2dot0.payLoadGenerator;
    }

    @Override
    public String getName()
    {
        return SpringWSInterceptorPost2dot0.NAME;
    }

    public String getDescription()
    {
        return SpringWSInterceptorPost2dot0.DESCRIPTION;
    }

    /**
     * Read the correlation header from the incoming SpringWS envelope an setup the correlation if present.
     */
    @Override
    protected void readCorrelationHeader(IBTContext btContext, Object invokedObject, String className,
            String methodName, Object[] paramValues)
    {
        // With no arguments there is no message context to read, so correlation is skipped.
        if (paramValues == null || paramValues.length < 1) {
            return;
        }
        ICurrentTransactionContext context = btContext.getCurrentTransaction();

        // Correlation is applied only when no transaction is already current, so an inbound header
        // never replaces a transaction that is already running.
        if (context == null) {
            /*
             * Extract the SOAP headers and set them up for correlation if present.
             */
            Object messageContext = paramValues[0];
            CorrelationHeaders headers = this.springWSCorrelationUtil.getHttpCorrelation(messageContext);
            logger.debugParams("Header retrieved from SpringWS soap envelope : {}", new Object[]{headers});
            // Only the singularity header triggers the setup; other headers retrieved without it
            // are ignored.
            if (headers.getSingularityHeader() != null) {
                this.txMonitor.setUpCorrelationSelfCleanup(headers);
            }
        }
    }


    @Override
    protected void readTraceContextHeader(IBTContext btContext, Object invokedObject, String className, String methodName, Object[] paramValues)
    {
        if (paramValues == null || paramValues.length < 1) {
            return;
        }

        ICurrentTransactionContext context = btContext.getCurrentTransaction();

        // As with correlation headers, an existing transaction takes precedence over inbound trace
        // context.
        if (context != null) {
            return;
        }

        Object messageContext = paramValues[0];
        if (messageContext == null) {
            return;
        }

        String traceparent = springWSCorrelationUtil.readHeaderFromMessageContext(messageContext, "traceparent");
        // traceparent is required. tracestate is read only after traceparent is found and may
        // still be null when it is passed to setUpTraceContext.
        if (traceparent == null) {
            return;
        }
        String tracestate = springWSCorrelationUtil.readHeaderFromMessageContext(messageContext, "tracestate");

        this.txMonitor.setUpTraceContext(traceparent, tracestate);
    }

    @SuppressWarnings("unused")
    protected Object getHttpRequest(Object[] paramValues, Object invokedObject) {
        // Callers must pass a non-empty array, because this method has no length guard and an
        // empty array throws ArrayIndexOutOfBoundsException. invokedObject is ignored.
        return paramValues[0];
    }

    @Override
    public boolean isOpenTelemetrySupportedForFramework() {
        return true;
    }

    @Override
    protected OtelPropagator provideOtelPropagator(Object invokedObject, Object[] paramValues, IBTContext btContext) {
        Object httpServletRequest = getHttpRequest(paramValues, invokedObject);
        // A new propagator is built for each call around the first invocation argument.
        return new SpringWSMessageContextPropagator(httpServletRequest);
    }

    @Override
    protected List<OtelSpanAttribute> provideSpanAttributes(Object invokedObject, String methodName, Object[] paramValues, IBTContext btContext) {
        List<OtelSpanAttribute> attributes = new ArrayList<OtelSpanAttribute>();

        Object httpServletRequest = getHttpRequest(paramValues, invokedObject);
        try {
            // The chain calls getRequest(), then getVersion() on the result, then toString(), and
            // casts the final value to String. A failure at any step raises ReflectionException.
            String messageProtocol = (String) ReflectionUtility.invokeSimpleGetterRecursive(httpServletRequest, MESSAGING_PROTOCOL_GETTER_CHAIN);
            attributes.add(otelSdk.createOtelSpanAttribute("messaging.protocol", messageProtocol));
        } catch (ReflectionException e) {
            // Failures flagged as cached are not logged. Either way the attribute is omitted and
            // the method continues.
            if (!e.isCached()) {
                logger.debug("Not able to get relevant attributes : " + e);
            }
        }

        // The list is empty when the protocol could not be read reflectively.
        return attributes;
    }
}
