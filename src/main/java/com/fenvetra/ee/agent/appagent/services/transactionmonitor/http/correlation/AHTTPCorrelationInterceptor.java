/*
 * Shared base for HTTP client exit-call interceptors. It turns the host data each subclass
 * extracts into an exit call, and from that exit call into a span name, span attributes and
 * snapshot detail. It also writes correlation headers onto the outgoing request. Subclasses supply
 * the host lookup, the header carrier, the correlation header and the way a header is set;
 * createCurrentExitCall wraps the resolved HTTPHost in an HTTPCurrentExitCall that the span and
 * snapshot methods later read back. Host resolution and correlation are declared to run at method
 * begin, so headers are written before the request is sent.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation;

import com.appdynamics.opentelemetry.api.OtelSpanAttribute;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Common code to dispatch HTTP interception
 */
public abstract class AHTTPCorrelationInterceptor extends AFastTransactionExitPointInterceptor {

    /**
     * Private and static, so every subclass calling these shared methods logs under this one fixed
     * category.
     */
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.ws.http.AHTTPCorrelationInterceptor");
    /**
     * Read only when building snapshot detail, where it scrubs the display URL before it is
     * stored.
     */
    private final SensitiveDataScrubber sensitiveDataScrubber;

    public AHTTPCorrelationInterceptor(SensitiveDataScrubber sensitiveDataScrubber) {
        this.sensitiveDataScrubber = sensitiveDataScrubber;
    }

    /**
     * Hands the construction arguments to the superclass; the other constructor relies on the
     * superclass default instead.
     */
    public AHTTPCorrelationInterceptor(AFTEPConstructorArgs args, SensitiveDataScrubber sensitiveDataScrubber) {
        super(args);
        this.sensitiveDataScrubber = sensitiveDataScrubber;
    }

    @Override
    protected abstract HTTPHost getHostAndPortInfo(Object invokedObject, String className, String methodName, Object[] paramValues);

    @Override
    protected String generateSpanNameFromExitCall(CurrentExitCall currentExitCall) {
        // Only HTTP exit calls carry a host and port; any other type yields an empty name.
        // Example: host api.local and port 8443 give the name http:api.local_8443.
        if (currentExitCall instanceof HTTPCurrentExitCall) {
            HTTPCurrentExitCall httpHost = (HTTPCurrentExitCall) currentExitCall;
            return "http:" + httpHost.getHost() + "_" + httpHost.getPort();
        }
        logger.debug("CurrentExitCall type mismatch. Failed to generate span name.");
        return "";
    }

    @Override
    protected List<OtelSpanAttribute> provideAppdynamicsSpanAttributes(Object invokedObject, Object[] paramValues, CurrentExitCall currentExitCall) {
        // For an HTTP exit call the list gets four attributes: peer name, peer port, URL and HTTP
        // method. The method comes from getHttpMethod, which ApacheHTTP4ClientDecorator overrides.
        // For any other exit call type the list comes back empty, not null.
        List attributes = new ArrayList<>();
        if (currentExitCall instanceof HTTPCurrentExitCall) {
            HTTPCurrentExitCall httpHost = (HTTPCurrentExitCall) currentExitCall;
            attributes.add(otelSdk.createOtelSpanAttribute("net.peer.name", httpHost.getHost()));
            attributes.add(otelSdk.createOtelSpanAttribute("net.peer.port", httpHost.getPort()));
            attributes.add(otelSdk.createOtelSpanAttribute("http.url", httpHost.getUrl()));
            attributes.add(otelSdk.createOtelSpanAttribute("http.method", getHttpMethod(invokedObject, paramValues)));

        }
        return attributes;
    }

    @Override
    final protected void propagateTransactionContext(@Nullable Object invokedObject, String className,
                                                     String methodName, Object[] paramValues,
                                                     @Nullable Throwable thrownException, @Nullable Object returnValue, @Nullable ICurrentTransactionContext context, int transformationId) {
        // The carrier is whatever the subclass says holds the outgoing headers; without one
        // nothing is written at all, baggage included.
        Object carrier = getHeaderCarrier(invokedObject, paramValues, returnValue);
        if (carrier == null) {
            logger.debug("Context propagation is not possible as header carrier is null.");
            return;  //not able to get header carrier to propagate context
        }
        // propagate singularityheader
        String correlationHeader = produceCorrelationHeader(context);
        // A null header ends propagation before anything is written, so baggage is never sent
        // without the main correlation header.
        if (correlationHeader == null) {
            logger.debug("Context propagation not possible as correlation header is null.");
            return;
        }
        // The subclass decides how a header is actually attached to its carrier.
        setHeaderOnCarrier(carrier, "singularityheader", correlationHeader);
        // Baggage is the optional second step and is skipped only when configuration disables it.
        if (!isSingularityBaggageEnabled()) {
            return;
        }
        //propagate singularity correlation header in baggage
        String baggage = prepareSingularityBaggage(correlationHeader);
        if (baggage != null) {
            // Baggage goes through addHttpHeader, not through the subclass writer used for the
            // correlation header.
            addHttpHeader(carrier, "baggage", baggage);
        }
    }

