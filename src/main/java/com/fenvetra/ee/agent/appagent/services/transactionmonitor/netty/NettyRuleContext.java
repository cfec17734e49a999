package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ATransformationRuleContext;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.ValidatorConfig;

/**
 * Carried by a Netty transformation rule: the validator config built from the rule's match
 * conditions, which the interceptor checks the intercepted call against at run time.
 */
public class NettyRuleContext extends ATransformationRuleContext {

    /**
     * This may be null; isValidPayload treats a missing config as accepting every call.
     */
    private final ValidatorConfig validatorConfig;

    public NettyRuleContext(ValidatorConfig validatorConfig) {
        this.validatorConfig = validatorConfig;
    }

    public ValidatorConfig getValidatorConfig() {
        return validatorConfig;
    }
}
