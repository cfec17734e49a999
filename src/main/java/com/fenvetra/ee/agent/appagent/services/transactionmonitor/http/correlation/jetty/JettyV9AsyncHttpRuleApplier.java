/*
 * Connects the Jetty 9 async HTTP rule set to the BCI engine and registers the three Jetty 9 exit
 * interceptors. The RuleSetApplier is built once in the constructor, and apply and unapply both
 * delegate to it. bindInterceptors binds instances from the injector when one exists, and
 * otherwise binds each class under its own class name.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.jetty;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSetApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IRuleApplier;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

public class JettyV9AsyncHttpRuleApplier implements IRuleApplier {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.ws.http.JettyV9AsyncHttpRuleApplier");
    /**
     * Created in the constructor and never reassigned, so apply and unapply work on the same rule
     * set.
     */
    private RuleSetApplier jettyV9RuleApplier;

    public JettyV9AsyncHttpRuleApplier(IBCIEngineService bciEngineService) {
        jettyV9RuleApplier = new RuleSetApplier(logger, bciEngineService, new JettyV9AsyncHttpRules().getRuleSet());
    }

    @Override
    public void bindInterceptors() {
        // The injector may be null; in that case the branch below binds classes instead of
        // instances.
        ServiceComponent dagger = LifeCycleManager.getInjector();

        if (dagger != null) {
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.jettyV9HttpExitInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.jettyV9AsyncHttpExitStartInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.jettyV9AsyncHttpExitEndInterceptor());
        } else {
            // Each class is bound with its fully qualified name as the key.
            InterceptorClassRegistryBoot.bindClass(JettyV9HttpExitInterceptor.class.getName(), JettyV9HttpExitInterceptor.class);
            InterceptorClassRegistryBoot.bindClass(JettyV9AsyncHttpExitStartInterceptor.class.getName(), JettyV9AsyncHttpExitStartInterceptor.class);
            InterceptorClassRegistryBoot.bindClass(JettyV9AsyncHttpExitEndInterceptor.class.getName(), JettyV9AsyncHttpExitEndInterceptor.class);
        }
    }

    @Override
    public void unapply() {
        // Delegates removal of the rules to the same applier that applied them.
        jettyV9RuleApplier.unapplyRules();
    }

    @Override
    public void apply() {
        jettyV9RuleApplier.applyRules();
    }
}