    @Override
    final protected void propagateTraceContext(@Nullable Object invokedObject, Object[] paramValues,
                                         @Nullable Throwable thrownException, @Nullable Object returnValue, TraceContext traceContext) {
        // Overridden only to make it final; the behaviour is entirely the superclass's.
        super.propagateTraceContext(invokedObject, paramValues, thrownException, returnValue, traceContext);
    }

    @Override
    final protected boolean canWriteExtraHeaders() {
        // Always true for every HTTP interceptor, and final, so no subclass can turn it off.
        return true;
    }

    // check if singularity baggage is enabled
    private boolean isSingularityBaggageEnabled() {
        // A missing configuration counts as enabled, so baggage is sent unless the setting exists
        // and disables it.
        return (otelConfiguration == null || !otelConfiguration.isSingularityBaggageDisabled());
    }

    // url encode singularityheader and prepare baggage
    private String prepareSingularityBaggage(String correlation) {
        try {
            // URL encoding escapes characters that would break the key=value baggage form: a
            // header containing a=b;c becomes a%3Db%3Bc, and spaces become '+'.
            String encodedValue = URLEncoder.encode(correlation, "UTF-8");
            return "singularityheader=" + encodedValue;
        } catch (UnsupportedEncodingException ue) {
            // will never reach here
            return null;
        }
    }

    @Override
    protected void addBackendCallDetailsForSnapshot(CurrentExitCall currentExitCall, Object invokedObject, String className,
                                                    String methodName, Object[] paramValues, Throwable thrownException,
                                                    Object returnValue, SnapshotExitCall exitCallDetail) {
        // The cast relies on the exit call having been built by createCurrentExitCall, which
        // always produces an HTTPCurrentExitCall.
        HTTPHost hostAndPort = ((HTTPCurrentExitCall)currentExitCall).getHttpHost();


        // Guarded so the message string is only concatenated when debug logging is on.
        if (logger.isDebugEnabled()) {
            logger.debug("In " + this.getClass().getSimpleName() + " backend resolved to " + hostAndPort);
        }


        // The snapshot keeps only the scrubbed display URL as its detail string.
        exitCallDetail.setDetailString(sensitiveDataScrubber.scrubURL(hostAndPort.getDisplayURL()));
    }

    @Override
    protected CurrentExitCall createCurrentExitCall(IBTContext btContext, AFastTransactionExitPointInterceptor aFastTransactionExitPointInterceptor,
                                                    Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // When the subclass cannot resolve a host, null is returned and no exit call is created.
        HTTPHost hostPortInfo = getHostAndPortInfo(invokedObject, className, methodName, paramValues);
        if (hostPortInfo == null) {
            return null;
        }
        return new HTTPCurrentExitCall(this, hostPortInfo);
    }

    @Override
    protected IFastBackendResolver getBackendResolver(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, IRequestDataStore context, CurrentExitCall exitCall) {
        // Every HTTP interceptor shares one resolver instance, whatever the call's arguments.
        return HTTPBackendResolver.getInstance();
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.HTTP;
    }

    @Override
    protected boolean isHostResolverOnMethodBegin(CurrentExitCall currentExitCall) {
        return true;
    }

    @Override
    protected boolean isMetricsReporter() {
        return true;
    }

    /**
     * False here; the async, Java 9 and Apache 4 style subclasses override it where they report
     * response time and errors themselves.
     */
    @Override
    protected boolean isResponseTimeAndErrorReporter() {
        return false;
    }

    /**
     * Correlation runs at method begin, so the header is on the request before it is sent; the
     * method-end variant stays off.
     */
    @Override
    protected boolean isTransactionCorrelationOnMethodBegin(int transformationId) {
        return true;
    }

    @Override
    protected boolean isTransactionCorrelationOnMethodEnd(int transformationId) {
        return false;
    }
}
