/*
 * Tracks an outgoing SOAP-over-HTTP call as an async exit point and both reports and propagates
 * it. The host and URL come from the invoked object's transport options. Correlation headers are
 * written through reflection into the sender's header map. Each correlation header path first
 * resolves a registered async-exit ADD id, or queues the registration info for it, and then builds
 * the caller chain with that id. The same header map also backs an OpenTelemetry propagator, and
 * span attributes come from the current HTTP exit call. The transportOptions, sender and header
 * fields are all read by name through reflection.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.osb;

import com.appdynamics.opentelemetry.api.OtelPropagator;
import com.appdynamics.opentelemetry.api.OtelSpanAttribute;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ADDRegistrationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TxCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.AHTTPCorrelationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPCurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPHost;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HttpHostUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitPointUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLink;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentRequestContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.agent.util.log4j.ADLevel;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Interceptor for tracking the asynchronous HTTP exit point of OSB SOAP calls
 */
@Singleton
public class OSBSoapExitPointInterceptor extends AHTTPCorrelationInterceptor
{
    private static final String NAME = "com.fenvetra.OSBSoapExitPointInterceptor";
    private static final String DESCRIPTION = "exit.esb.osb.OSBSoapExitPointInterceptor";
    private static final int ID = FastInterceptorClassRegistry.Id.OSBSoapExitPointInterceptor.ordinal();
    private final static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.OSB.OSBSoapExitPointInterceptor");
    /**
     * Dotted path walked from the invoked object: field _sender, then getMetaData(), then
     * getHeaders(), then the _headers field of that result.
     */
    private static final String GET_HEADERS_GETTER_CHAIN = "_sender.getMetaData().getHeaders()._headers";

    private final TxCorrelator txCorrelator;
    /**
     * Applied in order to the transport options: getURI() first, then toURL() on its result.
     */
    private static final String[] GETTER = new String[]{"getURI", "toURL"};
    /**
     * Field name read from the invoked object to find the HTTP verb.
     */
    private static final String GET_REQUEST_METHOD = "_requestMethod";
    private final AsyncExitADDRegistrar asyncExitADDRegistrar;
    /**
     * Registration info fetched once at construction and reused for every ADD id lookup below.
     */
    private final ADDRegistrationInfo osbHTTPADDRegInfo;

    @Inject
    public OSBSoapExitPointInterceptor(AsyncExitADDRegInfoRegistry asyncExitADDRegInfoRegistry,
                                       AsyncExitADDRegistrar asyncExitADDRegistrar, TxCorrelator txCorrelator,
                                       SensitiveDataScrubber sensitiveDataScrubber)
    {
        super(sensitiveDataScrubber);
        this.asyncExitADDRegistrar = asyncExitADDRegistrar;
        this.osbHTTPADDRegInfo = asyncExitADDRegInfoRegistry.getOsbHTTPADDRegInfo();
        this.txCorrelator = txCorrelator;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName,
                                       Object[] paramValues, int transformationId)
    {

        // the async exit info is removed when no ADD id is available yet
        Long addId = asyncExitADDRegistrar.getRegisteredIdOrQueueForRegistration(osbHTTPADDRegInfo);
        // This runs before super.onMethodBeginTracked, so the base begin logic only starts after
        // any removal of async exit info.
        AsyncExitPointUtil.removeAsyncExitInfoIfNullAddId(addId, txMonitor);

        return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
    }

    /**
     * Answers true so that the base class treats this exit as async.
     */
    @Override
    protected boolean isAsync()
    {
        return true;
    }

    /**
     * Answers false, so the base class does not take response time or errors from this
     * interceptor.
     */
    @Override
    protected boolean isResponseTimeAndErrorReporter()
    {
        return false;
    }

    /**
     * Reads the _options field, turns it into a URL through the GETTER chain and builds the host
     * from that URL. Any failure along the way, such as a result that is not a URL and fails the
     * cast, is logged at debug level, and null is returned.
     */
    public HTTPHost getHostAndPortInfo(Object invokedObject, String className, String methodName, Object[] paramValues)
    {
        try
        {
            Object transportOptions  = ReflectionUtility.getField(invokedObject, "_options", true);
            URL url = (URL)ReflectionUtility.invokeSimpleGetterRecursive(transportOptions, GETTER);
            return HttpHostUtil.httpHostConstructor(url);
        }
        catch(Exception e)
        {
            logger.debugParams("Error getting URL: {}", e.getMessage());
        }
        return null;
    }

    /**
     * Returns the map found through GET_HEADERS_GETTER_CHAIN, or null if it is missing or the
     * lookup throws; setHeaderOnCarrier later writes into this object.
     */
    @Override
    protected Object getHeaderCarrier(Object invokedObject, Object[] paramValues, Object returnValue)
    {
        try
        {
            //getting _sender field and invoking getter chain
            Object headersObj = ReflectionUtility.getSimpleGetterChainWithoutLogsRecursive(invokedObject, GET_HEADERS_GETTER_CHAIN);
            // Only logs here; the null still goes back to the caller.
            if (headersObj == null) logger.debug("Could not fetch headers");

            return headersObj;
        }
        catch(Exception e)
        {
            logger.debugParams("error fetching http headers: {}",e.getMessage());
            return null;
        }
    }

