package com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.message.v4;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.message.VertxMessageEntryConfiguration;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Entry point where the reply handler of a Vert.x 4 request/reply exchange receives the reply: it
 * is consumed as any event bus message is, so a reply carrying a correlation header continues
 * the replying side's transaction.
 */
@Singleton
public class VertxV4MessageReplyEntryPointInterceptor extends VertxV4MessageEntryInterceptor {
    private static final String INTERCEPTOR = "VertxV4MessageReplyEntryPointInterceptor";
    private static final String NAME = "com.fenvetra." + INTERCEPTOR;
    private static final String DESC = "entry.vertx.message.v4." + INTERCEPTOR;
    /**
     * The id is the ordinal of this interceptor's entry in the fast interceptor registry enum.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.VertxV4MessageReplyEntryPointInterceptor.ordinal();

    @Inject
    public VertxV4MessageReplyEntryPointInterceptor(ATEPConstructorArgs args, VertxMessageEntryConfiguration configuration,
                                                   VertxV4MessageTransactionAcceptor txAcceptor) {
        // This takes the same configuration and acceptor as the consumer entry, so turning off
        // message entry also turns off reply entry.
        super(args, configuration, txAcceptor);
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
