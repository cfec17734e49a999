/*
 * Handles entry into a WebMethods HTTP request as a servlet-style interceptor. Before the parent's
 * begin logic runs, it reads the request headers as a map from the first call argument. It sets up
 * trace context from traceparent and tracestate when propagation is enabled, and sets up
 * correlation when a singularity header is present. The payload, request, response and snapshot
 * name all come from that same first argument through the injected reflectors and WebMethodsUtils.
 * A static flag shared by every instance turns header reading off after the first reflection
 * failure, so later calls go straight to the parent.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.wm;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CorrelationHeaders;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IBasicRequestReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContextConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.transactionmonitor.InterceptorStateUtils;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class WebMethodsHTTPServerInterceptor extends ServletInterceptor {

    private static final int ID = FastInterceptorClassRegistry.Id.WebMethodsHTTPServerInterceptor.ordinal();
    /**
     * Set once header reading throws a ReflectionException, and never cleared. While true,
     * onMethodBeginTracked skips trace and correlation setup and isCorrelationHeaderFound returns
     * false. Because the flag is static, one failure affects every instance.
     */
    private static boolean toSkipHeader = false;
    private final ITransactionMonitor txMonitor;
    private final TraceContextConfiguration traceContextConfiguration;
    private final WebMethodsHttpRequestReflector requestReflector;
    private final WebMethodsHttpResponseReflector responseReflector;
    private final WebMethodsUtils reflectorUtils;

    @Inject
    public WebMethodsHTTPServerInterceptor(
            ATEPConstructorArgs args,
            IConfigManager configManager,
            TraceContextConfiguration traceContextConfiguration,
            WebMethodsHttpRequestReflector requestReflector,
            WebMethodsHttpResponseReflector responseReflector,
            WebMethodsUtils reflectorUtils) {
        super(args, configManager);
        this.txMonitor = args.getTransactionMonitor();
        this.traceContextConfiguration = traceContextConfiguration;
        this.requestReflector = requestReflector;
        this.responseReflector = responseReflector;
        this.reflectorUtils = reflectorUtils;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // Stays false unless setUpCorrelation runs here and returns true; the value is merged into
        // the state this method returns.
        boolean ownsCrc = false;
        if (!toSkipHeader) {
            try {
                // Headers come from the first argument. A null map skips all trace and correlation
                // work, but the parent's begin still runs.
                Map<String, String> map = WebMethodsUtils.getMapFromServlet(paramValues[0], logger);
                // Adapts the map to the reflector interface so correlation parsing can run on it.
                // The request argument is ignored, and every lookup reads the map.
                IBasicRequestReflector reflector = (IBasicRequestReflector) (request, headerName) -> map == null ? null : map.get(headerName);
                if (map != null) {
                    if (traceContextConfiguration.isPropagationEnabled()) {
                        String traceparentHeader = map.get("traceparent");
                        // Trace context is set up only when traceparent exists; tracestate may be
                        // null and is passed on as it is.
                        if (traceparentHeader != null) {
                            String tracestateHeader = map.get("tracestate");
                            txMonitor.setUpTraceContext(traceparentHeader, tracestateHeader);
                        }
                    }
                    CorrelationHeaders headers = reflector.getHttpCorrelation(paramValues[0]);
                    // Correlation is set up only when the singularity header was found; otherwise
                    // ownsCrc stays false.
                    if (headers.getSingularityHeader() != null) {
                        ownsCrc = txMonitor.setUpCorrelation(headers);
                    }
                    logger.debugParams("Picked up correlation headers {}", headers);
                }
            } catch (ReflectionException e) {
                // Cached exceptions are not logged again, so each distinct failure is reported as
                // an error at most once.
                if (!e.isCached()) {
                    logger.error("Reflection Error trying to retrieve WebMethods HTTP Header", e);
                }
                toSkipHeader = true;
            }
        }
        // The parent's begin state is combined with ownsCrc, so the result also carries whether
        // this call set up correlation.
        return InterceptorStateUtils.mergeStatus(super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId), ownsCrc);
    }

    @Override
    protected IMatchPointPayload initPayLoad(IBTContext btContext, Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // Without a target object no payload is built, and the caller gets null.
        if (invokedObject == null) {
            return null;
        }
        // The payload object comes from a per-context cache, and initPayload fills it with this
        // call's arguments, reflectors and request.
        final WebMethodsHTTPPayload payload = (WebMethodsHTTPPayload) btContext.getCachedPayloadInstance(WebMethodsHTTPPayload.class);
        payload.initPayload(paramValues, invokedObject, className, requestReflector, responseReflector, getHttpRequest(paramValues, invokedObject));
        return payload;
    }

    @Override
    protected Object getHttpRequest(Object[] paramValues, Object invokedObject)
    {
        // Ignores invokedObject; the request is derived from the argument array only.
        return reflectorUtils.getHttpRequest(logger, paramValues);
    }

    @Override
    protected Object getHttpResponse(Object invokedObject, Object[] paramValues) {
        try {
            // The response is read through a getResponse getter on the first argument. Any
            // reflection failure yields null, and an uncached failure is logged at debug level.
            return ReflectionUtility.invokeSimpleGetter(paramValues[0], "getResponse");
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.debug("Could not fetch http response from http state", e);
            }
            return null;
        }
    }

    @Override
    protected void addDisplayNameForSnapshot(IBTContext btContext, String className, IMatchPointPayload payload) {
        // Assumes the payload came from initPayLoad and so is a WebMethodsHTTPPayload. Its URL and
        // URI are scrubbed and added to the current transaction's snapshot.
        WebMethodsHTTPPayload servletRequest = (WebMethodsHTTPPayload) payload;
        Snapshot snapshot = txMonitor.getCurrentTransaction().getSnapshot();
        snapshot.scrubAndAddUriProperty(servletRequest.getUrl(), servletRequest.getUri());
    }

    /**
     * Looks up the lowercase singularityheader key in the header map. Returns false when header
     * reading is disabled, the map is null, the key is missing or the value is empty. A reflection
     * failure here also sets the shared skip flag.
     */
    @Override
    protected boolean isCorrelationHeaderFound(Object invokedObject, String className, String methodName, Object[] paramValues) {
        String headerValue = null;
        if (!toSkipHeader) {
            try {
                Map<String, String> map = WebMethodsUtils.getMapFromServlet(paramValues[0], logger);
                if (map != null) {
                    headerValue = map.get("singularityheader");
                    logger.debugParams("Found correlation header {}", headerValue);
                } else {
                    logger.debugParams("Correlation header is null {}", paramValues[0]);
                }
            } catch (ReflectionException e) {
                if (!e.isCached()) {
                    logger.error("Reflection Error trying to retrieve WebMethods HTTP Header", e);
                }
                toSkipHeader = true;
            }
        }
        return StringOperations.isNotEmpty(headerValue);
    }

    public int getInterceptorId() {
        return ID;
    }

    public String getName() {
        return "com.fenvetra.WebMethodsHTTPServerInterceptor";
    }

    public String getDescription() {
        return "entry.WebMethods HTTP";
    }

    public String getLoggerName() {
        return "com.fenvetra.tm.WebMethodsHTTPServerInterceptor";
    }

}
