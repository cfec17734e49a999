package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v3;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionCorrelatorInstance;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.AHTTPCorrelationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPHost;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyMarkerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Exit point of an HTTP request written on a Netty 3 client channel (the channel's
 * write(message) with an HttpRequest message): the host is the channel's remote address, https
 * when the channel was seen with an SslHandler, and the correlation header is set on the
 * request. Calls made inside clients that report themselves are left alone.
 */
@Singleton
public class NettyV3ExitInterceptor extends AHTTPCorrelationInterceptor {
    private static final String INTERCEPTOR = "NettyV3ExitInterceptor";
    private static final String NAME = "com.fenvetra." + INTERCEPTOR;
    private static final String DESC = "exit.netty.v3.http." + INTERCEPTOR;
    private static final int ID = FastInterceptorClassRegistry.Id.NettyV3ExitInterceptor.ordinal();
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.netty.v3." + INTERCEPTOR);

    private final NettyConfiguration nettyConfiguration;
    private final NettyV3HttpRequestReflector requestReflector;
    /**
     * One correlator is shared by every call through this singleton.
     */
    private final TransactionCorrelatorInstance txCorrelator = new TransactionCorrelatorInstance();

    @Inject
    public NettyV3ExitInterceptor(AFTEPConstructorArgs args, SensitiveDataScrubber sensitiveDataScrubber,
                                  NettyConfiguration nettyConfiguration, NettyV3HttpRequestReflector requestReflector) {
        super(args, sensitiveDataScrubber);
        this.nettyConfiguration = nettyConfiguration;
        this.requestReflector = requestReflector;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // Calls are skipped when Netty is disabled, when a self-reporting client has marked the
        // call, or when the message is not an HTTP request. This stops a marked call from being
        // reported twice.
        if (!nettyConfiguration.isEnabled() || NettyMarkerInterceptor.isMarked() || getHeaderCarrier(invokedObject, paramValues, null) == null) {
            return null;
        }
        return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
    }

    @Override
    protected HTTPHost getHostAndPortInfo(Object invokedObject, String className, String methodName, Object[] paramValues) {
        Object request = getHeaderCarrier(invokedObject, paramValues, null);
        if (request == null) {
            return null;
        }
        // The invoked object is the channel, and it is used both for the remote address and as the
        // key the SSL interceptor recorded at handshake.
        return requestReflector.getHostAndPortInfo(logger, invokedObject, request, NettyV3SslMethodInterceptor.isSslChannel(invokedObject));
    }

    /**
     * The message being written when it is an HTTP request.
     */
    @Override
    protected Object getHeaderCarrier(Object invokedObject, Object[] paramValues, Object returnValue) {
        // write(Object) has a single argument. A null message cannot be checked for its type.
        if (paramValues == null || paramValues.length == 0 || paramValues[0] == null) {
            return null;
        }
        Object message = paramValues[0];
        // Any message that does not implement Netty 3's HttpRequest gives no carrier, so that
        // write is not tracked.
        return ReflectionUtility.declaresInterfaceRecursively(message.getClass(), NettyV3EntryInterceptor.HTTP_REQUEST_INTERFACE) ? message : null;
    }

    @Override
    protected String produceCorrelationHeader(@Nullable ICurrentTransactionContext context) {
        return txCorrelator.getCorrelationHeader(context);
    }

    /**
     * HttpMessage.setHeader(String, Object) of Netty 3.
     */
    @Override
    protected void setHeaderOnCarrier(Object carrier, String headerName, String headerValue) {
        try {
            // The signature must be exactly (String, Object), as in Netty 3, or the lookup fails.
            ReflectionUtility.invokeMethod(carrier, "setHeader", new Class[]{String.class, Object.class}, new Object[]{headerName, headerValue});
        } catch (ReflectionException e) {
            // A failure here does not stop the write; the request just goes out without the
            // header. Cached failures were already reported, so only new ones are logged.
            if (!e.isCached()) {
                logger.debug("Could not set header " + headerName + " on Netty 3 request", e);
            }
        }
    }

    @Override
    protected boolean isResponseTimeAndErrorReporter() {
        return true;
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
}
