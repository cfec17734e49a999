/*
 * Turns a WebMethods HTTP dispatch call into a business-transaction entry point on top of
 * ServletInterceptor, as long as the configuration enables it. On entry, it reads the header map
 * from the dispatcher's state, sets up trace context from traceparent/tracestate when propagation
 * is on, and sets up cross-tier correlation when a singularity header is present. It then merges
 * whether it owns that correlation into the state returned by the superclass. It builds the
 * request payload, the snapshot URI and the OpenTelemetry span attributes from reflective getter
 * chains on the invoked object. A static flag shared by all instances turns off header reading for
 * good after the first reflection failure.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.wm;

import com.appdynamics.opentelemetry.api.OtelSpanAttribute;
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
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.transactionmonitor.InterceptorStateUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Interceptor to capture transactions cross dynamic dispatcher for WebMethods
 */
@Singleton
public class WebMethodsHTTPDispatchInterceptor extends ServletInterceptor {

    /**
     * The logger is held per instance, unlike the static loggers in the other classes here.
     */
    private final IADLogger logger =  ADLoggerFactory.getLogger("com.fenvetra.tm.webmethods.WebMethodsHTTPDispatchInterceptor");

    /** Default Http Getter chains */
    private static final String HTTP_REQUEST_GETTER_CHAIN = "gState.getRequest()";
    private static final String HTTP_RESPONSE_GETTER_CHAIN = "gState.getResponse()";
    private static final String HTTP_REQUEST_URL_GETTER_CHAIN = "gState.gReqUrl";
    private static final String HTTP_REQUEST_URI_GETTER_CHAIN = "gState.getHttpRequestUrl()";
    /**
     * The id is the ordinal of the registry enum constant, so its value depends on the declaration
     * order in that enum.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.WmMethodHTTPDispatchInterceptor.ordinal();

    private final ITransactionMonitor txMonitor;

    private final TraceContextConfiguration traceContextConfiguration;
    private final WebMethodsHttpRequestReflector requestReflector;
    private final WebMethodsHttpResponseReflector responseReflector;
    private final WebMethodsUtils reflectorUtils;
    private final WebMethodsConfiguration webMethodsConfiguration;

    /**
     * This flag is static and is only ever set to true. After one reflection failure, header
     * reading is skipped for every later call on every instance.
     */
    private static boolean toSkipHeader = false;

