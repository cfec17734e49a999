package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.transaction;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfig;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.BCIRuleApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.UnableToRetransformException;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassAnnotationFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchInterfaceFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchSuperClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotServiceBase;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AEntryPointRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.instrumentation.DynamicRulesManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndPointConfiguration;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Turns the POJO custom match rules of the transaction configuration (and of the transient
 * live-mode configuration and the service endpoints) into transformation rules. Every rule routes
 * the matched methods to {@link TurboPOJOIdentifier}, with a {@link TurboPOJOIdentifierContext}
 * that carries the rule's definition and the business transaction name. Each call to
 * {@link #applyRules()} replaces the previous set.
 */
@Singleton
public class POJORuleApplier extends AEntryPointRuleApplier {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.pojo.POJORuleApplier");

    /**
     * Volatile because start and the setters may run on threads other than the one calling
     * applyRules. Each method reads a field once into a local, so a single pass sees a single
     * value.
     */
    private volatile IBCIEngineService bciEngine;
    private volatile BCIRuleApplier ruleApplier;
    private volatile TransactionMatchPointConfig transactionMatchPointConfig;
    private volatile ServiceEndPointConfiguration serviceEndPointConfig;

    @Inject
    public POJORuleApplier() {
    }

    @Override
    public void init(IServiceConfig serviceConfig, IConfigManager configManager) {
    }

    @Override
    public void start(DynamicRulesManager dynamicRulesManager, IBCIEngineService bciEngine,
                      ITransactionSnapshotServiceBase snapshotService, TransactionMatchPointConfig transactionMatchPointConfig,
                      ServiceEndPointConfiguration serviceEndPointConfiguration) {
        this.bciEngine = bciEngine;
        this.ruleApplier = new BCIRuleApplier(logger, bciEngine);
        this.transactionMatchPointConfig = transactionMatchPointConfig;
        this.serviceEndPointConfig = serviceEndPointConfiguration;
        // TurboPOJOIdentifier is bound under its class name at start, which happens before
        // applyRules can run with a non-null applier.
        InterceptorClassRegistryBoot.bindClass(TurboPOJOIdentifier.class.getName(), TurboPOJOIdentifier.class);
    }

    public void setTransactionMatchPointConfig(TransactionMatchPointConfig transactionMatchPointConfig) {
        // Takes effect only at the next applyRules call.
        this.transactionMatchPointConfig = transactionMatchPointConfig;
    }

    public void setServiceEndPointConfig(ServiceEndPointConfiguration serviceEndPointConfig) {
        // Takes effect only at the next applyRules call.
        this.serviceEndPointConfig = serviceEndPointConfig;
    }

    /**
     * Replaces the applied POJO rules with those of the current configurations. Does nothing
     * before start.
     */
    @Override
    public synchronized void applyRules() {
        BCIRuleApplier applier = this.ruleApplier;
        // The applier is null until start, so any call before start does nothing.
        if (applier == null) {
            return;
        }
        List<TransformationRule> rules = createRules();
        try {
            // Start, apply each rule, finish: the new set replaces the previous one as a whole.
            applier.startApplyingNewSet();
            for (TransformationRule rule : rules) {
                applier.applyInterceptor(rule);
            }
            applier.finishApplyingNewSet();
        } catch (UnableToRetransformException e) {
            // On a retransformation failure the error is logged and the method returns normally,
            // without reaching finishApplyingNewSet.
            e.sendError(logger, getClass().getSimpleName() + ".applyRules()");
        }
    }

    /**
     * The transformation rules for every enabled POJO definition: configured transactions first,
     * then transient ones, then service endpoints.
     */
    public List<TransformationRule> createRules() {
        List<TransformationRule> rules = new ArrayList<TransformationRule>();
        TransactionMatchPointConfig config = transactionMatchPointConfig;
        // A missing or disabled transaction configuration adds no rules of its own. Transient and
        // service endpoint rules are still added.
        if (config != null && config.isEnabled()) {
            addRules(rules, config.getCustomMatchPointDefinitions(), false, false);
        }
        TransactionMatchPointConfig transientConfig = getTransientBTMatchPointConfig();
        // Transient rules are added whether or not the main configuration is enabled.
        if (transientConfig != null) {
            addRules(rules, transientConfig.getCustomMatchPointDefinitions(), true, false);
        }
        ServiceEndPointConfiguration sepConfig = serviceEndPointConfig;
        if (sepConfig != null && sepConfig.isEnabled()) {
            addRules(rules, sepConfig.getCustomMatchPointDefinitions(), false, true);
        }
        return rules;
    }

    private void addRules(List<TransformationRule> rules, List<CustomMatchPointDefinition> definitions,
                          boolean transientBT, boolean serviceEndPoint) {
        if (definitions == null) {
            return;
        }
        for (CustomMatchPointDefinition definition : definitions) {
            // Null definitions and definitions whose match rule is not a POJO rule are skipped
            // without logging.
            if (definition == null || !(definition.getMatchPointRule() instanceof POJOMatchRule)) {
                continue;
            }
            POJOMatchRule rule = (POJOMatchRule) definition.getMatchPointRule();
            // When no business transaction name is set, the definition's own name is used.
            String btName = definition.getBusinessTransactionName() != null
                    ? definition.getBusinessTransactionName() : definition.getName();
            // One context is shared by all the filters built from the same definition.
            TurboPOJOIdentifierContext context = new TurboPOJOIdentifierContext(definition,
                    btName, null, false, transientBT, serviceEndPoint);
            for (ClassMethodFilter filter : createFilters(rule)) {
                TransformationRule transformationRule = new TransformationRule(filter, TurboPOJOIdentifier.class);
                transformationRule.setTransformationRuleContext(context);
                rules.add(transformationRule);
            }
        }
    }

    /**
     * One filter per method match of the rule (a rule without method matches covers every method).
     */
    static List<ClassMethodFilter> createFilters(POJOMatchRule rule) {
        List<ClassMethodFilter> filters = new ArrayList<ClassMethodFilter>();
        StringMatchBoot classMatch = toBoot(rule.getClassMatch());
        // A class match with a missing match, type or pattern produces no filters, and the rule is
        // only logged.
        if (classMatch == null) {
            logger.info("POJO rule without a class match is skipped: " + rule);
            return filters;
        }
        List<StringMatchBoot> methodMatches = new ArrayList<StringMatchBoot>();
        if (rule.getMethodMatch() != null) {
            for (StringMatch methodMatch : rule.getMethodMatch()) {
                StringMatchBoot boot = toBoot(methodMatch);
                // A method match with no type or no pattern is dropped, and the remaining matches
                // are still used.
                if (boot != null) {
                    methodMatches.add(boot);
                }
            }
        }
        if (methodMatches.isEmpty()) {
            // If no usable method match is left, even when some were given, a NOT_EMPTY match on
            // an empty pattern stands for every method.
            methodMatches.add(new StringMatchBoot(StringMatchBootType.NOT_EMPTY, ""));
        }
        // An unset class match type means a plain class-name match.
        POJOMatchType type = rule.getMatchClassType() == null ? POJOMatchType.MATCHES_CLASS : rule.getMatchClassType();
        for (StringMatchBoot methodMatch : methodMatches) {
            // Each method match gives one filter of the class match type. For example, three
            // usable method matches give three filters.
            switch (type) {
                case MATCHES_CLASS:
                    filters.add(new MatchClassNameFilter(classMatch, methodMatch));
                    break;
                case IMPLEMENTS_INTERFACE:
                    filters.add(new MatchInterfaceFilter(classMatch, methodMatch));
                    break;
                case EXTENDS_CLASS:
                    filters.add(new MatchSuperClassNameFilter(classMatch, methodMatch));
                    break;
                case HAS_CLASS_ANNOTATION:
                    filters.add(new MatchClassAnnotationFilter(classMatch, methodMatch));
                    break;
                default:
                    // Any other match type is logged once per method match and produces no filter.
                    logger.info("POJO match type " + type + " is not instrumented: " + rule);
                    break;
            }
        }
        return filters;
    }

    private static StringMatchBoot toBoot(StringMatch match) {
        if (match == null || match.getMatchType() == null || match.getMatchPattern() == null) {
            return null;
        }
        // The boot type is looked up by the same constant name, and the inverse flag is carried
        // over. If a type has no boot constant, valueOf throws IllegalArgumentException, and
        // nothing on the way out of applyRules catches it.
        return new StringMatchBoot(StringMatchBootType.valueOf(match.getMatchType().name()),
                match.getMatchPattern(), match.isInverse());
    }

    IBCIEngineService getBciEngine() {
        return bciEngine;
    }
}
