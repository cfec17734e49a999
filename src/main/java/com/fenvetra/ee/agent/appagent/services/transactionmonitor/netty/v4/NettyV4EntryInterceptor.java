package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AAsyncHttpEntryInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CorrelationHeaders;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContextConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyHttpMessagePayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyRuleContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.transactionmonitor.InterceptorStateUtils;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.ValidatorConfig;
import com.fenvetra.ee.util.string.StringOperations;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * HTTP entry interceptor for Netty 4. paramValues[0] is expected to be the ChannelHandlerContext
 * and paramValues[1] the HttpRequest.
 */
@Singleton
public class NettyV4EntryInterceptor extends AAsyncHttpEntryInterceptor {

    private static final String INTERCEPTOR = "NettyV4EntryInterceptor";
    private static final String NAME = "com.fenvetra." + INTERCEPTOR;
    private static final String DESC = "entry.netty.v4.http." + INTERCEPTOR;
    private static final int ID = FastInterceptorClassRegistry.Id.NettyV4EntryInterceptor.ordinal();
    private static final String LOGGER_NAME = "com.fenvetra.tm.netty.v4." + INTERCEPTOR;

    protected final NettyV4Utils nettyV4Utils;
    private final NettyConfiguration nettyConfiguration;
    private final NettyV4HttpRequestReflector nettyV4HttpRequestReflector;
    private final NettyV4HttpResponseReflector nettyV4HttpResponseReflector;
    private final TransactionMonitor transactionMonitor;
    private final NettyV4Version nettyV4Version;
    private final TraceContextConfiguration traceContextConfiguration;

    @Inject
    public NettyV4EntryInterceptor(ATEPConstructorArgs args,
                                   IConfigManager configManager,
                                   AsyncConfiguration asyncConfiguration,
                                   AsyncPayloadContextMap asyncPayloadContextMap,
                                   AsyncTransactionUtil asyncTransactionUtil,
                                   ThreadLocalManager threadLocalManager,
                                   NettyConfiguration nettyConfiguration,
                                   NettyV4HttpRequestReflector nettyRequestReflector,
                                   NettyV4HttpResponseReflector nettyV4HttpResponseReflector,
                                   NettyV4Utils nettyV4Utils,
                                   NettyV4Version nettyV4Version,
                                   TraceContextConfiguration traceContextConfiguration) {
        super(args, configManager, asyncConfiguration, asyncPayloadContextMap, asyncTransactionUtil, threadLocalManager,
                nettyV4HttpResponseReflector);

        this.nettyConfiguration = nettyConfiguration;
        this.nettyV4HttpRequestReflector = nettyRequestReflector;
        this.nettyV4HttpResponseReflector = nettyV4HttpResponseReflector;
        this.transactionMonitor = args.getTransactionMonitor();
        this.nettyV4Utils = nettyV4Utils;
        this.nettyV4Version = nettyV4Version;
        this.traceContextConfiguration = traceContextConfiguration;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName,
                                       Object[] paramValues, int transformationId) {
        if (!nettyConfiguration.isEnabled()) {
            logger.trace("Returning as Netty configuration is disabled");
            return null;
        }

        // Validation uses the rule context registered for this transformation id. The validator
        // config comes from that context and not from the interceptor.
        NettyRuleContext context = CustomActivityUtil.getRuleContext(transactionMonitor.getBciEngine(), transformationId, NettyRuleContext.class);
        ValidatorConfig validatorConfig = context.getValidatorConfig();

        // run validation filter against the payload
        // paramValues[0] is channelHandlerContext; [1] is httpRequest
        if (!nettyV4Utils.isValidPayload(validatorConfig, invokedObject, className, methodName, paramValues, null, null)) {
            logger.trace("Returning as entry does not match validator config");
            return null;
        }

        return processHttpEntry(invokedObject, className, methodName, paramValues, transformationId);
    }

