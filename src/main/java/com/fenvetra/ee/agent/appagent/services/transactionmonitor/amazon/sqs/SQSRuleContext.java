package com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon.sqs;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ATransformationRuleContext;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;

/**
 * The rule context of an SQS consumer method: where the received message object is (which
 * parameter, the invoked object or the return value).
 */
public class SQSRuleContext extends ATransformationRuleContext {

    /**
     * This says where the consumer finds the message, as parsed by SQSCustomInterceptorParser.
     */
    private final MethodInvocationDataGathererConfig dataGathererConfig;

    public SQSRuleContext(MethodInvocationDataGathererConfig dataGathererConfig) {
        this.dataGathererConfig = dataGathererConfig;
    }

    public MethodInvocationDataGathererConfig getDataGathererConfig() {
        return dataGathererConfig;
    }
}
