package com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.message.v4;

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
 * Applies the Vert.x 4 event bus rules and binds the interceptors they reference; the exit
 * interceptors bound are the sync or async ones the rules were built with.
 */
@Singleton
public class VertxV4MessageRuleApplier implements IRuleApplier {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.vertx.message.v4.VertxV4MessageRuleApplier");

    private final RuleSetApplier ruleSetApplier;
    private final boolean isAsync;

    @Inject
    public VertxV4MessageRuleApplier(IBCIEngineService bciEngine, VertxV4MessageRules rules) {
        // The flag is taken from the rules object rather than read from configuration again, so
        // the interceptors bound are always those the rules reference.
        this.isAsync = rules.isAsync();
        this.ruleSetApplier = new RuleSetApplier(logger, bciEngine, rules.getRuleSet());
    }

    @Override
    public void bindInterceptors() {
        // If there is no injector yet, nothing is bound.
        ServiceComponent dagger = LifeCycleManager.getInjector();
        if (dagger != null) {
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.vertxV4MessageEntryInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.vertxV4MessageReplyEntryPoint());
            // The two branches must match the pairs chosen in VertxV4MessageRules.createRuleSet. A
            // rule whose interceptor class is not bound would have no instance to call.
            if (isAsync) {
                FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.vertxMessageAsyncExitInterceptor());
                FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.vertxMessageAsyncReplyExitInterceptor());
            } else {
                FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.vertxMessageExitInterceptor());
                FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.vertxV4MessageReplyExitInterceptor());
            }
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
