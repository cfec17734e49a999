package com.fenvetra.ee.agent.appagent.services.transactionmonitor.wso2;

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
 * Applies the WSO2 HTTP rules and binds their interceptors.
 */
@Singleton
public class WSO2HttpRuleApplier implements IRuleApplier {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.WSO2HttpRuleApplier");
    private final RuleSetApplier ruleSetApplier;

    @Inject
    public WSO2HttpRuleApplier(IBCIEngineService bciEngineService) {
        // The rule set is built once here, so each rule applier holds its own WSO2HttpRules
        // instance.
        this.ruleSetApplier = new RuleSetApplier(logger, bciEngineService, new WSO2HttpRules().getRuleSet());
    }

    /**
     * The interceptors come from the injector, so each rule finds its interceptor's instance
     * bound when the engine calls it.
     */
    @Override
    public void bindInterceptors() {
        // When no injector exists yet, nothing is bound and the call returns quietly.
        ServiceComponent dagger = LifeCycleManager.getInjector();
        // A rule added to WSO2HttpRules needs its interceptor bound here too, or the engine finds
        // no instance for it.
        if (dagger != null) {
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.wso2HttpEntryInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.wso2HttpEntryCompletionInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.wso2HttpErrorCodeInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.wso2HttpExitInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.wso2HttpExitStartInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.wso2HttpExitEndInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.wso2ConsumerInterceptor());
        }
    }

    @Override
    public void apply() {
        // Applying and unapplying both go through the one RuleSetApplier built in the constructor.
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
        ruleSetApplier.unapplyRules();
    }
}
