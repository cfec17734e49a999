package com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.integration;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSetApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IRuleApplier;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.constants.AgentType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;

/**
 * Applies the Spring Integration rules and binds their interceptors, and gives the built-in
 * entry point definition the Spring Integration business transactions are identified under.
 */
public class SpringIntegrationRuleApplier implements IRuleApplier {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.spring.integration.SpringIntegrationRuleApplier");

    static final String OOTB_BT_NAME = "SpringIntegration";
    /**
     * Built lazily without a lock: concurrent first callers may each build and return their own
     * equal definition, and the last one written is kept.
     */
    private static volatile CustomMatchPointDefinition ootbEntryPointDef;

    private final RuleSetApplier ruleSetApplier;

    public SpringIntegrationRuleApplier(IBCIEngineService bciEngineService) {
        // The rule set is built once per applier; apply and unapply both work on that same set.
        this.ruleSetApplier = new RuleSetApplier(logger, bciEngineService, new SpringIntegrationRules().getRuleSet());
    }

    /**
     * The built-in POJO definition of Spring Integration message handlers (classes extending
     * AbstractMessageHandler, method handleMessage), local to the agent.
     */
    public static CustomMatchPointDefinition getOOTBEntryPointDef() {
        // Read the volatile field once, so the null check and the return see the same instance.
        CustomMatchPointDefinition definition = ootbEntryPointDef;
        if (definition == null) {
            POJOMatchRule matchRule = new POJOMatchRule();
            matchRule.setEnabled(true);
            matchRule.setMatchClassType(POJOMatchType.INHERITS_FROM_CLASS);
            matchRule.setClassMatch(new StringMatch(StringMatchType.EQUALS, "org.springframework.integration.handler.AbstractMessageHandler"));
            matchRule.setDisplayName(OOTB_BT_NAME);
            matchRule.setMethodMatch(new StringMatch[]{new StringMatch(StringMatchType.EQUALS, "handleMessage")});
            definition = new CustomMatchPointDefinition();
            definition.setEntryPointTypeString("POJO");
            definition.setAgentType(AgentType.APP_AGENT);
            definition.setBusinessTransactionName(OOTB_BT_NAME);
            definition.setMatchPointRule(matchRule);
            definition.setLocalToAgent();
            // Published only after every setter has run, so readers of the volatile field never
            // see a half-built definition.
            ootbEntryPointDef = definition;
        }
        return definition;
    }

    @Override
    public void bindInterceptors() {
        // Without an injector the two fast interceptors are not bound. The two class-bound
        // interceptors below are bound either way.
        ServiceComponent dagger = LifeCycleManager.getInjector();
        if (dagger != null) {
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.getSpringIntegrationMessageHandlerEntryInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.getSpringIntegrationReceiveEntryInterceptor());
        }
        InterceptorClassRegistryBoot.bindClass(SpringIntegrationReceiveLoopEntryInterceptor.class.getName(), SpringIntegrationReceiveLoopEntryInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(SpringIntegrationMessageChannelExitInterceptor.class.getName(), SpringIntegrationMessageChannelExitInterceptor.class);
    }

    @Override
    public void apply() {
        ruleSetApplier.applyRules();
    }

    @Override
    public void unapply() {
        // Reverses apply through the same RuleSetApplier and rule set.
        ruleSetApplier.unapplyRules();
    }
}
