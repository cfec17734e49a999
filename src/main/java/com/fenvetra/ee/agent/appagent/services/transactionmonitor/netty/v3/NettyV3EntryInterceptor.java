package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v3;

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
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HTTPInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ServletRequest;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyHttpMessagePayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyHttpResponseReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.util.string.StringOperations;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Entry point of HTTP requests served by Netty 3 (SimpleChannelUpstreamHandler.messageReceived(ctx,
 * event) where the event's message is an HttpRequest). The request is read through the Netty 3
 * reflector; the transaction stays open until the response is written on the channel.
 */
@Singleton
public class NettyV3EntryInterceptor extends AAsyncHttpEntryInterceptor {
    private static final String INTERCEPTOR = "NettyV3EntryInterceptor";
    private static final String NAME = "com.fenvetra." + INTERCEPTOR;
    private static final String DESC = "entry.netty.v3.http." + INTERCEPTOR;
    private static final int ID = FastInterceptorClassRegistry.Id.NettyV3EntryInterceptor.ordinal();

    /**
     * The type is matched by name, so this code does not need Netty 3 classes to compile. The exit
     * interceptor uses the same constant.
     */
    static final String HTTP_REQUEST_INTERFACE = "org.jboss.netty.handler.codec.http.HttpRequest";

    private final NettyConfiguration nettyConfiguration;
    private final NettyV3HttpRequestReflector requestReflector;
    private final NettyHttpResponseReflector responseReflector;
    private final ThreadLocalManager threadLocalManager;

    @Inject
    public NettyV3EntryInterceptor(ATEPConstructorArgs args, IConfigManager configManager, AsyncConfiguration asyncConfiguration,
                                   AsyncPayloadContextMap asyncPayloadContextMap, AsyncTransactionUtil transactionUtil,
                                   ThreadLocalManager threadLocalManager, NettyConfiguration nettyConfiguration,
                                   NettyV3HttpRequestReflector requestReflector, NettyHttpResponseReflector responseReflector) {
        super(args, configManager, asyncConfiguration, asyncPayloadContextMap, transactionUtil, threadLocalManager, responseReflector);
        this.nettyConfiguration = nettyConfiguration;
        this.requestReflector = requestReflector;
        // The same reflector is given to the base class, and it is also kept here so it can be
        // cleaned up after each tracked call.
        this.responseReflector = responseReflector;
        this.threadLocalManager = threadLocalManager;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // Returning null for disabled Netty or non-HTTP messages makes the end hook skip
        // everything except HTTPInfo cleanup.
        if (!nettyConfiguration.isEnabled() || getHttpRequest(paramValues, invokedObject) == null) {
            return null;
        }
        return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues,
                                   Throwable thrownException, Object returnValue, int transformationId) {
        // This runs before the state check, so HTTPInfo is cleared even for calls that the begin
        // hook skipped.
        HTTPInfo.cleanup();
        if (state == null) {
            return;
        }
        super.onMethodEndTracked(state, invokedObject, className, methodName, paramValues, thrownException, returnValue, transformationId);
        // This runs only after the base class has finished handling the call.
        responseReflector.cleanup();
    }

    /**
     * The message event, the second argument, when its message is an HTTP request.
     */
    @Override
    protected Object getHttpRequest(Object[] paramValues, Object invokedObject) {
        // In messageReceived(ctx, event) the event is the second argument. A shorter array means
        // the signature is not the expected one.
        if (paramValues == null || paramValues.length < 2 || paramValues[1] == null) {
            return null;
        }
        // The check is against the interface name, so any implementation of Netty 3's HttpRequest
        // counts as a request.
        Object message = ReflectionUtility.getSimpleGetterChainWithoutExceptionAndLogsRecursive(paramValues[1], "getMessage");
        if (message == null || !ReflectionUtility.declaresInterfaceRecursively(message.getClass(), HTTP_REQUEST_INTERFACE)) {
            return null;
        }
        // The event is returned instead of its message, because the reflector and propagator reach
        // the request through getMessage themselves.
        return paramValues[1];
    }

    @Override
    protected IMatchPointPayload initPayLoad(IBTContext btContext, Object invokedObject, String className, String methodName,
                                             Object[] paramValues, int transformationId) {
        // The event is looked up again here, so a non-HTTP message gives no payload even when this
        // method is reached directly.
        Object messageEvent = getHttpRequest(paramValues, invokedObject);
        if (messageEvent == null) {
            return null;
        }
        // The payload is reused from the BT context instead of being created, and init fills it
        // for this request.
        ServletRequest payload = (ServletRequest) btContext.getCachedPayloadInstance(NettyHttpMessagePayload.class);
        payload.init(messageEvent, invokedObject, className, requestReflector, responseReflector);
        // The URI stays in HTTPInfo until HTTPInfo.cleanup runs at the end of the tracked call.
        HTTPInfo.setRequestURI(payload.getUri());
        return payload;
    }

    @Override
    protected boolean isCorrelationHeaderFound(Object invokedObject, String className, String methodName, Object[] paramValues) {
        Object messageEvent = getHttpRequest(paramValues, invokedObject);
        if (messageEvent == null) {
            return false;
        }
        CorrelationHeaders headers = requestReflector.getHttpCorrelation(logger, messageEvent);
        // A header that is present but empty counts as not found.
        return !StringOperations.isEmpty(headers.getSingularityHeader());
    }

    /**
     * The channel of the context, which the response is written to.
     */
    @Override
    protected Object getAsyncPayload(Object invokedObject, Object[] paramValues) {
        // In messageReceived(ctx, event) the context is the first argument, and its channel is
        // where the response is written.
        if (paramValues == null || paramValues.length == 0) {
            return null;
        }
        return ReflectionUtility.getSimpleGetterChainWithoutExceptionAndLogsRecursive(paramValues[0], "getChannel");
    }

    @Override
    protected void addDisplayNameForSnapshot(IBTContext btContext, String className, IMatchPointPayload payload) {
        Snapshot snapshot = threadLocalManager.heavyDutyExtractOrCreateBTContext().getCurrentTransaction().getSnapshot();
        // This cast holds because initPayLoad only ever returns a ServletRequest.
        ServletRequest request = (ServletRequest) payload;
        snapshot.scrubAndAddUriProperty(request.getUrl(), request.getUri());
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
        // The logger name uses the "tm.netty.v3" prefix and is different from NAME.
        return "com.fenvetra.tm.netty.v3." + INTERCEPTOR;
    }
}
