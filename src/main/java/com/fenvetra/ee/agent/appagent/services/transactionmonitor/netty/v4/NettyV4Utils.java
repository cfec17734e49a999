/*
 * Works with Netty 4 objects only through reflection, without compile-time Netty types. It reads
 * the channel from a handler context or promise, tells whether a channel is secure by looking for
 * an SslHandler in its pipeline, and reads DNS resolution outcomes, channel parents and HTTP
 * status codes. It also builds the single-condition transformation rule used for Netty
 * instrumentation. Most accessors go through invokeMethod, which turns a reflection failure into a
 * null result plus a debug log, so callers test for null instead of catching. The only mutable
 * state is the cached SslHandler class, which isSecure fills lazily.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassMethodFilter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyRuleContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyUtils;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.reflect.Types;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.ClassMatchCondition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.ValidatorConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class NettyV4Utils extends NettyUtils {

    /**
     * getHttpStatus returns this whenever no code can be read: a null response, a null status, a
     * failed field read or a null code field.
     */
    public static final int INVALID_STATUS_CODE = -1;

    /**
     * Caches the SslHandler class loaded from a channel's class loader. It is held weakly, so the
     * class can be collected; get() then returns null and isSecure loads it again.
     */
    private WeakReference<Class<?>> sslHandlerReferenceClass = new WeakReference<Class<?>>(null);

    @Inject
    public NettyV4Utils() {
    }

    /**
     * Wraps the pattern and the data-gatherer config in exactly one ClassMatchCondition, returned
     * in a new mutable list on each call.
     */
    @Override
    protected List<ClassMatchCondition> getClassMatchConditions(POJOMatchType matchType,
            String matchPattern, MethodInvocationDataGathererConfig dataGathererConfig) {
        ClassMatchCondition classMatchCondition = new ClassMatchCondition(matchType, matchPattern);
        classMatchCondition.setDataGathererConfig(dataGathererConfig);
        List<ClassMatchCondition> classMatchConditions = new ArrayList<ClassMatchCondition>();
        classMatchConditions.add(classMatchCondition);
        return classMatchConditions;
    }

    /**
     * The conditions become a validator config through the inherited buildValidatorConfig, carried
     * in a NettyRuleContext that the rule keeps alongside the filter and interceptor.
     */
    @Override
    protected TransformationRule getTransformationRule(ClassMethodFilter classMethodFilter,
            Class<? extends AMethodInterceptor> interceptor, boolean trackMatches,
            List<ClassMatchCondition> classMatchConditions) {
        ValidatorConfig validatorConfig = buildValidatorConfig(classMatchConditions);
        NettyRuleContext ruleContext = new NettyRuleContext(validatorConfig);

        return new TransformationRule(classMethodFilter, interceptor, ruleContext, trackMatches);
    }

    /**
     * Returns null when the context has no usable channel() method; the failure is logged under
     * the description "channel".
     */
    protected Object getChannelFromCtx(IADLogger logger, Object channelHandlerContext) {
        return invokeMethod(channelHandlerContext, "channel", "channel", logger);
    }

    /**
     * Calls a no-argument method by name and returns its result, or null on a ReflectionException.
     * expectedObjectDesc only feeds log text. A failure is logged only when the exception's
     * isCached() is false. A null result is logged again as "<desc> is null", whether the method
     * returned null or the call failed.
     */
    protected Object invokeMethod(Object object, String expectedObjectDesc, String methodName, IADLogger logger) {
        Object retVal = null;
        try {
            retVal = ReflectionUtility.invokeMethod(object, methodName);
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.debugParams("Failed to get {} using {} method: {}",
                        new Object[]{expectedObjectDesc, methodName, e.getMessage()});
            }
        }
        if (retVal == null) {
            logger.debugParams("{} is null", new Object[]{expectedObjectDesc});
        }
        return retVal;
    }

    /**
     * Example: a channel whose pipeline holds an SslHandler yields "https"; a null channel or any
     * lookup failure yields "http".
     */
    protected String getScheme(Object channel, IADLogger logger) {
        return isSecure(channel, logger) ? "https" : "http";
    }

    /**
     * True only when the pipeline's get(Class) finds a handler for the SslHandler class. A null
     * channel, a null pipeline, a reflection failure or a missing SslHandler class all fall
     * through to false.
     */
    public boolean isSecure(Object channel, IADLogger logger) {
        if (channel == null) {
            logger.debug("Channel object is null.");
            return false;
        }

        try {
            Object pipeline = ReflectionUtility.invokeMethod(channel, "pipeline");
            if (pipeline != null) {
                // The class is loaded from the channel's own class loader, so later channels reuse
                // the class found through the first loader that succeeded.
                if (sslHandlerReferenceClass.get() == null) {
                    initializeSslHandlerReferenceClass(channel);
                }
                // the channel is secure when its pipeline holds an SslHandler
                return ReflectionUtility.invokeMethod(pipeline, "get", Types.CLASS_CLASS_ARRAY,
                        new Object[]{sslHandlerReferenceClass.get()}) != null;
            }
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.debug("Unable to retrieve whether channel is secure.");
            }
        } catch (ClassNotFoundException e) {
            logger.debug("SslHandler class not found.");
        }

        logger.debug("Could not retrieve scheme info. Setting scheme to HTTP as default.");
        return false;
    }

    /**
     * Throws ClassNotFoundException when the channel's loader cannot see SslHandler; isSecure logs
     * that and reports the channel as not secure.
     */
    private synchronized void initializeSslHandlerReferenceClass(Object channel) throws ClassNotFoundException {
        ClassLoader classLoader = channel.getClass().getClassLoader();
        sslHandlerReferenceClass =
                new WeakReference<Class<?>>(classLoader.loadClass("io.netty.handler.ssl.SslHandler"));
    }

    /**
     * Failed only when isSuccess() returns Boolean false. A null result or a non-Boolean result
     * counts as not failed, and a failed reflective call gives null.
     */
    protected boolean isResolverFailed(Object resolvingFuture, IADLogger logger) {
        Object result = invokeMethod(resolvingFuture, "DNS resolution result", "isSuccess", logger);
        if (result instanceof Boolean) {
            return !((Boolean) result);
        }
        return false;
    }

    /**
     * Yields the future's cause() only when it is a Throwable, otherwise null.
     */
    protected Throwable getResolverFailedCause(Object resolvingFuture, IADLogger logger) {
        Object cause = invokeMethod(resolvingFuture, "DNS resolution failed cause", "cause", logger);
        if (cause instanceof Throwable) {
            return (Throwable) cause;
        }
        return null;
    }

    protected Object getFailedChannel(Object resolvingFuture, IADLogger logger) {
        return invokeMethod(resolvingFuture, "failed channel", "channel", logger);
    }

    /**
     * True exactly when parent() returns a non-null object. A null channel or a failed call gives
     * null, so it reports false.
     */
    public boolean isServerSocket(Object socketChannel, IADLogger logger) {
        Object channelParent = invokeMethod(socketChannel, "channel parent", "parent", logger);
        return channelParent != null;
    }

    /**
     * Calls the version-specific status accessor, then reads the status object's "code" field.
     * Example: a status whose code is 404 returns 404, while any missing step returns -1. Only a
     * failed field read is logged at error level.
     */
    protected Integer getHttpStatus(Object httpResponse, IADLogger logger, NettyV4Version nettyV4Version) {
        Object response = httpResponse;
        Integer code = INVALID_STATUS_CODE;

        if (response != null) {
            Object status = invokeMethod(response, "http status", nettyV4Version.getStatusMethodName(), logger);
            if (status != null) {
                try {
                    code = (Integer) ReflectionUtility.getField(status, "code");
                } catch (ReflectionException e) {
                    if (!e.isCached()) {
                        logger.error("Failed to get error code from response", e);
                    }
                }
            }
        } else {
            logger.debug("Failed to get error code as response is null.");
        }

        return code != null ? code.intValue() : INVALID_STATUS_CODE;
    }

    protected Object getChannelFromChannelPromise(Object channelPromise, IADLogger logger) {
        return invokeMethod(channelPromise, "io.netty.channel.Channel from ChannelPromise", "channel", logger);
    }

    /**
     * Gets the channel from the promise and asks the extractor for its URI. The URI is passed
     * through the scrubber before it is returned. Returns null when either the channel or the URI
     * is missing.
     */
    protected String getTrackedExitUriFromChannelPromise(Object channelPromise, IADLogger logger,
            NettyV4URIExtractor nettyV4URIExtractor, SensitiveDataScrubber sensitiveDataScrubber) {
        Object channel = getChannelFromChannelPromise(channelPromise, logger);

        if (channel == null) {
            logger.debugParams("failed to get channel for tracked exit uri from {}", new Object[]{channelPromise});
            return null;
        }

        String uri = nettyV4URIExtractor.getUri(logger, channel);
        return uri != null ? sensitiveDataScrubber.scrubURI(uri, uri) : null;
    }
}
