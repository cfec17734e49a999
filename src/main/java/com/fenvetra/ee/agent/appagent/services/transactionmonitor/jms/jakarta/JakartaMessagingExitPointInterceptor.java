/*
 * Names and identifies the exit-point interceptor for Jakarta message sends. It tells the shared
 * JMS exit-point logic in AJMSExitPointInterceptor where the message sits among the intercepted
 * call's arguments. The constructor passes the injected argument bundle and transaction correlator
 * up to the superclass, together with a true flag.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.jakarta;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TxCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.AJMSExitPointInterceptor;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class JakartaMessagingExitPointInterceptor extends AJMSExitPointInterceptor {
    private static final String NAME = "com.fenvetra.JakartaMessagingExitPointInterceptor";
    private static final String DESCRIPTION = "exit.jakarta.MessageSend";
    /**
     * The id is the ordinal of this interceptor's constant in the registry's Id enum, so it shifts
     * if that enum is reordered.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.JakartaMessagingExitPointInterceptor.ordinal();

    @Inject
    public JakartaMessagingExitPointInterceptor(AFTEPConstructorArgs args, TxCorrelator txCorrelator) {
        super(args, txCorrelator, true);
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
        return DESCRIPTION;
    }

    @Override
    public Object getMessageObject(Object[] paramValues) {
        // The message is taken as the first argument, so send(message, listener) yields message;
        // an empty argument array here throws ArrayIndexOutOfBoundsException.
        return paramValues[0];
    }

    // No destination is taken from the send parameters.
    @Override
    public Object getDestination(Object[] paramValues) {
        return null;
    }
}
