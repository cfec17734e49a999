/*
 * Filters entry-side Vert.x HTTP content on Netty 4 before handing it to
 * ActivityInProcessConsumerInterceptor for tracking. onMethodBeginTracked continues only when
 * three things hold: Netty monitoring is enabled, a payload can be extracted from the intercepted
 * call, and that payload belongs to a server socket. Client-pipeline traffic is ignored. A null
 * return in each rejected case means no tracking state for that call. The name, description,
 * logger name and id are constants derived from the interceptor's simple name.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.vertx4;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncCorrelationADDRepository;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4Utils;

import dagger.Lazy;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * vertx netty v4 HTTP message consumer interceptor.
 * 
 */
@Singleton
public class VertxV4NettyHttpContentConsumerInterceptor extends ActivityInProcessConsumerInterceptor {

    /**
     * The base for NAME, DESC and LOGGER_NAME, so renaming it changes all three.
     */
    private static final String INTERCEPTOR = "VertxV4NettyHttpContentConsumerInterceptor";
    private static final String NAME = "com.fenvetra." + INTERCEPTOR;
    private static final String DESC = "entry.vertx.http." + INTERCEPTOR;
    private static final String LOGGER_NAME = "com.fenvetra.tm.netty.v4." + INTERCEPTOR;

    /**
     * The id is the ordinal of the matching FastInterceptorClassRegistry.Id constant, so
     * reordering that enum changes it.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.VertxV4NettyHttpContentConsumerInterceptor
            .ordinal();

    /**
     * The configuration switch is read on every begin call.
     */
    private final NettyConfiguration nettyConfiguration;
    /**
     * Used to tell server-socket payloads from client ones.
     */
    private final NettyV4Utils nettyV4Utils;

    @Inject
    public VertxV4NettyHttpContentConsumerInterceptor(
            Lazy<TransactionMonitoringService> transactionMonitoringService,
            AsyncCorrelationADDRepository asyncCorrelationADDRepository, NettyConfiguration nettyConfiguration,
            NettyV4Utils nettyV4Utils) {

        super(transactionMonitoringService, asyncCorrelationADDRepository);
        this.nettyConfiguration = nettyConfiguration;
        this.nettyV4Utils = nettyV4Utils;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
            int transformationId) {

        // This check comes before any payload work, so a disabled configuration costs only this
        // call.
        if (!nettyConfiguration.isEnabled()) {
            logger.trace("Returning as Netty configuration is disabled.");
            return null;
        }

        // Payload extraction is driven by the activity context registered for this
        // transformationId.
        CustomActivityContext activityContext = getCustomActivityContext(transformationId);
        Object payload = extractPayload(activityContext, invokedObject, className, methodName, paramValues,
                transformationId);
        // Without a payload there is nothing to classify, so the call is not tracked.
        if (payload == null) {
            return null;
        }
        // A payload that is not on a server socket belongs to a client pipeline, and this entry
        // interceptor must not track it.
        if (!nettyV4Utils.isServerSocket(payload, logger)) {
            // The guard avoids building descriptionOf and the argument array when debug logging is
            // off.
            if (logger.isDebugEnabled()) {
                logger.debugParams("Returning as it is in a client pipeline. payload {} at {}#{}",
                        new Object[] { descriptionOf(paramValues), className, methodName });
            }
            return null;
        }

        // Only enabled, server-side calls with a payload reach the superclass's tracking.
        return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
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
}
