package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.correlation;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSetApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.Collections;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

/**
 * Binds the Mule message correlation interceptor and, while Mule message correlation is enabled,
 * routes the processing of a Mule event by a message processor
 * (org.mule.processor.AbstractInterceptingMessageProcessorBase.processNext) to it.
 */
@Singleton
public class MuleCorrelationRuleApplier {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.mule.MuleCorrelationRuleApplier");

    static final String PROCESSOR = "org.mule.processor.AbstractInterceptingMessageProcessorBase";

    private final IBCIEngineService bciEngine;
    /**
     * A Provider, so the interceptor instance is only obtained when bindInterceptors runs.
     */
    private final Provider<MuleMessageADGUIDCorrelationInterceptor> interceptor;
    private final MuleMessageGUIDConfiguration configuration;

    @Inject
    public MuleCorrelationRuleApplier(IBCIEngineService bciEngine, Provider<MuleMessageADGUIDCorrelationInterceptor> interceptor,
                                      MuleMessageGUIDConfiguration configuration) {
        this.bciEngine = bciEngine;
        this.interceptor = interceptor;
        this.configuration = configuration;
    }

    public void bindInterceptors() {
        // The interceptor is bound even when correlation is disabled; only the rule depends on the
        // setting.
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(interceptor.get());
        // Read only when bindInterceptors runs: a later change of the property neither applies nor
        // removes this rule.
        if (configuration.isEnabled()) {
            TransformationRule rule = new TransformationRule(new MatchClassNameFilter(PROCESSOR, new String[]{"processNext"}),
                    MuleMessageADGUIDCorrelationInterceptor.class);
            new RuleSetApplier(logger, bciEngine, new RuleSet(MuleCorrelationRuleApplier.class.getName(),
                    Collections.singleton(rule))).applyRules();
        } else {
            logger.info("Mule message correlation is disabled");
        }
    }
}
