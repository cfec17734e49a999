package com.fenvetra.ee.agent.appagent.services.transactionmonitor.wso2;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AAsyncHttpExitPointStartInterceptor;
import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Start of an outgoing WSO2 (Synapse pass-through) HTTP call: records the call under the outgoing message.
 */
@Singleton
public class WSO2HttpExitStartInterceptor extends AAsyncHttpExitPointStartInterceptor {

    private static final String NAME = "com.fenvetra.WSO2HttpExitStartInterceptor";
    private static final String DESCRIPTION = "exit.WSO2HttpExitStartInterceptor";
    /**
     * The id is the ordinal of this class's entry in the registry's Id enum, so reordering that
     * enum changes it.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.WSO2HttpExitStartInterceptor.ordinal();

    @Inject
    public WSO2HttpExitStartInterceptor(ATEPConstructorArgs args) {
        // All the start behaviour lives in the superclass; this class adds only its id, name and
        // description.
        super(args);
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
}
