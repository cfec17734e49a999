package com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon.sqs;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon.AAWSSinglePropertyBackendResolver;

/**
 * Resolves a call to Amazon SQS to its backend, identified and displayed by the queue it
 * addresses.
 */
public class SQSBackendResolver extends AAWSSinglePropertyBackendResolver<SQSCurrentExitCall> {

    /**
     * This is the property name handed to the base resolver together with the exit call class.
     */
    public static final String QUEUE = "QUEUE";

    /**
     * The constructor is private, so this shared instance is the only one.
     */
    private static final SQSBackendResolver INSTANCE = new SQSBackendResolver();

    private SQSBackendResolver() {
        super(QUEUE, SQSCurrentExitCall.class);
    }

    public static SQSBackendResolver getInstance() {
        return INSTANCE;
    }

    @Override
    protected String valueOf(SQSCurrentExitCall exitCall) {
        // Never null: SQSCurrentExitCall substitutes a fixed text for a missing queue.
        return exitCall.getQueue();
    }
}
