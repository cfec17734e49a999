package com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon.s3;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon.AWSRequestReader;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;

/**
 * A call to Amazon S3 in progress: the bucket it addresses, read from the request (the first
 * argument), is its backend and its snapshot detail.
 */
public class S3CurrentExitCall extends CurrentExitCall {

    private final String bucket;

    public S3CurrentExitCall(Object[] paramValues, AFastTransactionExitPointInterceptor interceptor) {
        super(interceptor);
        // The v1 getter comes first and the v2 accessor second.
        String value = AWSRequestReader.read(paramValues, "getBucketName", "bucket");
        // A missing bucket becomes "Unknown Bucket", so the backend and the detail are never null.
        // All such calls share one backend.
        this.bucket = value == null ? "Unknown Bucket" : value;
        setDetailString(this.bucket);
    }

    public String getBucket() {
        return bucket;
    }
}
