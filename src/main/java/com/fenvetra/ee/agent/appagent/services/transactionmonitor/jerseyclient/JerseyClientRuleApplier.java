/*
 * Applies and removes the Jersey client instrumentation rules through one RuleSetApplier built
 * from JerseyClientRules. Separately, it binds four interceptor instances taken from the lifecycle
 * injector into the boot-side fast interceptor registry.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jerseyclient;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSetApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IRuleApplier;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

public class JerseyClientRuleApplier implements IRuleApplier {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.async.jerseyclient.JerseyClientRuleApplier");

    private final RuleSetApplier ruleSetApplier;

    public JerseyClientRuleApplier(IBCIEngineService bciEngineService ) {
        // The rule set is fetched once here; apply and unapply both reuse the same applier and
        // rules.
        ruleSetApplier = new RuleSetApplier(logger, bciEngineService,
                new JerseyClientRules().getRuleSet());
    }

    @Override
    public void bindInterceptors() {
        ServiceComponent dagger = LifeCycleManager.getInjector();
        // With no injector available, the method returns without binding anything and without
        // logging, so the four interceptors stay unbound until it is called again with an injector
        // present.
        if (dagger != null) {
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.getJaxRsRxExitPointInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.getJaxRsRxExitStartInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.getJaxRsRxExitEndInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.syncJerseyClientExitInterceptor());
        }
    }

    @Override
    public void apply() {
        ruleSetApplier.applyRules();
    }

    @Override
    public void unapply() {
        ruleSetApplier.unapplyRules();
    }
}
