/*
 * Hooks the Netty channel pipeline producer point into in-process activity correlation, handing
 * begin and end tracking to ActivityInProcessProducerInterceptor. While the Vert.x HTTP
 * configuration is enabled, both hooks return early and leave a trace message instead. Its id is
 * the ordinal of its entry in FastInterceptorClassRegistry. The shared static logger is also
 * exposed to the parent class through getLogger.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessProducerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.VertxHttpConfiguration;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import dagger.Lazy;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class NettyChannelPipelineProducerInterceptor extends ActivityInProcessProducerInterceptor{
    private static final String INTERCEPTOR = "NettyChannelPipelineProducerInterceptor";
    private static final int ID = FastInterceptorClassRegistry.Id.NettyChannelPipelineProducerInterceptor.ordinal();

    private final VertxHttpConfiguration vertxHttpConfiguration;
    private static final String LOGGER_NAME = "com.fenvetra.tm.netty." + INTERCEPTOR;
    /**
     * Static so that every instance, and the parent class through getLogger, writes to the same
     * logger.
     */
    private static final IADLogger logger = ADLoggerFactory.getLogger(LOGGER_NAME);
    @Inject
    public NettyChannelPipelineProducerInterceptor(final  Lazy<TransactionMonitoringService> transactionMonitoringService , VertxHttpConfiguration vertxHttpConfiguration){
        super(transactionMonitoringService);
        this.vertxHttpConfiguration = vertxHttpConfiguration;
    }

    public Object onMethodBeginTracked( final Object invokedObject, final String className, final String methodName, final Object[] paramValues, final int transformationId) {
        // Returns null as the begin state when skipped, so no producer state is created for this
        // call.
        if(this.vertxHttpConfiguration.isEnabled()){
            logger.trace("return as vertx http is enabled");
            return  null;
        }
        return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
    }

    public void onMethodEndTracked ( final Object state, final Object invokedObject, final String className, final String methodName, final Object[] paramValues, final Throwable thrownException, final Object returnValue, final int transformationId)
    {
           // Checks the flag again rather than relying on a null state, because begin may have run
           // before the flag changed.
           if(this.vertxHttpConfiguration.isEnabled()){
                    logger.trace("return as vertx http is enabled");
                return;
            }
            // A null state is only traced; the call still goes on to the parent end tracking
            // below.
            if(state == null){
                logger.trace("return as state being null");
            }
        super.onMethodEndTracked(state, invokedObject, className, methodName, paramValues, thrownException, returnValue, transformationId);
    }

    public int getInterceptorId ()
    {
        return ID;
    }

    @Override
    protected IADLogger getLogger() {
        return logger;
    }
}
