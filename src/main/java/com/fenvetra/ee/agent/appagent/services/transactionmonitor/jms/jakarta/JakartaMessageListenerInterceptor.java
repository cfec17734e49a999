/*
 * Supplies the identity of the interceptor that the entry rules attach to Jakarta message-listener
 * onMessage methods: a fixed name, a description and a numeric id taken from the ordinal of its
 * registry entry, with all call-time behavior inherited from MessageListenerInterceptor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.jakarta;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.MessageListenerInterceptor;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class JakartaMessageListenerInterceptor extends MessageListenerInterceptor {

    private static final String NAME = "com.fenvetra.JakartaMessageListenerInterceptor";
    private static final String DESCRIPTION = "entry.jakarta.MessageListener";
    /**
     * The id is the enum constant's ordinal, so reordering the registry's Id constants changes
     * this value.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.JakartaMessageListenerInterceptor.ordinal();

    @Inject
    public JakartaMessageListenerInterceptor() {
        super(true);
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
    public int getInterceptorId() {
        return ID;
    }
}
