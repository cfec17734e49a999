package com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon.sqs;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon.AWSRequestReader;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;

/**
 * A call to Amazon SQS in progress: the queue it addresses, read from the request (the first
 * argument), is its backend and its snapshot detail.
 */
public class SQSCurrentExitCall extends CurrentExitCall {

    private final String queue;

    public SQSCurrentExitCall(Object[] paramValues, AFastTransactionExitPointInterceptor interceptor) {
        super(interceptor);
        // The queue URL is read with the v1 getter first and the v2 accessor second.
        String value = AWSRequestReader.read(paramValues, "getQueueUrl", "queueUrl");
        // A missing queue becomes "Unknown Queue", so the backend and the detail are never null.
        // All such calls share one backend.
        this.queue = value == null ? "Unknown Queue" : value;
        setDetailString(this.queue);
    }

    public String getQueue() {
        return queue;
    }
}
