/*
 * Handles javax-based JMS sends. It passes false for jakartaMessaging, takes the message from the
 * first send argument, and never reports an explicit destination. As a result, the base class
 * always uses the initOnSend form that takes the sender.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TxCorrelator;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class JMSExitPointInterceptor extends AJMSExitPointInterceptor
{
    private static final String NAME="com.fenvetra.JMSExitPointInterceptor";
    private static final String DESCRIPTION="exit.jms.MessageSend";
    /**
     * The id is the ordinal of the registry enum entry, so reordering that enum changes the id.
     */
    private static final int ID= FastInterceptorClassRegistry.Id.JMSExitPointInterceptor.ordinal();

    @Inject
    public JMSExitPointInterceptor(AFTEPConstructorArgs args, TxCorrelator txCorrelator)
    {
        super(args, txCorrelator, false);
    }

    @Override
    public int getInterceptorId(){
        return ID;
    }


    @Override
    public Object getMessageObject(Object[] paramValues) {
        // The message is assumed to be argument 0; an empty argument array would throw.
        return paramValues[0];
    }
    @Override
    public Object getDestination(Object[] arguments) {
        return null;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return DESCRIPTION;
    }
}
