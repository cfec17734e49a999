package com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSetApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AsyncInstrumentationStrategy;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IRuleApplier;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

/**
 * Applies the Vert.x 3 HTTP rules and binds their interceptors. The async instrumentation strategy in force is kept for the entry side.
 */
public class VertxHttpRuleApplier implements IRuleApplier {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.VertxHttpRuleApplier");
    private final RuleSetApplier ruleSetApplier;

    private final AsyncInstrumentationStrategy asyncInstrumentationStrategy;

    public VertxHttpRuleApplier(IBCIEngineService bciEngineService, AsyncInstrumentationStrategy asyncInstrumentationStrategy) {
        // The rule set is built once here. apply and unapply always act on this same set.
        this.ruleSetApplier = new RuleSetApplier(logger, bciEngineService, new VertxHttpRules().getRuleSet());
        this.asyncInstrumentationStrategy = asyncInstrumentationStrategy;
    }

    /**
     * Only stored and handed out. The applier's own rule handling never consults it.
     */
    public AsyncInstrumentationStrategy getAsyncInstrumentationStrategy() {
        return asyncInstrumentationStrategy;
    }

    /**
     * The interceptors come from the injector, so each rule finds its interceptor's instance
     * bound when the engine calls it.
     */
    @Override
    public void bindInterceptors() {
        // With no injector nothing is bound and the method returns quietly.
        ServiceComponent dagger = LifeCycleManager.getInjector();
        if (dagger != null) {
            // One binding per interceptor class named in VertxHttpRules, twelve in all. A rule
            // added there needs its instance bound here too.
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.vertxMarkerInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.vertxHttpEntryStartInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.vertxHttpMarkerInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.vertxHttpEntryCompletionInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.vertx36PlusInProcessproducerInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.vertxHttpExitInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.vertxHttpErrorCodeInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.vertxHttpStatusCodeConsumerInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.vertxHttpUriTrackingProducerInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.vertxClientConsumerInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.asyncVertxHttpExitPointStartInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.asyncVertxHttpExitPointEndInterceptor());
        }
    }

    @Override
    public void apply() {
        // Applies every rule of the set built in the constructor.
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
        // Removes the same rule set that apply installed.
        ruleSetApplier.unapplyRules();
    }
}