    protected Object processHttpEntry(Object invokedObject, String className, String methodName,
                                      Object[] paramValues, int transformationId) {
        // Version detection runs on the first entry and is skipped once a version has been
        // identified.
        if (!nettyV4Version.isNettyVersionIdentified()) {
            nettyV4Version.identifyNettyVersion();
        }

        Object request = getHttpRequest(paramValues, invokedObject);

        // The scheme is looked up from the channel and tracked against the request, while the URI
        // is tracked against the channel. This lets later interceptors on other threads find both
        // from either object.
        Object channel = getAsyncPayload(invokedObject, paramValues);
        String scheme = nettyV4Utils.getScheme(channel, logger);
        trackObjectWithKey(request, scheme, "request", "scheme");

        String uri = nettyV4HttpRequestReflector.getURI(request);
        trackObjectWithKey(channel, uri, "channel", "uri");

        // Trace context is only read from incoming headers when propagation is enabled, and it is
        // set up before correlation.
        if (this.traceContextConfiguration.isPropagationEnabled()) {
            setupTrace(request);
        }

        // The ownership of correlation is merged into the status returned by the superclass, so
        // that method end can tell whether this call set up correlation.
        boolean ownsCrc = setupCorrelation(request);
        return InterceptorStateUtils.mergeStatus(
                super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId),
                ownsCrc);
    }

    /**
     * Fetches the Netty channel from the ChannelHandlerContext passed as the first param.
     *
     * @param invokedObject The invoked object (or class) by the monitored method.
     * @param paramValues   The passed in param values to the monitored method.
     * @return The {@link Object} Netty async payload or null
     */
    @Override
    protected Object getAsyncPayload(Object invokedObject, Object[] paramValues) {
        // A null ChannelHandlerContext gives a null payload, and the scheme tracking that follows
        // is then skipped.
        if (paramValues[0] == null) {
            logger.debug("ChannelHandlerContext object is null.");
            return null;
        }
        return nettyV4Utils.getChannelFromCtx(logger, paramValues[0]);
    }

    /**
     * Fetches HTTP correlation header from {@link Object netty http request}.
     *
     * @param invokedObject The invoked object (or class) by the monitored method.
     * @param className     The name of the class we hooked in to.
     * @param methodName    The name of the method we hooked in to.
     * @param paramValues   The passed in param values to the monitored method.
     * @return Flag to indicate if correlation header is found or not.
     */
    @Override
    protected boolean isCorrelationHeaderFound(Object invokedObject, String className, String methodName,
                                               Object[] paramValues) {
        // Only a non-empty singularity header counts; trace headers alone do not make a request
        // correlated.
        CorrelationHeaders headers = nettyV4HttpRequestReflector.getHttpCorrelation(logger, getHttpRequest(paramValues, invokedObject));
        return StringOperations.isNotEmpty(headers.getSingularityHeader());
    }

    /**
     * Initializes the cached payload of the BT context from the intercepted params.
     *
     * @param btContext        The BT context that is in progress.
     * @param invokedObject    The invoked object (or class) by the monitored method.
     * @param className        The name of the class we hooked in to.
     * @param methodName       The name of the method we hooked in to.
     * @param paramValues      The passed in param values to the monitored method.
     * @param transformationId The id of the transformation.
     * @return The {@link IMatchPointPayload} gathered from intercepted paramValues.
     */
    @Override
    protected IMatchPointPayload initPayLoad(IBTContext btContext, Object invokedObject, String className,
                                             String methodName, Object[] paramValues, int transformationId) {
        // The payload instance is cached on the BT context and re-initialised on each entry, so it
        // must not be kept beyond this transaction.
        NettyV4HttpMessagePayload payload = (NettyV4HttpMessagePayload) btContext.getCachedPayloadInstance(NettyV4HttpMessagePayload.class);
        payload.init(paramValues, invokedObject, className, nettyV4HttpRequestReflector, nettyV4HttpResponseReflector);
        return payload;
    }

    @Override
    protected Object getHttpRequest(Object[] paramValues, Object invokedObject) {
        // A null request is only logged; callers have to handle the null themselves.
        if (paramValues[1] == null) {
            logger.debug("HttpRequest object is null");
        }

        return paramValues[1];
    }

    /**
     * Adds the scrubbed URI property to the snapshot of the current transaction.
     *
     * @param btContext The BT context that is in progress.
     * @param className The name of the class we hooked in to.
     * @param payload   The payload of the match point.
     */
    @Override
    protected void addDisplayNameForSnapshot(IBTContext btContext, String className, IMatchPointPayload payload) {
        // This cast assumes that initPayLoad produced the payload, with NettyV4HttpMessagePayload
        // being a NettyHttpMessagePayload.
        NettyHttpMessagePayload request = (NettyHttpMessagePayload) payload;
        ICurrentTransactionContext ctc = btContext.getCurrentTransaction();
        Snapshot snapshot = ctc.getSnapshot();
        snapshot.scrubAndAddUriProperty(request.getUrl(), request.getUri());
    }

    @Override
    public void onMethodEndTracked(Object state,
                                   Object invokedObject,
                                   String className,
                                   String methodName,
                                   Object[] paramValues,
                                   Throwable thrownException,
                                   Object returnValue,
                                   int transformationId) {
        if (state == null) {
            logger.trace("Returning as state is null.");
            return;
        }
        // The correlation info tracked against the request (the scheme) is removed before the
        // superclass ends the transaction. The info tracked against the channel is not removed
        // here.
        Object request = getHttpRequest(paramValues, invokedObject);
        if (request != null) {
            transactionMonitor.removeObjectAcrossThreadsCorrelationInfo(request);
        } else
            logger.debug("Unable to clear the stashed scheme info as request is null.");

        super.onMethodEndTracked(state, invokedObject, className, methodName, paramValues, thrownException,
                returnValue, transformationId);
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
        return DESC;
    }

    @Override
    public String getLoggerName() {
        return LOGGER_NAME;
    }

    private void setupTrace(Object request) {
        String traceparentHeader = nettyV4HttpRequestReflector.getTraceparentHeader(logger, request);
        // tracestate is only read when a non-empty traceparent is present.
        if (StringOperations.isNotEmpty(traceparentHeader)) {
            String tracestateHeader = nettyV4HttpRequestReflector.getTracestateHeader(logger, request);
            transactionMonitor.setUpTraceContext(traceparentHeader, tracestateHeader);
        }
    }

    private boolean setupCorrelation(Object request) {
        CorrelationHeaders headers = nettyV4HttpRequestReflector.getHttpCorrelation(logger, request);
        // With no singularity header there is no correlation to own, so false is returned.
        if (StringOperations.isNotEmpty(headers.getSingularityHeader())) {
            logger.debugParams("Retrieved correlation header is {}", new Object[]{headers});

            return transactionMonitor.setUpCorrelation(headers);
        } else
            return false;
    }

    private void trackObjectWithKey(Object key, String value, String keyDesc, String valueDesc) {
        // Tracking is skipped when the key is null or the value is empty, so nothing is stored for
        // either case.
        if (key != null && StringOperations.isNotEmpty(value)) {
            transactionMonitor.trackObjectAcrossThreadsCorrelationInfo(key, value);
            logger.traceParams("Tracking {}: {} with {}: {}", new Object[]{valueDesc, value, keyDesc, key});
        } else {
            logger.debugParams("Unable to track {} with {}", new Object[]{valueDesc, keyDesc});
        }
    }
}
