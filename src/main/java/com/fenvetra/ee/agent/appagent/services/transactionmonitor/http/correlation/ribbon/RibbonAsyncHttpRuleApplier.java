package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ribbon;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSetApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IRuleApplier;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

/**
 * Applies and removes the Ribbon HTTP rules (synchronous RestClient exits and async RxNetty requests)
 * and binds the interceptors they reference. Nothing is applied when BCI is not allowed for the HTTP exit
 * point.
 */
public class RibbonAsyncHttpRuleApplier implements IRuleApplier {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.ws.http.RibbonAsyncHttpRuleApplier");
    private final RuleSetApplier ruleSetApplier;
    /**
     * Fixed at construction; a later change of permission does not reach this applier.
     */
    private final boolean bciAllowed;

    public RibbonAsyncHttpRuleApplier(IBCIEngineService bciEngineService, boolean bciAllowed) {
        // The rule set is built once, so unapply removes the same rules apply added.
        this.ruleSetApplier = new RuleSetApplier(logger, bciEngineService, new RibbonHttpRules().getRuleSet());
        this.bciAllowed = bciAllowed;
    }

    @Override
    public void bindInterceptors() {
        ServiceComponent dagger = LifeCycleManager.getInjector();
        if (dagger != null) {
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.getRibbonHttpExitInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.asyncRibbonExitPointStartInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.asyncRibbonExitPointEndInterceptor());
            // The error and consumer interceptors are bound here too, alongside the exit, async
            // start and async end ones.
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.getRibbonErrorInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.ribbonConsumerInterceptor());
        }
    }

    @Override
    public void apply() {
        // Only apply checks the flag; bindInterceptors and unapply still run when BCI is not
        // allowed.
        if (!bciAllowed) {
            logger.debug("BCI is not allowed for HTTP exits; Ribbon rules are not applied");
            return;
        }
        ruleSetApplier.applyRules();
    }

    @Override
    public void unapply() {
        ruleSetApplier.unapplyRules();
    }
}
