package com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon.sqs;

import com.fenvetra.ee.agent.appagent.services.bciengine.custom.interceptors.config.CustomRuleConfigurationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ATransformationRuleContext;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;

/**
 * Builds the rule context of a custom SQS consumer rule from its properties: "gatherer-type"
 * (where the message is: PARAMETER, INVOKED_OBJECT or RETURN_VALUE; PARAMETER by default) and
 * "position" (the parameter's index, 0 by default).
 */
public class SQSCustomInterceptorParser {

    public static final String GATHERER_TYPE = "gatherer-type";
    public static final String POSITION = "position";

    public ATransformationRuleContext parse(CustomRuleConfigurationContext configContext) {
        MethodInvocationDataGathererConfig config = new MethodInvocationDataGathererConfig();
        // The type is stored as given and not checked against the three names here.
        config.setGathererType(configContext.getProperty(GATHERER_TYPE, "PARAMETER"));
        int position = 0;
        try {
            // Surrounding spaces are trimmed, so " 1 " gives 1. "first" gives 0, and "-1" is kept
            // as -1.
            position = Integer.parseInt(configContext.getProperty(POSITION, "0").trim());
        } catch (NumberFormatException e) {
            // a position that is not a number is the first parameter
        }
        config.setPosition(position);
        return new SQSRuleContext(config);
    }
}
