/*
 * Adds and removes the Java HTTP client instrumentation rule set and registers its five
 * interceptors. The rule applier is built only on Java 11 or later; on older runtimes it stays
 * null, and apply and unapply then do nothing. Interceptors come as ready instances from the
 * Dagger component when LifeCycleManager has one. Otherwise the interceptor classes are bound by
 * name.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.java11;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSetApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IRuleApplier;
import com.fenvetra.ee.agent.util.JavaVersionUtil;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

public class Java11ClientRuleApplier implements IRuleApplier {
    private static final IADLogger logger = ADLoggerFactory
            .getLogger("com.fenvetra.tm.async.java11.client.Java11ClientRuleApplier");
    private final RuleSetApplier ruleSetApplier;

    /**
     * Java11ClientRules is only built after the version check passes, so older runtimes never
     * create the rule set.
     */
    public Java11ClientRuleApplier(IBCIEngineService bciEngine) {
        if (JavaVersionUtil.isJava11orHigher()){
            this.ruleSetApplier = new RuleSetApplier(logger, bciEngine, new Java11ClientRules().getRuleSet());
        } else {
            logger.debug("Not applying Java11 Async Client Rules, Java Version is lower than 11");
            this.ruleSetApplier = null;
        }
    }

    @Override
    public void bindInterceptors() {
        // A null injector means no component is available, so the else branch binds classes
        // instead of prebuilt instances.
        ServiceComponent dagger = LifeCycleManager.getInjector();
        if (dagger != null) {
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.java11StoreMetadataInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.java11SyncClientInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.java11ExitInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.asyncJava11ExitStartInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.asyncJava11ExitEndInterceptor());
        } else {
            // Each class is registered under its own fully qualified name, so the name string and
            // the class always match.
            InterceptorClassRegistryBoot.bindClass(Java11StoreMetadataInterceptor.class.getName(),
                    Java11StoreMetadataInterceptor.class);
            InterceptorClassRegistryBoot.bindClass(Java11SyncClientInterceptor.class.getName(),
                    Java11SyncClientInterceptor.class);
            InterceptorClassRegistryBoot.bindClass(Java11AsyncClientExitInterceptor.class.getName(),
                    Java11AsyncClientExitInterceptor.class);
            InterceptorClassRegistryBoot.bindClass(Java11AsyncClientExitStartInterceptor.class.getName(),
                    Java11AsyncClientExitStartInterceptor.class);
            InterceptorClassRegistryBoot.bindClass(Java11AsyncClientExitEndInterceptor.class.getName(),
                    Java11AsyncClientExitEndInterceptor.class);

        }
    }

    /**
     * The null check covers runtimes below Java 11, where no rules were ever built to remove.
     */
    @Override
    public void unapply() {
        if (ruleSetApplier != null) {
            ruleSetApplier.unapplyRules();
        }
    }

    /**
     * With no applier on runtimes below Java 11, apply is a no-op, even though bindInterceptors
     * still registers interceptors.
     */
    @Override
    public void apply() {
        if (ruleSetApplier != null) {
            ruleSetApplier.applyRules();
        }
    }
}
