package com.fenvetra.ee.agent.appagent.services.transactionmonitor.struts;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BasicMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointRuleMatcher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMatchType;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.struts.StrutsActionMatchRule;

/**
 * Matches a Struts action execution against a Struts action rule at run time: the action's
 * class, the action's name (from the action mapping or proxy argument, getName / getActionName)
 * and the method executed.
 */
public class StrutsActionRuntimeMatcher implements IMatchPointRuleMatcher {

    /**
     * Anything but a BasicMatchPointPayload with a method environment, or a rule that is not a
     * StrutsActionMatchRule, never matches.
     */
    public TransactionMatchType matchPayLoad(IMatchPointPayload payload, IMatchPointRule rule, String ruleName, boolean isExcludeRule) {
        if (!(payload instanceof BasicMatchPointPayload) || !(rule instanceof StrutsActionMatchRule)) {
            return TransactionMatchType.NO_MATCH;
        }
        MethodExecutionEnvironment env = ((BasicMatchPointPayload) payload).getMethodEnv();
        if (env == null) {
            return TransactionMatchType.NO_MATCH;
        }
        StrutsActionMatchRule strutsRule = (StrutsActionMatchRule) rule;
        Object action = env.getInvokedObject();
        // Use the runtime class of the invoked action when there is one, so a subclass is matched
        // by its own name. Without an invoked object, fall back to the environment's class name.
        String actionClass = action != null ? action.getClass().getName() : env.getClassName();
        // All three conditions must hold. A condition the rule leaves null matches anything; a set
        // condition never matches a null value.
        boolean matched = matches(strutsRule.getActionClassName(), actionClass)
                && matches(strutsRule.getActionName(), actionName(env.getParamValues()))
                && matches(strutsRule.getMethodName(), env.getMethodName());
        return matched ? TransactionMatchType.MATCH : TransactionMatchType.NO_MATCH;
    }

    /**
     * The name of the first argument that has one (a Struts 1 ActionMapping's getPath or a
     * Struts 2 proxy's getActionName).
     */
    static String actionName(Object[] paramValues) {
        if (paramValues == null) {
            return null;
        }
        // Arguments are scanned in order and null ones are skipped, so the first argument that
        // yields a name decides.
        for (Object param : paramValues) {
            if (param == null) {
                continue;
            }
            // Getters are tried in this order on each argument, and the first String result wins.
            // An argument that answers getActionName is never asked for getPath.
            for (String getter : new String[]{"getActionName", "getPath", "getName"}) {
                Object name = ReflectionUtility.getSimpleGetterChainWithoutExceptionAndLogsRecursive(param, getter);
                if (name instanceof String) {
                    return (String) name;
                }
            }
        }
        return null;
    }

    private static boolean matches(StringMatch condition, String value) {
        return condition == null || (value != null && condition.matchString(value));
    }
}
