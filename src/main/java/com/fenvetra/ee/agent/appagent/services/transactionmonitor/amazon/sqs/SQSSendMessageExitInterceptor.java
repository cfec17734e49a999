package com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon.sqs;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Exit call of AmazonSQS.sendMessage(SendMessageRequest): the correlation and trace headers are added to the
 * request as message attributes, so the consumer (SQSEntryPointInterceptor) continues the
 * transaction.
 */
@Singleton
public class SQSSendMessageExitInterceptor extends ASQSMessageAttributeExitInterceptor {

    @Inject
    public SQSSendMessageExitInterceptor() {
        super("SQSSendMessageExitInterceptor");
    }

    @Override
    protected void addAttribute(Object request, String headerName, String headerValue) throws Exception {
        // The request itself takes the attribute, unlike the batch case where each entry does.
        messageUtil.addStringAttribute(request, headerName, headerValue);
    }
}
