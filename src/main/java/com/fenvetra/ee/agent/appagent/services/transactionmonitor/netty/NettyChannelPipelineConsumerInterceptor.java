/*
 * Hooks the Netty channel pipeline consumer point into in-process activity correlation by
 * delegating begin and end tracking to ActivityInProcessConsumerInterceptor. While the Vert.x HTTP
 * configuration is enabled, both hooks return at once, so neither begin nor end tracking runs for
 * this interceptor. Its id is the ordinal of its entry in FastInterceptorClassRegistry. Its name,
 * description and logger name are all built from the same interceptor label.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncCorrelationADDRepository;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.VertxHttpConfiguration;

import dagger.Lazy;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class NettyChannelPipelineConsumerInterceptor extends  ActivityInProcessConsumerInterceptor{

    private static final String INTERCEPTOR = "NettyChannelPipelineConsumerInterceptor";
    private static final String NAME = "com.fenvetra." + INTERCEPTOR;
    private static final String DESC = "netty." + INTERCEPTOR;
    /**
     * Taken from the registry enum's ordinal, so reordering that enum changes this id.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.NettyChannelPipelineConsumerInterceptor.ordinal();

    private final VertxHttpConfiguration vertxHttpConfiguration;
    private static final String LOGGER_NAME = "com.fenvetra.tm.netty." + INTERCEPTOR;

    @Inject
    public NettyChannelPipelineConsumerInterceptor(Lazy<TransactionMonitoringService> transactionMonitoringService, VertxHttpConfiguration vertxHttpConfiguration,  AsyncCorrelationADDRepository asyncCorrelationADDRepository){
        super(transactionMonitoringService, asyncCorrelationADDRepository);
        this.vertxHttpConfiguration = vertxHttpConfiguration;
    }

    /**
     * Skipping here while Vert.x HTTP is enabled returns null, so no begin state exists for the
     * matching end call.
     */
    public Object onMethodBeginTracked( final Object invokedObject, final String className, final String methodName, final Object[] paramValues, final int transformationId) {
        if(this.vertxHttpConfiguration.isEnabled()){
            return  null;
        }
        return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
    }

    public void onMethodEndTracked ( final Object state, final Object invokedObject, final String className, final String methodName, final Object[] paramValues, final Throwable thrownException, final Object returnValue, final int transformationId)
    {
           // Checks the same flag as begin so that end tracking does not run for an invocation
           // whose begin was skipped. The flag is read again here, so a change between the two
           // calls can split them.
           if(this.vertxHttpConfiguration.isEnabled()){
                return;
            }
        super.onMethodEndTracked(state, invokedObject, className, methodName, paramValues, thrownException, returnValue, transformationId);
    }


    @Override
    public int getInterceptorId ()
    {
        return ID;
    }

    @Override
    public String getName ()
    {
        return NAME;
    }

    @Override
    public String getDescription ()
    {
        return DESC;
    }

    @Override
    public String getLoggerName ()
    {
        return LOGGER_NAME;
    }

}
