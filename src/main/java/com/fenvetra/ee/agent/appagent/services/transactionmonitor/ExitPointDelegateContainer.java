package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka.KafkaExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.message.VertxMessageAsyncExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.message.VertxMessageExitPointDelegate;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The Java agent's exit point delegates: the typed ones indexed by TransactionExitPointType
 * ordinal (the layout ExitCallMonitoringConfiguration reads), the generic ones by generic type name.
 */
@Singleton
public class ExitPointDelegateContainer
{
    private final IExitPointDelegate[] exitPointDelegates;
    private final ADConcurrentHashMap<String, IExitPointDelegate> genericExitPointDelegates = new ADConcurrentHashMap<String, IExitPointDelegate>();

    @Inject
    public ExitPointDelegateContainer()
    {
        this.exitPointDelegates = new IExitPointDelegate[TransactionExitPointType.values().length];
        exitPointDelegates[TransactionExitPointType.HTTP.ordinal()] = new HTTPExitPointDelegate();
        addGeneric(new KafkaExitPointDelegate());
        addGeneric(new VertxMessageExitPointDelegate());
        addGeneric(new VertxMessageAsyncExitPointDelegate());
    }

    private void addGeneric(AGenericExitPointDelegate delegate)
    {
        genericExitPointDelegates.put(delegate.getGenericExitPointType(), delegate);
    }

    public IExitPointDelegate[] getExitPointDelegates()
    {
        return exitPointDelegates;
    }

    public ADConcurrentHashMap<String, IExitPointDelegate> getGenericExitPointDelegates()
    {
        return genericExitPointDelegates;
    }
}
