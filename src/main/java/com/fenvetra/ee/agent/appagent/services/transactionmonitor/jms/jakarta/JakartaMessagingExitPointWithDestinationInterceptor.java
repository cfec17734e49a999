/*
 * Intercepts Jakarta Messaging send and publish calls that take the destination first and the
 * message second. It passes both values to the JMS exit-point logic in the superclass through the
 * two accessor overrides. The rules in JakartaMessagingExitRules attach it to methods of this
 * shape on MessageProducer, QueueSender, TopicPublisher and JMSProducer.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.jakarta;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TxCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.AJMSExitPointInterceptor;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class JakartaMessagingExitPointWithDestinationInterceptor
    extends AJMSExitPointInterceptor
{
    private static final String NAME = "com.fenvetra.JakartaMessagingExitPointWithDestinationInterceptor";
    private static final String DESCRIPTION = "exit.jakarta.MessageSendWithDestination";
    /**
     * Taken from the enum constant's position in the registry, so reordering that enum changes
     * this id.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.JakartaMessagingExitPointWithDestinationInterceptor.ordinal();

    @Inject
    public JakartaMessagingExitPointWithDestinationInterceptor(AFTEPConstructorArgs args,
                                                               TxCorrelator txCorrelator) {
        super(args, txCorrelator, true);
    }

    public int getInterceptorId() {
        return ID;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return DESCRIPTION;
    }

    /**
     * For send(destination, message, ...) the array holds [destination, message, ...], so index 1
     * is the message. Every rule mapped to this interceptor lists the message second.
     */
    @Override
    public Object getMessageObject(Object[] paramValues)
    {
        //The first argument is the destination
        return paramValues[1];
    }

    @Override
    public Object getDestination(Object[] paramValues)
    {
        return paramValues[0];
    }
}
