package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.netty;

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

/**
 * Applies the Reactor Netty HTTP client rules and binds their interceptors.
 */
@Singleton
public class ReactorNettyExitRuleApplier implements IRuleApplier {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.ReactorNettyExitRuleApplier");
    private final RuleSetApplier ruleSetApplier;

    @Inject
    public ReactorNettyExitRuleApplier(IBCIEngineService bciEngineService) {
        // The rule set is built once at construction; apply and unapply both work on that same
        // set.
        this.ruleSetApplier = new RuleSetApplier(logger, bciEngineService, new ReactorNettyExitRules().getRuleSet());
    }

    /**
     * The interceptors come from the injector, so each rule finds its interceptor's instance
     * bound when the engine calls it.
     */
    @Override
    public void bindInterceptors() {
        // With no injector, nothing is bound and the method returns without error.
        ServiceComponent dagger = LifeCycleManager.getInjector();
        if (dagger != null) {
            // This is the only interceptor in ReactorNettyExitRules. A rule with another
            // interceptor needs its instance bound here as well.
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.reactorNettyExitConsumerInterceptor());
        }
    }

    @Override
    public void apply() {
        ruleSetApplier.applyRules();
    }

    /**
     * Same as apply, under the name the servlet rule applier calls.
     */
    public void applyRules() {
        apply();
    }

    @Override
    public void unapply() {
        // Removes the same rule set apply added.
        ruleSetApplier.unapplyRules();
    }
}