    @Inject
    public WebMethodsHTTPDispatchInterceptor(ATEPConstructorArgs args, IConfigManager configManager,
                                             TraceContextConfiguration traceContextConfiguration,
                                             WebMethodsHttpRequestReflector requestReflector,
                                             WebMethodsHttpResponseReflector responseReflector,
                                             WebMethodsUtils reflectorUtils, WebMethodsConfiguration webMethodsConfiguration) {
        super(args, configManager);
        this.txMonitor = args.getTransactionMonitor();
        this.traceContextConfiguration = traceContextConfiguration;
        this.requestReflector = requestReflector;
        this.responseReflector = responseReflector;
        this.reflectorUtils = reflectorUtils;
        this.webMethodsConfiguration = webMethodsConfiguration;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // When the feature is disabled, begin returns null and end returns early, so neither one
        // does any work.
        if (!webMethodsConfiguration.isEnableWebMethodsHTTPDispatchEntryPoint()) {
            return null;
        }
        // This becomes true only when setUpCorrelation reports it. It is merged into the returned
        // state so the end of the call can see it.
        boolean ownsCrc = false;
        if (!toSkipHeader) {
            try {
                Object httpState = reflectorUtils.getStateFromDispatch(invokedObject);
                Map<String, String> map = WebMethodsUtils.getMapFromServlet(httpState, logger);
                // The lambda ignores its request argument and looks headers up by exact key in the
                // map read above. A null map makes every lookup return null.
                IBasicRequestReflector reflector = (request, headerName) -> {
                    return map == null ? null : map.get(headerName);
                };
                if (map != null) {
                    // Trace context is set up only when propagation is enabled and a traceparent
                    // header exists. tracestate may be absent and is then passed as null.
                    if(traceContextConfiguration.isPropagationEnabled()) {
                        String traceparentHeader = map.get("traceparent");
                        if (traceparentHeader != null) {
                            String tracestateHeader = map.get("tracestate");
                            this.txMonitor.setUpTraceContext(traceparentHeader, tracestateHeader);
                        }
                    }
                    // paramValues[0] is evaluated here, so at least one argument is required,
                    // although the lambda never uses it.
                    CorrelationHeaders headers = reflector.getHttpCorrelation(paramValues[0]);
                    // Correlation is set up only when a singularity header is present. Otherwise
                    // ownsCrc stays false.
                    if (headers.getSingularityHeader() != null) {
                        ownsCrc = this.txMonitor.setUpCorrelation(headers);
                    }
                    logger.debugParams("Picked up correlation headers {}", headers);
                }
            } catch (ReflectionException e) {
                if (! e.isCached()){
                    logger.error("Reflection Error trying to retrieve WebMethods HTTP Header", e);
                }
                // The flag is set after any reflection failure, whether logged or cached, so later
                // calls go straight to the superclass.
                toSkipHeader = true;
            }
        }
        return InterceptorStateUtils.mergeStatus(super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId), ownsCrc);
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId){
        if (!webMethodsConfiguration.isEnableWebMethodsHTTPDispatchEntryPoint()) {
            return;
        }
        // When the feature is enabled, all end-of-call handling is left to ServletInterceptor.
        super.onMethodEndTracked(state, invokedObject, className, methodName, paramValues, thrownException, returnValue, transformationId);
    }

    @Override
    protected IMatchPointPayload initPayLoad(IBTContext btContext, Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // Without a dispatcher object there is no state to read, so no payload is built.
        if (invokedObject == null) {
            return null;
        }
        try {
            Object httpState = reflectorUtils.getStateFromDispatch(invokedObject);
            // The payload instance comes from the BT context rather than being created here, and
            // is then filled from the dispatcher state.
            WebMethodsHTTPPayload payload = (WebMethodsHTTPPayload) btContext
                    .getCachedPayloadInstance(WebMethodsHTTPPayload.class);
            // The request object comes from the gState.getRequest() chain, and paramValues are not
            // consulted. This overload of initPayload uses the state it is given only to read the
            // URI.
            payload.initPayload(httpState, invokedObject, className, requestReflector, responseReflector, getHttpRequest(paramValues, invokedObject));
            return payload;
        } catch (ReflectionException e) {
            if (! e.isCached()){
                logger.error("Reflection Error trying to retrieve WebMethods HTTP payload from wmHttpDispatch", e);
            }
            return null;
        }
    }

    @Override
    protected Object getHttpRequest(Object[] paramValues, Object invokedObject) {
        // The request is resolved from the invoked object alone, and paramValues are not used.
        return ReflectionUtility.getSimpleGetterChainWithoutExceptionAndLogsRecursive(invokedObject, HTTP_REQUEST_GETTER_CHAIN);
    }

    @Override
    protected Object getHttpResponse(Object invokedObject, Object[] paramValues) {
        // The response is likewise resolved from the invoked object, through gState.getResponse().
        return ReflectionUtility.getSimpleGetterChainWithoutLogsRecursive(invokedObject, HTTP_RESPONSE_GETTER_CHAIN);
    }

    @Override
    protected void addDisplayNameForSnapshot(IBTContext btContext, String name, IMatchPointPayload payload) {
        // The cast assumes the payload was built by initPayLoad above. Both values passed below
        // come from the same payload field, because getUrl and getUri return the same URI.
        WebMethodsHTTPPayload servletRequest = (WebMethodsHTTPPayload) payload;
        // A current transaction with a snapshot is expected to exist at this point.
        Snapshot snapshot = txMonitor.getCurrentTransaction().getSnapshot();
        snapshot.scrubAndAddUriProperty(servletRequest.getUrl(), servletRequest.getUri());
    }

    /** Default opentelemetry span attributes for wmHttpDispatch
     * */
    @Override
    protected List<OtelSpanAttribute> provideSpanAttributes(Object invokedObject, String className,
                                                            Object[] objects, IBTContext iBTContext) {
        // servlet.path is taken from the gState.gReqUrl chain, and uri.context from
        // gState.getHttpRequestUrl().
        String url = (String)ReflectionUtility.getSimpleGetterChainWithoutLogsRecursive(invokedObject, HTTP_REQUEST_URL_GETTER_CHAIN);
        // url and uri may be null when a chain does not resolve.
        String uri = (String)ReflectionUtility.getSimpleGetterChainWithoutLogsRecursive(invokedObject, HTTP_REQUEST_URI_GETTER_CHAIN);
        List<OtelSpanAttribute> otelAttributes = new ArrayList<>();
        // Both attributes are always added, even when their values are null.
        otelAttributes.add(otelSdk.createOtelSpanAttribute("servlet.path", url));
        otelAttributes.add(otelSdk.createOtelSpanAttribute("uri.context", uri));
        return otelAttributes;
    }

    @Override
    public int getInterceptorId() {
        return ID;
    }

    @Override
    public String getName() {
        return  "com.fenvetra.WebMethodsHTTPDispatchInterceptor";
    }

    @Override
    public String getDescription() {
        return "entry.WebMethods HTTP Dispatch";
    }

    @Override
    public String getLoggerName() {
        return "com.fenvetra.tm.WebMethodsHTTPDispatchInterceptor";
    }
}
