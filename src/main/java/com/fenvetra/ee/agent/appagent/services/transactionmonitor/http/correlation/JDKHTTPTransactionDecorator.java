package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation;

import com.appdynamics.opentelemetry.api.OtelPropagator;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.kernel.config.opentelemetry.propagator.JDKHttpRequestPropagator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import java.net.HttpURLConnection;
import java.net.URL;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class JDKHTTPTransactionDecorator extends AHTTPCorrelationInterceptor {

    /**
     * Ordinal of this class's registry enum entry; it changes if that enum is reordered.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.JDKHTTPTransactionDecorator.ordinal();
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.ws.http.JDKHTTPTransactionDecorator");
    private static final String NAME = "com.fenvetra.JDKHTTPTransactionDecorator";
    private static final String DESCRIPTION = "exit.http.JDKHttpCorrelation";
    /**
     * Name of the field, on the JDK internal connection class, that holds outgoing request
     * headers; if it is missing or not accessible, getHeaderCarrier logs and returns null.
     */
    private static final String MESSAGE_HEADER_FIELD = "requests";
    private static final String ADD_HEADER_METHOD = "setIfNotSet";
    /**
     * Exact parameter types used to look up the two-argument setIfNotSet method on the header
     * store.
     */
    private static final Class[] CLASS_ARRAY_PARAM = { String.class, String.class };
    
    @Inject
    public JDKHTTPTransactionDecorator(SensitiveDataScrubber sensitiveDataScrubber) {
        super(sensitiveDataScrubber);
    }

    @Override
    protected Object getHeaderCarrier(Object invokedObject, Object[] paramValues, Object returnValue) {
        Object headersObj = null;
        try {
            // The field is looked up on the internal JDK class instead of on invokedObject's
            // runtime class, because that class is where it is declared. Class.forName throws when
            // that class is absent, and the catch turns that into a logged null carrier.
            headersObj = ReflectionUtility.getFieldFromSpecifiedClass(Class.forName("sun.net.www.protocol.http.HttpURLConnection"), invokedObject, MESSAGE_HEADER_FIELD);
        } catch (Exception e) {
            logger.info("Failed to get headers from HttpUrlConnection object", e);
        }
        return headersObj;
    }

    @Override
    protected String produceCorrelationHeader(@Nullable ICurrentTransactionContext context) {
        String transactionHeader;
        // With no current transaction the disabling header is produced instead, so a header value
        // is returned in both cases.
        if (context != null) {
            transactionHeader = TransactionCorrelator.getCorrelationHeader(context, context.getCurrentExitCall());
        } else {
            transactionHeader = TransactionCorrelator.getDisablingCorrelationHeader();
        }                
        return transactionHeader;
    }

    @Override
    protected void setHeaderOnCarrier(Object carrier, String headerName, String headerValue) {
        try {                
            // The name and value are passed as the two String arguments; the Throwable catch keeps
            // any failure here, even linkage errors, from escaping into the application's HTTP
            // call.
            ReflectionUtility.invokeMethod(carrier, ADD_HEADER_METHOD, CLASS_ARRAY_PARAM, new Object[] { headerName, headerValue });
            // Only the header value is logged, not its name.
            logger.debugParams("JDK HTTP correlator - Added HTTP Header for transaction name [{}]", new Object[] { headerValue });
        } catch (Throwable e) {
            logger.warn("Error adding servlet header", e);
        }
    }

    @Override
    protected OtelPropagator provideAppdynamicsPropagator(Object invokedObject, Object[] paramValues, Object returnValue) {
        // A new propagator wrapping this connection is built on every call.
        return new JDKHttpRequestPropagator(invokedObject);        
    }

    @Override
    protected String provideCorrelationHeader() {
        // Expects a current transaction: the context is dereferenced directly, with no null branch
        // as in produceCorrelationHeader.
        ICurrentTransactionContext context = txMonitor.getCurrentTransaction();
        return TransactionCorrelator.getCorrelationHeader(context, context.getCurrentExitCall());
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
    protected HTTPHost getHostAndPortInfo(Object invokedObject, String className, String methodName, Object[] paramValues) {
        // Same cast and URL-based host extraction as in the response-time interceptor; a
        // non-HttpURLConnection throws ClassCastException.
        HttpURLConnection urlConnection = (HttpURLConnection)invokedObject;
        URL url = urlConnection.getURL();
        return HttpHostUtil.httpHostConstructor(url);
    }

    @Override
    protected boolean isHostResolverOnMethodBegin(CurrentExitCall currentExitCall) {
        return true;
    }

    @Override
    protected boolean isMetricsReporter() {
        // This class only decorates requests; the metric and response-time/error flags are both
        // false.
        return false;
    }

    @Override
    protected boolean isResponseTimeAndErrorReporter() {
        return false;
    }
}
