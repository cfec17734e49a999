/*
 * Connects the OkHttp rule set to the instrumentation engine and registers the interceptors those
 * rules name. The constructor wraps the rule set from OkHttpClientRules in a RuleSetApplier, and
 * apply and unapply hand off to it. bindInterceptors registers seven interceptor classes, either
 * as injected instances or, when there is no injector, as classes keyed by their fully qualified
 * names.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.okhttp;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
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
 * Applies/Unapplies rules for OkHttp Client
 */
@Singleton
public class OkHttpRuleApplier implements IRuleApplier
{
    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.okhttp.client.OkHttpRuleApplier");

    private final RuleSetApplier ruleSetApplier;

    @Inject
    public OkHttpRuleApplier(IBCIEngineService bciEngineService, OkHttpClientRules okHttpClientRules) {
        // The rule set is fetched once here. Because OkHttpClientRules builds it in its
        // constructor, this applier holds the same RuleSet for its whole life.
        this.ruleSetApplier = new RuleSetApplier(logger, bciEngineService, okHttpClientRules.getRuleSet());
    }

    @Override
    public void bindInterceptors()
    {
        // Bind injected instances when the injector is available, otherwise register the classes
        ServiceComponent genericComponent = LifeCycleManager.getInjector();
        // A null injector means no instances can be obtained, so the else branch registers the
        // classes instead. Both branches list the same seven interceptors; keep them in step when
        // one is added or removed.
        if (genericComponent != null) {

            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(genericComponent.okHttpTransactionDecorator());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(genericComponent.okHttpResponseTimeInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(genericComponent.okHttpV3And4ExitPointInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(genericComponent.okHttpV3And4AsyncExitPointInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(genericComponent.okHttpV3AndV4AsyncExitStartInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(genericComponent.okHttpV3AndV4AsyncExitEndInterceptor());

             // Open AI
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(genericComponent.openAIExitInterceptor());

        } else {

            // The key is each class's getName(), so renaming or moving a class changes the key it
            // is registered under.
            InterceptorClassRegistryBoot.bindClass(OkHttpTransactionDecorator.class.getName(), OkHttpTransactionDecorator.class);
            InterceptorClassRegistryBoot.bindClass(OkHttpResponseTimeInterceptor.class.getName(), OkHttpResponseTimeInterceptor.class);
            InterceptorClassRegistryBoot.bindClass(OkHttpV3And4ExitPointInterceptor.class.getName(), OkHttpV3And4ExitPointInterceptor.class);
            InterceptorClassRegistryBoot.bindClass(OkHttpV3And4AsyncExitPointInterceptor.class.getName(), OkHttpV3And4AsyncExitPointInterceptor.class);
            InterceptorClassRegistryBoot.bindClass(OkHttpV3AndV4AsyncExitStartInterceptor.class.getName(), OkHttpV3AndV4AsyncExitStartInterceptor.class);
            InterceptorClassRegistryBoot.bindClass(OkHttpV3AndV4AsyncExitEndInterceptor.class.getName(), OkHttpV3AndV4AsyncExitEndInterceptor.class);

            // Open AI
            InterceptorClassRegistryBoot.bindClass(OpenAIExitInterceptor.class.getName(), OpenAIExitInterceptor.class);

        }
    }

    @Override
    public void apply()
    {
        // Delegates to the RuleSetApplier built in the constructor; bindInterceptors is separate
        // and is not called from here.
        ruleSetApplier.applyRules();
    }

    @Override
    public void unapply()
    {
        // Reverses apply through the same RuleSetApplier and rule set.
        ruleSetApplier.unapplyRules();
    }

}
