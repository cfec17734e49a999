package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v3;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Watches Netty 3's SslHandler (its handshake, with the channel handler context as first
 * argument) and remembers the channels that use TLS, so the Netty 3 exit interceptor builds
 * https URLs for them.
 */
@Singleton
public class NettyV3SslMethodInterceptor extends AFastTrackedMethodInterceptor {
    private static final int ID = FastInterceptorClassRegistry.Id.NettyV3SslMethodInterceptor.ordinal();
    private static final String NAME = "com.fenvetra.NettyV3SslMethodInterceptor";
    private static final String DESCRIPTION = "exit.netty.v3.NettyV3SslMethodInterceptor";

    /** Channels seen with an SslHandler; weak, so closed channels are let go. */
    private static final Map<Object, Boolean> SSL_CHANNELS = Collections.synchronizedMap(new WeakHashMap<Object, Boolean>());

    @Inject
    public NettyV3SslMethodInterceptor() {
    }

    public static boolean isSslChannel(Object channel) {
        // A null channel is never SSL. Other lookups go by the channel's own equals and hashCode.
        return channel != null && SSL_CHANNELS.containsKey(channel);
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        Object channel = null;
        // Without a usable context or channel, this handshake leaves the set unchanged.
        if (paramValues != null && paramValues.length > 0 && paramValues[0] != null) {
            channel = ReflectionUtility.getSimpleGetterChainWithoutExceptionAndLogsRecursive(paramValues[0], "getChannel");
        }
        if (channel != null) {
            // Entries are never removed here, and each one goes away only once its channel is no
            // longer reachable.
            SSL_CHANNELS.put(channel, Boolean.TRUE);
        }
        // There is no state to carry, because recording the channel is the whole job and the end
        // hook does nothing.
        return null;
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues,
                                   Throwable thrownException, Object returnValue, int transformationId) {
    }

    @Override
    public boolean shouldPassParamsToOnMethodBegin() {
        // Without the parameters the context cannot be read, so no channel would ever be recorded.
        return true;
    }

    public int getInterceptorId() {
        return ID;
    }

    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESCRIPTION;
    }
}
