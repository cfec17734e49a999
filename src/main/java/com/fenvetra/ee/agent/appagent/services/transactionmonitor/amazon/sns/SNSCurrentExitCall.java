package com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon.sns;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon.AWSRequestReader;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;

/**
 * A call to Amazon SNS in progress: the topic it addresses, read from the request (the first
 * argument), is its backend and its snapshot detail.
 */
public class SNSCurrentExitCall extends CurrentExitCall {

    private final String topic;

    public SNSCurrentExitCall(Object[] paramValues, AFastTransactionExitPointInterceptor interceptor) {
        super(interceptor);
        // The topic ARN is read with the v1 getter first and the v2 accessor second.
        String value = AWSRequestReader.read(paramValues, "getTopicArn", "topicArn");
        // A missing topic becomes "Unknown Topic", so the backend and the detail are never null.
        // All such calls share one backend.
        this.topic = value == null ? "Unknown Topic" : value;
        setDetailString(this.topic);
    }

    public String getTopic() {
        return topic;
    }
}
