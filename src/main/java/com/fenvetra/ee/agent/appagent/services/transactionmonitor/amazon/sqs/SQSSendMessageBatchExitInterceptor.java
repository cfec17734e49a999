package com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon.sqs;

import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Exit call of AmazonSQS.sendMessageBatch(SendMessageBatchRequest): the correlation and trace headers are
 * added as message attributes to every entry of the batch.
 */
@Singleton
public class SQSSendMessageBatchExitInterceptor extends ASQSMessageAttributeExitInterceptor {

    @Inject
    public SQSSendMessageBatchExitInterceptor() {
        super("SQSSendMessageBatchExitInterceptor");
    }

    @Override
    protected void addAttribute(Object request, String headerName, String headerValue) throws Exception {
        // Every entry gets the same header value.
        Object entries = ReflectionUtility.invokeMethod(request, "getEntries");
        // A result that is not Iterable, such as null, adds nothing. A failure on one entry throws
        // and skips the entries after it.
        if (entries instanceof Iterable) {
            for (Object entry : (Iterable<?>) entries) {
                messageUtil.addStringAttribute(entry, headerName, headerValue);
            }
        }
    }
}
