/*
 * Installs and removes the instrumentation that makes Quarkus scheduled methods into entry points.
 * It builds one rule set with two rules, one for classes annotated ApplicationScoped and one for
 * Singleton. Both rules are limited to methods the Quarkus entry point filter accepts, and both
 * route to QuarkusScheduledInterceptor with one shared POJO rule context. Whether the set is
 * active follows QuarkusConfiguration: applyRules acts only when discovery is on, and
 * rulesChanged, called back by the configuration, applies or removes the set. start binds the
 * interceptor instance for the instrumented code.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.quarkus;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfig;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSetApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ATransformationRuleContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.AMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassAnnotationFilter;
import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotServiceBase;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AEntryPointRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.instrumentation.DynamicRulesManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.transaction.POJOMatchRuleContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndPointConfiguration;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.SplitConfig;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public final class QuarkusRuleApplier extends AEntryPointRuleApplier {

    private static final IADLogger logger =
            ADLoggerFactory.getLogger("com.fenvetra.tm.quarkus.QuarkusRuleApplier");
    private final RuleSetApplier ruleSetApplier;
    /**
     * The field initializer runs before the constructor body, so this filter is already set when
     * createQuarkusRuleSet reads it.
     */
    private final AMethodFilter quarkusEntryPointMethodFilter = new QuarkusEntryPointMethodFilter();
    private final QuarkusConfiguration quarkusConfiguration;

    @Inject
    public QuarkusRuleApplier(IBCIEngineService bciEngine, QuarkusConfiguration quarkusConfiguration) {
        // The rule set is built once here; later calls only apply or remove this same set.
        this.ruleSetApplier = new RuleSetApplier(logger, bciEngine, createQuarkusRuleSet());
        // Links this applier into the configuration so property changes reach rulesChanged; each
        // new applier replaces any earlier link.
        quarkusConfiguration.setQuarkusRuleApplier(this);
        this.quarkusConfiguration = quarkusConfiguration;
    }

    private RuleSet createQuarkusRuleSet() {
        // One context object is shared by both rules, so both class annotations lead to the same
        // match point definition.
        ATransformationRuleContext quarkusScheduledRuleContext = createQuarkusScheduledRuleContext();

        // The two rules differ only in the class annotation they require.
        Set<TransformationRule> rules = new HashSet<TransformationRule>();

        // Create the Rule -------------------------------
        // Class is ApplicationScoped
        MatchClassAnnotationFilter classFilter =
                new MatchClassAnnotationFilter(QuarkusConstants.APPLICATION_SCOPED_ANNOTATION,
                        quarkusEntryPointMethodFilter);

        TransformationRule transformationRule =
                new TransformationRule(classFilter, QuarkusScheduledInterceptor.class);
        transformationRule.setTransformationRuleContext(quarkusScheduledRuleContext);

        rules.add(transformationRule);

        // Class is Singleton
        MatchClassAnnotationFilter classFilter1 =
                new MatchClassAnnotationFilter(QuarkusConstants.SINGLETON_SCOPED_ANNOTATION,
                        quarkusEntryPointMethodFilter);

        TransformationRule transformationRule1 =
                new TransformationRule(classFilter1, QuarkusScheduledInterceptor.class);
        transformationRule1.setTransformationRuleContext(quarkusScheduledRuleContext);

        rules.add(transformationRule1);

        return new RuleSet(QuarkusRuleApplier.class.getName(), rules);
    }

    private ATransformationRuleContext createQuarkusScheduledRuleContext() {
        SplitConfig quarkusScheduledSplit = new SplitConfig();
        quarkusScheduledSplit.setSplitOperationType(8);

        POJOMatchRule quarkusScheduledMatchRule = new POJOMatchRule();
        // The single split config goes onto the match rule as a one-element array.
        quarkusScheduledMatchRule.setSplitConfig(new SplitConfig[]{quarkusScheduledSplit});

        CustomMatchPointDefinition quarkusScheduledMatchDef = new CustomMatchPointDefinition();
        quarkusScheduledMatchDef.setName(QuarkusConstants.QUARKUS_BEAN_POJO_NAME);
        quarkusScheduledMatchDef.setMatchPointRule(quarkusScheduledMatchRule);

        return new POJOMatchRuleContext(quarkusScheduledMatchDef);
    }

    @Override
    public void applyRules() {
        // At startup nothing is applied while discovery is off; turning it on later goes through
        // rulesChanged instead.
        if (quarkusConfiguration.isScheduledAnnotationDiscovery()) {
            ruleSetApplier.applyRules();
        } else {
            logger.info("Quarkus bean instrumentation is not applied");
        }
    }

    /**
     * Unlike applyRules, this also removes the rule set when discovery is off, so a change from
     * true to false undoes earlier instrumentation.
     */
    public void rulesChanged() {
        if (quarkusConfiguration.isScheduledAnnotationDiscovery()) {
            ruleSetApplier.applyRules();
            logger.info("Quarkus bean instrumentation applied");
        } else {
            ruleSetApplier.unapplyRules();
            logger.info("Quarkus bean instrumentation un-applied");
        }
    }

    @Override
    public void init(IServiceConfig serviceConfig, IConfigManager mgr) {
        // nothing to do here
    }

    @Override
    public void start(DynamicRulesManager dynamicRulesManager, IBCIEngineService bciEngine,
            ITransactionSnapshotServiceBase snapshotService, TransactionMatchPointConfig txMatchPointConfig,
            ServiceEndPointConfiguration serviceEndPointConfig) {

        // With no injector, the interceptor is not bound and this method does nothing.
        ServiceComponent injector = LifeCycleManager.getInjector();
        if (injector != null) {
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(injector.quarkusScheduledInterceptor());
        }
    }
}
