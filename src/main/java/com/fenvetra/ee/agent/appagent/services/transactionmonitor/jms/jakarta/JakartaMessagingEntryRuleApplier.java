/*
 * Installs and removes the Jakarta Messaging entry rules through the IBCIEngineService, and
 * registers the listener interceptor instance that those rules name. The constructor builds one
 * RuleSetApplier from the injected rule set, and apply and unapply both delegate to it.
 * bindInterceptors fetches the interceptor from the LifeCycleManager injector and hands it to the
 * fast-interceptor registry.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.jakarta;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSetApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IRuleApplier;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class JakartaMessagingEntryRuleApplier implements IRuleApplier {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.JakartaMessagingEntryRuleApplier");

    private final RuleSetApplier ruleSetApplier;

    @Inject
    public JakartaMessagingEntryRuleApplier(IBCIEngineService ibciEngineService,
                                            JakartaMessagingEntryRules jakartaMessagingEntryRules) {
        ruleSetApplier = new RuleSetApplier(logger, ibciEngineService, jakartaMessagingEntryRules.getRuleSet());
    }

    @Override
    public void bindInterceptors() {
        ServiceComponent dagger = LifeCycleManager.getInjector();
        // When no injector is available, binding is skipped without error, so the interceptor
        // stays unregistered.
        if (dagger != null) {
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.jakartaMessageListenerInterceptor());
        }
    }

    @Override
    public void apply() {
        // The rules applied here are the set captured at construction, so they are built once for
        // each applier.
        ruleSetApplier.applyRules();
    }

    @Override
    public void unapply() {
        ruleSetApplier.unapplyRules();
    }
}
