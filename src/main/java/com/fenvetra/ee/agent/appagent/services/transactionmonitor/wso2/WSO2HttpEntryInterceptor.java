/*
 * Starts tracked business transactions for incoming WSO2 HTTP requests handled through Netty 4,
 * where the second call argument is the HTTP request and the first is the async payload.
 * onMethodBeginTracked reads optional trace-context headers and the correlation header from the
 * request through NettyV4HttpRequestReflector and registers them with the TransactionMonitor. It
 * then makes sure the Netty version is identified and runs the inherited async entry logic,
 * merging that status with whether this call set up correlation. initPayLoad and
 * addDisplayNameForSnapshot both work on a WSO2HttpPayload built from the same request.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.wso2;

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
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContextConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4HttpRequestReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4HttpResponseReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4Version;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.transactionmonitor.InterceptorStateUtils;
import com.fenvetra.ee.util.string.StringOperations;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Tracked entry point interceptor for WSO2 HTTP requests.
 **/
@Singleton
public class WSO2HttpEntryInterceptor extends AAsyncHttpEntryInterceptor
{
    private static final String INTERCEPTOR = "WSO2HttpEntryInterceptor";
    private static final int ID = FastInterceptorClassRegistry.Id.Wso2HttpEntryInterceptor.ordinal();
    private static final String NAME = "com.fenvetra.WSO2HttpEntryInterceptor";
    private static final String DESC = "entry.wso2.http.WSO2HttpEntryInterceptor";
    private static final String LOGGER = "com.fenvetra.tm.wso2.WSO2HttpEntryInterceptor";
	
	/**
	 * Reads headers, URI and correlation data from the Netty request, and is also handed to each
	 * payload in initPayLoad.
	 */
	private final NettyV4HttpRequestReflector requestReflector;
	/**
	 * Shared with the superclass through the constructor and handed to each payload in
	 * initPayLoad.
	 */
	private final NettyV4HttpResponseReflector responseReflector;
	private final TransactionMonitor transactionMonitor;
	private final NettyV4Version nettyV4Version;
	private final TraceContextConfiguration traceContextConfiguration;

    @Inject
    public WSO2HttpEntryInterceptor(AsyncConfiguration asyncConfiguration, IConfigManager configManager,
                                    AsyncPayloadContextMap asyncPayloadContextMap, ThreadLocalManager threadLocalManager,
                                    AsyncTransactionUtil transactionUtil, ATEPConstructorArgs atepConstructorArgs,
                                    NettyV4HttpRequestReflector nettyV4HttpRequestReflector, NettyV4HttpResponseReflector nettyV4HttpResponseReflector,
									NettyV4Version nettyV4Version, TraceContextConfiguration traceContextConfiguration) {
        super(atepConstructorArgs, configManager, asyncConfiguration, asyncPayloadContextMap, transactionUtil, threadLocalManager,
			  nettyV4HttpResponseReflector);
		// Taken from the constructor-arguments bundle instead of being injected separately.
		this.transactionMonitor =  atepConstructorArgs.getTransactionMonitor();
		this.requestReflector = nettyV4HttpRequestReflector;
		this.responseReflector = nettyV4HttpResponseReflector;
		this.nettyV4Version = nettyV4Version;
		this.traceContextConfiguration = traceContextConfiguration;
	}

