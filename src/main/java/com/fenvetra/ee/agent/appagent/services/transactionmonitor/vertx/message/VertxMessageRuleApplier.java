/*
 * Builds the bytecode transformation rules that attach Vert.x event bus classes to message entry
 * and exit interceptors, and binds the matching interceptor instances into the fast interceptor
 * registry. The constructor reads the async-exit setting once. That one flag picks both the exit
 * interceptor class named in the rules and the exit interceptor instance that bindInterceptors
 * binds, so the two always agree. The rule set is built in the constructor, and applyRules only
 * hands that prebuilt set to RuleSetApplier.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.message;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSetApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class VertxMessageRuleApplier implements VertxMessageConstants {
    /**
     * Shared with RuleSetApplier, so its messages about these rules appear under this logger name.
     */
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.vertx.message.VertxMessageRuleApplier");

    private final RuleSetApplier ruleSetApplier;
    /**
     * Final, so a later change to the exit-type configuration affects neither the rules nor the
     * bound interceptors of this instance.
     */
    private final boolean isAsync;

    // Used by Dagger DI to instantiate this class
    @Inject
    public VertxMessageRuleApplier(IBCIEngineService bciEngine, VertxMessageExitTypeConfiguration vertxMessageExitTypeConfiguration) {
        // Must be assigned before createVertxRules runs on the next line, because
        // addMessageExitRules reads it; in the other order the field would still be false and the
        // sync exit interceptor would always be chosen.
        isAsync = vertxMessageExitTypeConfiguration.isAsyncEnabled();
        ruleSetApplier = new RuleSetApplier(logger, bciEngine, createVertxRules());
    }

    public void bindInterceptors() {
        // The injector may be null; in that case nothing is bound and the method returns quietly.
        ServiceComponent dagger = LifeCycleManager.getInjector();
        if (dagger != null) {
            FastInterceptorClassRegistryBoot
                    .bindFastInterceptorInstance(dagger.vertxMessageEntryInterceptor());
            // Binds exactly one exit interceptor, the same one the exit rules refer to.
            if (isAsync)
            {
                FastInterceptorClassRegistryBoot
                        .bindFastInterceptorInstance(dagger.vertxMessageAsyncExitInterceptor());
            }
            else
            {
                FastInterceptorClassRegistryBoot
                        .bindFastInterceptorInstance(dagger.vertxMessageExitInterceptor());
            }
        }
    }

    public void applyRules() {
        ruleSetApplier.applyRules();
    }

    private RuleSet createVertxRules() {
        // Collects the one entry rule and the two exit rules into one named set.
        Set<TransformationRule> rules = new HashSet<TransformationRule>();
        addMessageEntryRules(rules);
        addMessageExitRules(rules);

        return new RuleSet("Vert.x Message Rules", rules);
    }

    private void addMessageEntryRules(Set<TransformationRule> rules) {

        // register Message entry points
        StringMatchBoot classNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS,
                "io.vertx.core.eventbus.impl.HandlerRegistration");
        // Both matchers use exact equality, so only a method named exactly deliver on a class
        // named exactly HandlerRegistration is matched.
        StringMatchBoot methodNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS,
        		"deliver");
        MatchClassNameFilter classNameFilter = new MatchClassNameFilter(classNameMatcher,
                methodNameMatcher);
        TransformationRule rule = new TransformationRule(classNameFilter,
                VertxMessageEntryInterceptor.class);
        rules.add(rule);

    }

    private void addMessageExitRules(Set<TransformationRule> rules) {

        // register Message exit points
        StringMatchBoot classNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS,
                "io.vertx.core.eventbus.impl.EventBusImpl");
        StringMatchBoot methodNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS,
                "sendOrPubInternal");
        MatchClassNameFilter classNameFilter = new MatchClassNameFilter(classNameMatcher,
                methodNameMatcher);
        // Uses the same ternary as the reply rule below, so both exit rules always point at one
        // interceptor class.
        TransformationRule rule = new TransformationRule(classNameFilter,
                isAsync?VertxMessageAsyncExitInterceptor.class:VertxMessageExitInterceptor.class);
        rules.add(rule);

        // register Message reply exit points
        classNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS,
                "io.vertx.core.eventbus.impl.MessageImpl");
        methodNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS,
                "sendReply");
        classNameFilter = new MatchClassNameFilter(classNameMatcher,
                methodNameMatcher);
        rule = new TransformationRule(classNameFilter,
                isAsync?VertxMessageAsyncExitInterceptor.class:VertxMessageExitInterceptor.class);
        rules.add(rule);
    }

}
