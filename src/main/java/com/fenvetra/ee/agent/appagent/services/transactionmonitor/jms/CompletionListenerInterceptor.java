package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Entry point for JMS 2.0 asynchronous send callbacks (CompletionListener.onCompletion(Message)
 * and onException(Message, Exception)): the callback runs on a provider thread with the sent
 * message as its first argument, so it is handled like a received message, and the correlation
 * header the send wrote into the message continues the sender's transaction. Reached by its class
 * name, not by the message listener's id.
 */
@Singleton
public class CompletionListenerInterceptor extends MessageListenerInterceptor {

    private static final String NAME = "com.fenvetra.CompletionListenerInterceptor";
    private static final String DESCRIPTION = "entry.jms.CompletionListener";

    @Inject
    public CompletionListenerInterceptor() {
        super(false);
    }

    @Override
    public int getInterceptorId() {
        // No registry id. The interceptor is reached by its class name.
        return -1;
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
    public String getLoggerName() {
        // Its own logger, apart from the message listener's.
        return "com.fenvetra.tm.jms.CompletionListenerInterceptor";
    }
}