    /**
     * The context may be null. The ADD id is resolved first because the caller chain embeds it,
     * and the header is then built from the context and that chain.
     */
    @Override
    protected String produceCorrelationHeader(@Nullable ICurrentTransactionContext context)
    {
        logger.debugParams("OSB HTTP correlator - Propogating transaction context {}", context);

        Long addId = asyncExitADDRegistrar.getRegisteredIdOrQueueForRegistration(osbHTTPADDRegInfo);
        List<ComponentLink> chain = AsyncExitPointUtil.getCallerChainWithAddId( txMonitor, addId, context );
        String transactionHeader = txCorrelator.getCorrelationHeader(context, chain);

        return transactionHeader;
    }

    /**
     * Calls put(Object, Object) by reflection, so the carrier must expose a map-style put. If it
     * does not, or the call throws, the error is logged at debug level and the header is dropped.
     */
    @Override
    protected void setHeaderOnCarrier(Object carrier, String headerName, String headerValue)
    {
        try
        {
            ReflectionUtility.invokeMethod(carrier, "put",
                        new Class[] {Object.class, Object.class },
                        new Object[] { headerName, headerValue });

            logger.debugParams("OSB HTTP correlator - Added HTTP Header for transaction name {}", headerValue);
        }
        catch(Exception e)
        {
            logger.debugParams("error adding http header : {}",e.getMessage());
        }
    }

    /**
     * Builds the standard HTTP snapshot in the base class first, then passes it and the current
     * context to AsyncExitPointUtil, whose result is returned.
     */
    @Override
    protected SnapshotExitCall populateSnapshot(Object invokedObject, String className, String methodName,
                                                Object[] paramValues, Throwable thrownException, Object returnValue,
                                                ICurrentTransactionContext context,
                                                ICurrentRequestContext requestContext,
                                                IRequestDataStore exitCallTracker, CurrentExitCall currentExitCall,
                                                boolean isDBCall, int tTime, IErrorObject errorData, ADLevel logLevel)
    {
        SnapshotExitCall snapshotExitCall = super.populateSnapshot(invokedObject,
                                                                   className,
                                                                   methodName,
                                                                   paramValues,
                                                                   thrownException,
                                                                   returnValue,
                                                                   context, requestContext,
                                                                   exitCallTracker,
                                                                   currentExitCall,
                                                                   isDBCall,
                                                                   tTime,
                                                                   errorData,
                                                                   logLevel);
        return AsyncExitPointUtil.addAsyncExitPropertyToSnapshot(snapshotExitCall, txMonitor, context);
    }

    @Override
    public int getInterceptorId()
    {
        return ID;
    }

    @Override
    public String getName()
    {
        return NAME;
    }

    @Override
    public String getDescription()
    {
        return DESCRIPTION;
    }

    @Override
    public boolean isOpenTelemetrySupportedForFramework() {
        return true;
    }

    /**
     * Walks the same path as getHeaderCarrier but has no catch, so anything the reflective walk
     * throws reaches provideAppdynamicsPropagator.
     */
    protected Object getHeaderObject(Object invokedObject) {
        //getting _sender field and invoking getter chain
        Object headersObj = ReflectionUtility.getSimpleGetterChainWithoutLogsRecursive(invokedObject, GET_HEADERS_GETTER_CHAIN);
        if (headersObj == null) {logger.debug("Could not fetch headers"); return null ;}
        return headersObj;
    }

    @Override
    protected OtelPropagator provideAppdynamicsPropagator(Object invokedObject, Object[] paramValues, Object returnValue) {

        Object headerObject = getHeaderObject(invokedObject);
        // The header object may be null when the chain cannot be resolved; it is wrapped anyway.
        return new OSBRequestPropagator(headerObject);
    }

    /**
     * Falls back to "GET" when the invoked object is null or _requestMethod resolves to null;
     * otherwise returns the field's toString(), for example "POST".
     */
    @Override
    protected String getHttpMethod(Object invokedObject, Object[] arguments) {
        Object httpMethod = null;
        if (invokedObject != null) {
            httpMethod = ReflectionUtility.getSimpleGetterChainWithoutExceptionAndLogsRecursive(invokedObject, GET_REQUEST_METHOD);
        }
        return httpMethod != null ? httpMethod.toString() : "GET";
    }

    /**
     * Only an HTTPCurrentExitCall yields attributes: host, port, URL and method, in that order.
     * Any other exit call type gives an empty list.
     */
    @Override
    protected List<OtelSpanAttribute> provideAppdynamicsSpanAttributes(Object invokedObject, Object[] paramValues, CurrentExitCall currentExitCall) {
        List<OtelSpanAttribute> attributes = new ArrayList<>();
        if(currentExitCall instanceof HTTPCurrentExitCall){
            HTTPCurrentExitCall httpHost = (HTTPCurrentExitCall) currentExitCall;
            attributes.add(otelSdk.createOtelSpanAttribute( "net.peer.name", httpHost.getHost()));
            attributes.add(otelSdk.createOtelSpanAttribute( "net.peer.port", httpHost.getPort()));
            attributes.add(otelSdk.createOtelSpanAttribute( "http.url", httpHost.getUrl()));
            attributes.add(otelSdk.createOtelSpanAttribute( "http.method", getHttpMethod(invokedObject, paramValues)));
        }
        return attributes;
    }

    @Override
    protected String provideCorrelationHeader() {
        // Unlike produceCorrelationHeader, the context is not passed in but taken from the current
        // transaction of txMonitor.
        ICurrentTransactionContext context = txMonitor.getCurrentTransaction();
        Long addId = asyncExitADDRegistrar.getRegisteredIdOrQueueForRegistration(osbHTTPADDRegInfo);
        List<ComponentLink> chain = AsyncExitPointUtil.getCallerChainWithAddId( txMonitor, addId, context );
        return txCorrelator.getCorrelationHeader(context, chain);
    }
}
