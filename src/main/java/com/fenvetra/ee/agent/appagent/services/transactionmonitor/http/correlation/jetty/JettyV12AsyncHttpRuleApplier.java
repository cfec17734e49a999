/*
 * Installs and removes the Jetty 12 async HTTP instrumentation rules and binds the interceptor
 * instances those rules call into. The rule set is built once, in the constructor, from
 * JettyV12AsyncExitHttpRules and wrapped in a RuleSetApplier. apply and unapply just delegate to
 * that applier. bindInterceptors fetches four interceptors from the Dagger component and registers
 * each with the fast interceptor registry.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.jetty;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSetApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IRuleApplier;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

public class JettyV12AsyncHttpRuleApplier implements IRuleApplier {

	private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.ws.http.JettyV8AsyncHttpRuleApplier");
	/**
	 * Created once, holding the bytecode engine and the rule set, so apply and unapply act on the
	 * same rules.
	 */
	private RuleSetApplier jettyV12RuleApplier;
	
	
    public JettyV12AsyncHttpRuleApplier(IBCIEngineService bciEngineService) {
    	jettyV12RuleApplier = new RuleSetApplier(logger, bciEngineService, new JettyV12AsyncExitHttpRules().getRuleSet());
    }

    @Override
    public void bindInterceptors() {
        ServiceComponent dagger = LifeCycleManager.getInjector();
        // When no Dagger component is available, nothing is bound and the call returns quietly.
        if( dagger != null)
        {
            // The four interceptors are fetched from the component and bound one after another;
            // the start and end interceptors come first.
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.getJettyV12AsyncHttpExitStartInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.getJettyV12AsyncHttpExitEndInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.getJettyV12HttpExitInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.getJettyV12AsyncExitProducerInterceptor());
        }
    }

    @Override
    public void unapply() {
    	jettyV12RuleApplier.unapplyRules();
    }

    @Override
    public void apply() {
    	jettyV12RuleApplier.applyRules();
    }
}
