package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.wm;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionAcceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.config.APOJOEntryPointInterceptor;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Entry point of webMethods Integration Server message triggers
 * (<code>com.wm.app.b2b.server.dispatcher.trigger.Trigger.nativeInvoke</code>): each trigger invocation is a POJO
 * entry of the trigger, accepted and named by {@link WebMethodsMessageTriggerTxAcceptor}.
 */
@Singleton
public class WebMethodsMessageTriggerInterceptor extends APOJOEntryPointInterceptor {

    /**
     * The ID is the registry enum's ordinal and moves if the Id constants are reordered.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.WebMethodsMessageTriggerInterceptor.ordinal();
    private static final String NAME = "com.fenvetra.WebMethodsMessageTriggerInterceptor";
    private static final String DESCRIPTION = "entry.webmethods.trigger";

    private final WebMethodsMessageTriggerTxAcceptor transactionAcceptor;

    @Inject
    public WebMethodsMessageTriggerInterceptor(ATEPConstructorArgs args, WebMethodsMessageTriggerTxAcceptor transactionAcceptor) {
        super(args);
        this.transactionAcceptor = transactionAcceptor;
    }

    @Override
    protected ITransactionAcceptor getTransactionAcceptor() {
        // Returning the injected acceptor, not the POJO default, is what lets discovered trigger
        // transactions fall back to trigger names.
        return transactionAcceptor;
    }

    public int getInterceptorId() {
        return ID;
    }

    @Override
    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESCRIPTION;
    }
}
