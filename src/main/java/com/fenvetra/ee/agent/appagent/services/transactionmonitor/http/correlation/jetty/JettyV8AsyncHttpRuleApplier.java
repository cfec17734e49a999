package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.jetty;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSetApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IRuleApplier;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

/**
 * Applies the Jetty 8 async HTTP client rules and binds the interceptors they reference.
 */
public class JettyV8AsyncHttpRuleApplier implements IRuleApplier {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.JettyV8AsyncHttpRuleApplier");
    private final RuleSetApplier ruleSetApplier;

    public JettyV8AsyncHttpRuleApplier(IBCIEngineService bciEngineService) {
        // The rule set is built once here, so apply and unapply always work on the same rules.
        this.ruleSetApplier = new RuleSetApplier(logger, bciEngineService, new JettyV8AsyncHttpRules().getRuleSet());
    }

    /**
     * The interceptors come from the injector, so each rule finds its interceptor's instance
     * bound when the engine calls it.
     */
    @Override
    public void bindInterceptors() {
        ServiceComponent dagger = LifeCycleManager.getInjector();
        // With no injector yet, nothing is bound and the method returns quietly; apply does not
        // check this and still applies the rules.
        if (dagger != null) {
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.jettyV8AsyncHttpExitInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.jettyV8AsyncHttpExitStartInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.jettyV8AsyncHttpExitEndInterceptor());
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
        // Only delegates, so both names apply the same rule set and neither one can drift from the
        // other.
        apply();
    }

    @Override
    public void unapply() {
        ruleSetApplier.unapplyRules();
    }
}