	@Override
	public Object onMethodBeginTracked(Object invokedObject, String className, String methodName,
									   Object[] paramValues, int transformationId) {
		// Resolved through getHttpRequest, which reads paramValues[1].
		Object request = getHttpRequest(paramValues, invokedObject);
		//The request can be null in some cases; skip tracking then
		if (request != null) {
			// Setup trace context
			if (traceContextConfiguration.isPropagationEnabled()) {
				// Trace context is set up before correlation and before the inherited begin logic.
				// With propagation disabled, traceparent and tracestate are ignored.
				setupTrace(request);
			}
			// True only when a non-empty singularity header was found and
			// TransactionMonitor.setUpCorrelation returned true.
			boolean ownsCrc = setupCorrelation(request);

			// The identification attempt repeats on each begin until it succeeds, after which it
			// is skipped.
			if (!nettyV4Version.isNettyVersionIdentified()) {
				nettyV4Version.identifyNettyVersion();
			}
			// ownsCrc is merged into the status object returned by super, so the returned status
			// also carries whether this call set up correlation.
			return InterceptorStateUtils.mergeStatus(super.onMethodBeginTracked(invokedObject, className, methodName,
				paramValues, transformationId), ownsCrc);
		} else {
			logger.debug("Returning as fetched request is null");
		}

		// For a null request, the inherited begin logic is skipped entirely and null is returned
		// as the status.
		return null;
	}

	@Override
    protected Object getAsyncPayload(Object invokedObject, Object[] paramValues) {
        // The first argument is the async payload, while the request is the second (see
        // getHttpRequest).
        return paramValues[0];
    }

	private boolean setupCorrelation(Object request) {
		CorrelationHeaders correlationHeaders = this.requestReflector.getHttpCorrelation(logger, request);
		// An empty or missing singularity header means there is no upstream correlation, so
		// nothing is registered and false is returned.
		if (StringOperations.isNotEmpty(correlationHeaders.getSingularityHeader())) {
			logger.debugParams("Retrieved correlation header value {}", new Object[]{correlationHeaders});
			return transactionMonitor.setUpCorrelation(correlationHeaders);
		}
		return false;
	}

	private void setupTrace(Object request) {
		String traceparentHeader = requestReflector.getTraceparentHeader(logger, request);
		// tracestate is read only when traceparent is non-empty, and it is passed on even when it
		// is itself empty.
		if (StringOperations.isNotEmpty(traceparentHeader)) {
			String tracestateHeader = requestReflector.getTracestateHeader(logger, request);
			transactionMonitor.setUpTraceContext(traceparentHeader, tracestateHeader);
		}
	}

	@Override
    protected Object getHttpRequest(Object[] paramArray, Object invokedObject) {
        return paramArray[1];
    }

    @Override
    protected boolean isCorrelationHeaderFound(Object invokedObject, String className, String methodName,
                                               Object[] paramValues) {
        // Re-reads the headers from paramValues[1] with the same emptiness test as
        // setupCorrelation, so both agree on whether a header exists.
        boolean result = false;
        Object req = getHttpRequest(paramValues, invokedObject);
		CorrelationHeaders correlationHeaders = this.requestReflector.getHttpCorrelation(logger, req);
        if (StringOperations.isNotEmpty(correlationHeaders.getSingularityHeader())) {
            result = true;
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Correlation header is " + (result ? "found" : "not found"));
        }

        return result;
    }

    @Override
    protected void addDisplayNameForSnapshot(IBTContext btContext, String className, IMatchPointPayload payload) {
        // The cast holds for payloads made by initPayLoad. Any other IMatchPointPayload type would
        // throw ClassCastException here.
        WSO2HttpPayload httpPayload = (WSO2HttpPayload) payload;
        ICurrentTransactionContext ctc = btContext.getCurrentTransaction();
        Snapshot snapshot = ctc.getSnapshot();
        snapshot.scrubAndAddUriProperty(httpPayload.getUrl(), httpPayload.getUri());
	}

    @Override
    protected IMatchPointPayload initPayLoad(IBTContext btContext, Object invokedObject, String className,
                                             String methodName, Object[] paramValues, int transformationId) {
        // The payload instance comes from btContext rather than being created here. init fills it
        // from the current request, the invoked object, the class name and both reflectors.
        WSO2HttpPayload payload = (WSO2HttpPayload) btContext.getCachedPayloadInstance(WSO2HttpPayload.class);
        Object requestContext = getHttpRequest(paramValues, invokedObject);
        payload.init(requestContext, invokedObject, className, requestReflector, responseReflector);
        return payload;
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
        return LOGGER;
    }

}
