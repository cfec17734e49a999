/*
 * Resolves which custom business-transaction match rule, if any, applies to a match-point payload,
 * and returns the outcome as a ResolvedTransaction. resolveCustomTransaction first tries the POJO
 * rules held in the BCI engine's transformation info for the given transformation id, keeping only
 * those whose transient and service-endpoint flags fit and sorting them with the shared
 * comparator. Only if that gives nothing does it scan the supplied custom definitions against the
 * payload. Both paths go through matchRulesByPayload, where the first enabled rule that matches
 * wins, and through matchRuleAndPopulateMatchNames, where a matcher that also resolves names can
 * supply the transaction name or defer identification.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.google.common.annotations.VisibleForTesting;
import com.fenvetra.ee.agent.appagent.services.bciengine.TransformationInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ATransformationRuleContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.transaction.POJOMatchRuleContext;
import com.fenvetra.ee.agent.util.collection.AgentCollectionHelper;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.javaspecific.mutable.ADBoolean;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TransactionResolver
{
    /**
     * Shared result that createResolvedTransactionFromMatchedRules returns when no rule matched,
     * so callers get a non-null value and can test for it by identity.
     */
    public static final ResolvedTransaction CONSTANT_TX = new ResolvedTransaction();
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.TransactionResolver");
    /**
     * Orders the POJO rules taken from transformation info; because matchRulesByPayload returns
     * the first match, this order sets their priority.
     */
    private static final Comparator<CustomMatchPointDefinition> CUSTOM_RULES_COMPARATOR = new TransactionMatchPointConfig.CustomMatchPointDefinitionComparator();

    /**
     * Always returns a non-null result: the transaction matched through transformation info, the
     * one matched by the custom definitions, or CONSTANT_TX.
     */
    public static ResolvedTransaction resolveCustomTransaction(List<CustomMatchPointDefinition> customDefinitions, IMatchPointPayload matchPointPayload, IMatchPointRuleMatcher ruleMatcher,
                                                               int transformationId, ITransactionMonitor transactionMonitor, boolean isTransient, boolean isServiceEndpoint, boolean entryPointEnabled) {

        // Without a BCI engine there is no transformation info to consult, so the call goes
        // straight to the custom rules.
        IBCIEngineService bciEngine = transactionMonitor.getBciEngine();
        if (bciEngine == null) {
            return resolveTransactionUsingCustomRules(customDefinitions, matchPointPayload, ruleMatcher, entryPointEnabled);
        }
        // A transformationId of zero or below skips the lookup; for example, id 0 gives a null
        // info, the transformation-info path returns null, and the custom rules decide the result.
        TransformationInfo info = transformationId <= 0 ? null :
                bciEngine.geTransformationRuleEngine().getTransformationInfo(transformationId);
        ResolvedTransaction resolvedTransaction = resolveTransactionUsingTransformationInfo(info, matchPointPayload, ruleMatcher, isTransient, isServiceEndpoint, entryPointEnabled);
        if (resolvedTransaction != null) {
            //We have resolved using the pattern match. However, to account for the renamed BTs,we need to update the match rules we have read from the transformation info and update the ruleid field in
            //the appropriate matchpoint definition.
            for (CustomMatchPointDefinition rule : customDefinitions) {
                List<CustomMatchPointDefinition> customDefinitionRules = new ArrayList<CustomMatchPointDefinition>();
                customDefinitionRules.add(rule);
                IMatchPointRule oldRule = resolvedTransaction.getMatchedCustomMatchPointDefinition().getMatchPointRule();
                IMatchPointRule newRule = rule.getMatchPointRule();
                // A definition counts as the same rule when equals holds, and its id is copied
                // into the matched rule only when the two ids differ; the matched rule is the
                // object held by the rule context, so it is changed in place.
                if (oldRule.equals(newRule) && oldRule.getRuleId() != newRule.getRuleId()) {
                    logger.debugParams("Updated the ruleID in the BT from {} to {}", new Object[]{oldRule.getRuleId(), newRule.getRuleId()});
                    oldRule.setRuleId(newRule.getRuleId());
                }
            }

            return resolvedTransaction;
        }

        // Reached when transformation info is absent, holds no matching POJO rules, or its rules
        // give no match or a deferral.
        return resolveTransactionUsingCustomRules(customDefinitions, matchPointPayload, ruleMatcher, entryPointEnabled);
    }

    /**
     * Returns null rather than CONSTANT_TX when nothing resolves, which is how
     * resolveCustomTransaction knows to fall back to the custom rules.
     */
    private static ResolvedTransaction resolveTransactionUsingTransformationInfo(TransformationInfo info, IMatchPointPayload matchPointPayload, IMatchPointRuleMatcher ruleMatcher, boolean isTransient, boolean isServiceEndpoint, boolean entryPointEnabled) {
        if (info != null) {
            TransformationRule[] rules = info.getMatchingTransformationRules();
            if (rules != null && rules.length > 0) {
                List<CustomMatchPointDefinition> pojoCustomRules = convertTransactionRulesToPojoRulesForBTs(rules, isTransient, isServiceEndpoint);
                CollectionHelper.sort(pojoCustomRules, CUSTOM_RULES_COMPARATOR);
                Set<String> matchedNames = new HashSet<String>();
                // ignoreMatchPayload is true here, so the payload itself is not matched and only
                // name resolution runs; if the matcher is not an IMatchPointNameResolver, no rule
                // can match on this path.
                CustomMatchPointDefinition matchedRule = matchRulesByPayload(pojoCustomRules, matchPointPayload, ruleMatcher, matchedNames, true, entryPointEnabled);
                if (matchedRule != null) {
                    Set<CustomMatchPointDefinition> matchedRules = new HashSet<CustomMatchPointDefinition>();
                    matchedRules.add(matchedRule);
                    return createResolvedTransactionFromMatchedRules(matchedRules, matchedNames, matchedRule);
                }
            }
        }
        return null;
    }

    /**
     * Collects the POJO custom match point definitions whose transient and service-endpoint flags match.
     *
     * @param rules list of transformation rules related to the transformation-id
     * @return List of CustomMatchPointDefinition
     */
    private static List<CustomMatchPointDefinition> convertTransactionRulesToPojoRulesForBTs(TransformationRule[] rules, boolean isTransient, boolean isForSEP) {

        List<CustomMatchPointDefinition> pojoCustomRules = new ArrayList<CustomMatchPointDefinition>();

        for (TransformationRule rule : rules) {
            if (rule.getTransformationRuleContext() != null) {
                ATransformationRuleContext ruleContext = rule.getTransformationRuleContext();
                if (isPojoRuleContext(ruleContext, isTransient, isForSEP)) {
                    CustomMatchPointDefinition customDef = getRuleContextTransaction(ruleContext);
                    pojoCustomRules.add(customDef);
                }
            }
        }
        return pojoCustomRules;
    }

    /**
     * Both flags must equal the context's own flags: asking with isTransient true and isSEP false
     * keeps only contexts that are transient BTs and not service endpoints. A null or non-POJO
     * context is rejected.
     */
    private static boolean isPojoRuleContext(ATransformationRuleContext ruleContext, boolean isTransient, boolean isSEP) {
        boolean isRuleContextNullCheckPassed = ruleContext != null;
        boolean isInstanceofPojoRulePassed = ruleContext instanceof POJOMatchRuleContext;
        if (isRuleContextNullCheckPassed && isInstanceofPojoRulePassed) {
            POJOMatchRuleContext pojoMatchRuleContext = (POJOMatchRuleContext) ruleContext;
            //The following code is for both BT discovery auto and SEP
            //For auto discovery of BTs, we need only the POJO rules that matches the auto discovery transaction case
            boolean isTransientCheckPassed = isTransient == pojoMatchRuleContext.isTransientBT();
            boolean isSEPCheckPassed = isSEP == pojoMatchRuleContext.isServiceEndPoint();
            return isTransientCheckPassed && isSEPCheckPassed;
        }
        return false;
    }

    private static CustomMatchPointDefinition getRuleContextTransaction(ATransformationRuleContext ruleContext) {
        return ((POJOMatchRuleContext) ruleContext).getTransaction();
    }

    /**
     * Returns the first enabled rule that matches the payload, or null if none matches or identification is deferred.
     */
    private static CustomMatchPointDefinition matchRulesByPayload(List<CustomMatchPointDefinition> customRules,
                                                                  IMatchPointPayload matchPointPayload, IMatchPointRuleMatcher ruleMatcher, Set<String> matchedNames,
                                                                  boolean ignoreMatchPayload, boolean entryPointEnabled) {
        for (CustomMatchPointDefinition customRule : customRules) {
            // When the entry point is disabled, every rule is skipped, so the method returns null
            // and resolution through the custom rules ends in CONSTANT_TX.
            if (!entryPointEnabled || !customRule.getMatchPointRule().isEnabled()) {
                logger.debugParams("Either Entry point type {} or Match point rule {} is not enabled", new Object[]{customRule.getEntryPointTypeString(), customRule.getMatchPointRule()});
                continue;
            }
            TransactionMatchType matchType = matchRuleAndPopulateMatchNames(matchPointPayload, ruleMatcher, customRule, matchedNames, ignoreMatchPayload);
            switch (matchType) {
                case MATCH:
                    return customRule;
                // A deferral stops the scan at once; later rules are not tried even if they would
                // match.
                case DEFERRED:
                    return null;
                default:
                    continue;
            }
        }
        return null;
    }

    /**
     * Unlike the transformation-info path, the definitions are scanned in the order given and the
     * payload is matched against each rule; the result is never null.
     */
    public static ResolvedTransaction resolveTransactionUsingCustomRules(List<CustomMatchPointDefinition> customTransactionRules,
                                                                         IMatchPointPayload matchPointPayload,
                                                                         IMatchPointRuleMatcher ruleMatcher, boolean entryPointEnabled) {
        Set<CustomMatchPointDefinition> matchedRules = new HashSet<CustomMatchPointDefinition>();
        Set<String> matchedNames = new HashSet<String>();
        CustomMatchPointDefinition matchingRule = matchRulesByPayload(customTransactionRules, matchPointPayload, ruleMatcher, matchedNames, false, entryPointEnabled);
        if (matchingRule != null) {
            matchedRules.add(matchingRule);
        }
        return createResolvedTransactionFromMatchedRules(matchedRules, matchedNames, matchingRule);
    }

    /**
     * When any name was collected, the transaction is built from names with an empty rule set;
     * otherwise it is built from the matched rules. Every match made through an
     * IMatchPointNameResolver records a name, so such matchers always give a name-based result.
     * matchedCustomRule must be non-null whenever matchedRules is non-empty, because its match
     * point rule is read.
     */
    @VisibleForTesting
    protected static ResolvedTransaction createResolvedTransactionFromMatchedRules(
            Set<CustomMatchPointDefinition> matchedRules, Set<String> matchedNames, CustomMatchPointDefinition matchedCustomRule) {
        ResolvedTransaction resolvedTx = null;
        if (!matchedRules.isEmpty()) {
            if (matchedNames.isEmpty()) {
                resolvedTx = new ResolvedTransaction(matchedRules);
            } else {
                resolvedTx = new ResolvedTransaction(AgentCollectionHelper.<CustomMatchPointDefinition>emptySet());
                resolvedTx.setMatchingNames(matchedNames);
            }
        }
        if (resolvedTx != null) {
            // A missing match point rule counts as no lockdown override.
            boolean btLockOverride = matchedCustomRule.getMatchPointRule() != null ? matchedCustomRule.getMatchPointRule().isOverrideLockdown() : false;
            resolvedTx.setMatchedCustomMatchPointDefinition(matchedCustomRule);
            resolvedTx.setBtLockdownOverriden(btLockOverride);
            return resolvedTx;
        }
        return CONSTANT_TX;
    }

    /**
     * Returns the payload match type as is, unless a name resolver was consulted, in which case
     * the result is MATCH or DEFERRED.
     */
    @VisibleForTesting
    protected static TransactionMatchType matchRuleAndPopulateMatchNames(IMatchPointPayload matchPointPayload,
                                                                         IMatchPointRuleMatcher ruleMatcher, CustomMatchPointDefinition transactionRule,
                                                                         Set<String> matchedNames, boolean ignoreMatchPayload) {
        IMatchPointRule rule = transactionRule.getMatchPointRule();
        TransactionMatchType matchType = TransactionMatchType.NO_MATCH;
        if (!ignoreMatchPayload) {
            matchType = ruleMatcher.matchPayLoad(matchPointPayload, (IMatchPointRule) rule, transactionRule.getName(), false);
        }
        // The resolver is consulted after a payload match, or in every case when payload matching
        // is skipped.
        if ((ignoreMatchPayload || matchType == TransactionMatchType.MATCH) && ruleMatcher instanceof IMatchPointNameResolver) {
            // The resolver signals deferral through this mutable flag; once it is set, no name is
            // recorded and DEFERRED is returned.
            ADBoolean shouldDeferIdentification = new ADBoolean(false);
            String newName = ((IMatchPointNameResolver) ruleMatcher).getNameForMatchingPayload(matchPointPayload, (IMatchPointRule) rule, transactionRule.getName(), shouldDeferIdentification);
            if (shouldDeferIdentification.get()) {
                return TransactionMatchType.DEFERRED;
            }
            // An empty resolved name falls back to the rule's own name; for example, a resolver
            // returning "" for a rule named "checkout" records "checkout".
            if (StringOperations.isNotEmpty(newName)) {
                matchedNames.add(newName);
            } else {
                matchedNames.add(transactionRule.getName());
            }
            return TransactionMatchType.MATCH;
        }
        return matchType;
    }

}
