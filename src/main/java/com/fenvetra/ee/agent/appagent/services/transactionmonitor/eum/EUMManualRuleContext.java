package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ATransformationRuleContext;
import com.fenvetra.ee.controller.api.dto.EUMInjectionRule;

/**
 * The manual injection rule a transformation rule was made from, so that the injection
 * interceptor can read the rule's settings.
 */
public class EUMManualRuleContext extends ATransformationRuleContext
{
    /**
     * The rule is held as given, and the injection interceptor reads its settings from here.
     */
    private final EUMInjectionRule injectionRule;

    public EUMManualRuleContext(EUMInjectionRule injectionRule)
    {
        this.injectionRule = injectionRule;
    }

    public EUMInjectionRule getInjectionRule()
    {
        return injectionRule;
    }
}
