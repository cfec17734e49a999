package com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.message.v4;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TxCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.message.VertxMessageExitInterceptor;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Exit point of a reply sent over the Vert.x 4 event bus (Message.reply): the reply is a message
 * like any other, so it is reported and correlated as the event bus exit is, under its own name.
 */
@Singleton
public class VertxV4MessageReplyExitInterceptor extends VertxMessageExitInterceptor {
    private static final String INTERCEPTOR = "VertxV4MessageReplyExitInterceptor";
    private static final String NAME = "com.fenvetra." + INTERCEPTOR;
    private static final String DESC = "exit.vertx.message.v4." + INTERCEPTOR;
    /**
     * The id is the ordinal of this interceptor's entry in the fast interceptor registry enum.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.VertxV4MessageReplyExitInterceptor.ordinal();

    @Inject
    public VertxV4MessageReplyExitInterceptor(TxCorrelator txCorrelator) {
        // The exit handling is inherited unchanged; only the id, name and description tell a reply
        // apart from a send.
        super(txCorrelator);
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
}
