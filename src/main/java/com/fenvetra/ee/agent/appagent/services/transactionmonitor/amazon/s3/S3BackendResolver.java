package com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon.s3;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon.AAWSSinglePropertyBackendResolver;

/**
 * Resolves a call to Amazon S3 to its backend, identified and displayed by the bucket it
 * addresses.
 */
public class S3BackendResolver extends AAWSSinglePropertyBackendResolver<S3CurrentExitCall> {

    /**
     * This is the property name handed to the base resolver together with the exit call class.
     */
    public static final String BUCKET = "BUCKET";

    /**
     * The constructor is private, so this shared instance is the only one.
     */
    private static final S3BackendResolver INSTANCE = new S3BackendResolver();

    private S3BackendResolver() {
        super(BUCKET, S3CurrentExitCall.class);
    }

    public static S3BackendResolver getInstance() {
        return INSTANCE;
    }

    @Override
    protected String valueOf(S3CurrentExitCall exitCall) {
        // Never null: S3CurrentExitCall substitutes a fixed text for a missing bucket.
        return exitCall.getBucket();
    }
}
