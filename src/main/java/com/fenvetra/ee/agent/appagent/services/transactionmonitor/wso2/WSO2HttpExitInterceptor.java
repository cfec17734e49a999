/*
 * Instruments outgoing WSO2 HTTP requests sent over Netty 4 as asynchronous exit calls that carry
 * a correlation header. The request comes from the first call argument through
 * WSO2HttpReflectorUtils, and the channel comes from the invoked object; together they give the
 * downstream host, SSL flag and URI. Before the inherited begin logic runs, onMethodBeginTracked
 * looks up the async exit's registered id, queueing registration when there is none, and drops the
 * async exit info while the id is null. The header value is built from a caller chain that
 * includes that id, written through NettyV4HttpRequestReflector.addHeader, and the snapshot gains
 * an async exit property.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.wso2;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ADDRegistrationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TxCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.AHTTPCorrelationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPHost;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitPointUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4HttpRequestReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4Utils;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4Version;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLink;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentRequestContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.agent.util.log4j.ADLevel;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

import java.util.List;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class WSO2HttpExitInterceptor extends AHTTPCorrelationInterceptor{
	private static final String INTERCEPTOR = "WSO2HttpExitInterceptor";
	/**
	 * The logger name is built from INTERCEPTOR, giving
	 * com.fenvetra.tm.wso2.WSO2HttpExitInterceptor.
	 */
	private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.wso2." + INTERCEPTOR);

	private static final String NAME = "com.fenvetra.WSO2HttpExitInterceptor";
	private static final String DESC = "exit.wso2.http.WSO2HttpExitInterceptor";

	private static final int ID = FastInterceptorClassRegistry.Id.Wso2HttpExitInterceptor.ordinal();
	private final AsyncExitADDRegistrar asyncExitADDRegistrar;
	/**
	 * Fetched once in the constructor from the registry and reused for every registration lookup.
	 */
	private final ADDRegistrationInfo wso2AddRegInfo;
	private final NettyV4Version nettyV4Version;
	private final NettyV4HttpRequestReflector nettyV4HttpRequestReflector;
	private final NettyV4Utils nettyV4Utils;
	private final TxCorrelator txCorrelator;
	private final WSO2HttpReflectorUtils wso2HttpReflectorUtils;

	@Inject
	public WSO2HttpExitInterceptor(AsyncExitADDRegInfoRegistry asyncExitADDRegInfoRegistry,
								   AsyncExitADDRegistrar asyncExitADDRegistrar, TxCorrelator txCorrelator,
								   SensitiveDataScrubber sensitiveDataScrubber, NettyV4Version nettyV4Version,
								   NettyV4Utils nettyV4Utils, NettyV4HttpRequestReflector nettyV4HttpRequestReflector,
								   WSO2HttpReflectorUtils wso2HttpReflectorUtils) {
		super(sensitiveDataScrubber);
		this.asyncExitADDRegistrar = asyncExitADDRegistrar;
		this.wso2AddRegInfo = asyncExitADDRegInfoRegistry.getWso2AddRegInfo();
		this.nettyV4Version = nettyV4Version;
		this.nettyV4Utils = nettyV4Utils;
		this.nettyV4HttpRequestReflector = nettyV4HttpRequestReflector;
		this.txCorrelator = txCorrelator;
		this.wso2HttpReflectorUtils = wso2HttpReflectorUtils;
	}

	@Override
	public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
									   int transformationId) {
		// Identification is attempted on each begin until it succeeds, and always before the
		// reflectors read the request or channel.
		if (!nettyV4Version.isNettyVersionIdentified()) {
			nettyV4Version.identifyNettyVersion();
		}
		//register the async exit ADD; drop the async exit info if no id is available yet
		Long addId = asyncExitADDRegistrar.getRegisteredIdOrQueueForRegistration(wso2AddRegInfo);
		// Runs before super.onMethodBeginTracked, so the async exit info is already removed when
		// the inherited begin logic starts.
		AsyncExitPointUtil.removeAsyncExitInfoIfNullAddId(addId, txMonitor);
		return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
	}

	@Override
	protected HTTPHost getHostAndPortInfo(Object invokedObject, String className, String methodName,
										  Object[] paramValues) {
		// A null request or a null channel each stops host resolution with a debug line and a null
		// result, e.g. when paramValues[0] does not expose a request.
		Object request = wso2HttpReflectorUtils.getRequestObject(paramValues[0], logger);
		if (request == null) {
			logger.debug("Unable to get http host info as request object is null");
			return null;
		}

		Object channel = wso2HttpReflectorUtils.getChannelObject(invokedObject);
		if (channel == null) {
			logger.debug("Unable to get http host info as channel is null");
			return null;
		}
		// SSL is decided from the channel, the URI from the request, and the host from both
		// together.
		boolean isSsl = nettyV4Utils.isSecure(channel, logger);
		String uri = nettyV4HttpRequestReflector.getURI(request);
		return nettyV4HttpRequestReflector.createHttpHost(isSsl, channel, uri);
	}

	@Override
	protected Object getHeaderCarrier(Object invokedObject, Object[] paramValues, Object returnValue) {
		// Repeats the lookup done in getHostAndPortInfo. A null result is still returned after
		// logging.
		Object req = wso2HttpReflectorUtils.getRequestObject(paramValues[0], logger);
		if (req == null) {
			logger.debug("Unable to add correlation header because request object is null");
		}
		return req;
	}

	@Override
	protected String produceCorrelationHeader(@Nullable ICurrentTransactionContext context) {
		// The id is looked up again rather than reused from onMethodBeginTracked, so a
		// registration that completed in between is picked up. While it is still queued, addId is
		// null and is passed on as such.
		Long addId = asyncExitADDRegistrar.getRegisteredIdOrQueueForRegistration(wso2AddRegInfo);
		List<ComponentLink> chain = AsyncExitPointUtil.getCallerChainWithAddId(txMonitor, addId, context);
		// The header is built from the nullable context together with the chain that carries
		// addId.
		String correlationHeader = txCorrelator.getCorrelationHeader(context, chain);
		return correlationHeader;
	}

	@Override
	protected void setHeaderOnCarrier(Object carrier, String headerName, String headerValue) {
		// Unlike the webMethods decorator, no catch wraps this call.
		nettyV4HttpRequestReflector.addHeader(carrier, headerName, headerValue);
	}

	@Override
	protected SnapshotExitCall populateSnapshot(Object invokedObject, String className, String methodName,
												Object[] paramValues, Throwable thrownException, Object returnValue,
												ICurrentTransactionContext context, ICurrentRequestContext requestContext,
												IRequestDataStore exitCallTracker, CurrentExitCall currentExitCall,
												boolean isDBCall, int timeTaken, IErrorObject errorObject, ADLevel logLevel) {
		SnapshotExitCall sec = super
				.populateSnapshot(invokedObject, className, methodName, paramValues,
						thrownException, returnValue, context, requestContext, exitCallTracker, currentExitCall,
						isDBCall, timeTaken, errorObject, logLevel);
		// The async exit property is added on top of whatever the inherited populateSnapshot
		// produced, using the same txMonitor and context.
		return AsyncExitPointUtil.addAsyncExitPropertyToSnapshot(sec, txMonitor, context);
	}

	@Override
	protected boolean isAsync() {
		// Returns true unconditionally, so the inherited logic treats every call handled here as
		// asynchronous.
		return true;
	}

	@Override
	public int getInterceptorId() {

		return ID;
	}

	/**
	 * A String which uniquely identifies the interceptor.
	 *
	 * @return a String whose value is the unique Interceptor identifier.
	 */
	@Override
	public String getName() {
		return NAME;
	}

	/**
	 * A brief description of this interceptor.
	 *
	 * @return a brief description of this interceptor
	 */
	@Override
	public String getDescription() {
		return DESC;
	}
}
