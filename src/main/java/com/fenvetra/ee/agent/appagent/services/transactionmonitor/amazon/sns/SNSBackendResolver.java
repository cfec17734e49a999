package com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon.sns;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon.AAWSSinglePropertyBackendResolver;

/**
 * Resolves a call to Amazon SNS to its backend, identified and displayed by the topic it
 * addresses.
 */
public class SNSBackendResolver extends AAWSSinglePropertyBackendResolver<SNSCurrentExitCall> {

    /**
     * This is the property name handed to the base resolver together with the exit call class.
     */
    public static final String TOPIC = "TOPIC";

    /**
     * The constructor is private, so this shared instance is the only one.
     */
    private static final SNSBackendResolver INSTANCE = new SNSBackendResolver();

    private SNSBackendResolver() {
        super(TOPIC, SNSCurrentExitCall.class);
    }

    public static SNSBackendResolver getInstance() {
        return INSTANCE;
    }

    @Override
    protected String valueOf(SNSCurrentExitCall exitCall) {
        // Never null: SNSCurrentExitCall substitutes a fixed text for a missing topic.
        return exitCall.getTopic();
    }
}
