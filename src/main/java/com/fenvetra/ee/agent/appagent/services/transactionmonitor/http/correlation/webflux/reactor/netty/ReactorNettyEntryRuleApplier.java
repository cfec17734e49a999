package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.netty;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSetApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IRuleApplier;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

/**
 * Applies the Reactor Netty HTTP server rules and binds their interceptors.
 */
public class ReactorNettyEntryRuleApplier implements IRuleApplier {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.ReactorNettyEntryRuleApplier");
    private final RuleSetApplier ruleSetApplier;

    public ReactorNettyEntryRuleApplier(IBCIEngineService bciEngineService) {
        // The rule set is built once at construction; apply and unapply both work on that same
        // set.
        this.ruleSetApplier = new RuleSetApplier(logger, bciEngineService, new ReactorNettyEntryRules().getRuleSet());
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
            // These five cover every interceptor class in ReactorNettyEntryRules. A new rule with
            // a new interceptor needs its instance bound here too. Both entry versions are bound
            // whichever Netty package is present.
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.reactorNettyAsyncEntryStartInterceptorV08x());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.reactorNettyAsyncEntryStartInterceptorV07x());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.reactorNettyAsyncEntryCompletionInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.reactorNettyHttpErrorCodeInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.reactorNettyHttp404ErrorCodeInterceptor());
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
