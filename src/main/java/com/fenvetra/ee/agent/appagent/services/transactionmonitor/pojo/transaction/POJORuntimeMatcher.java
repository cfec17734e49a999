package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.transaction;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BasicMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointRuleMatcher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

/**
 * Matches a POJO payload (the invoked class and method) against a POJO match rule at run time.
 * Class names are checked for rules that match on the class itself; rules on interfaces, super
 * classes or annotations were already checked when the class was instrumented, so only the
 * method is checked for them.
 */
public class POJORuntimeMatcher implements IMatchPointRuleMatcher {

    public TransactionMatchType matchPayLoad(IMatchPointPayload payload, IMatchPointRule rule, String ruleName,
                                             boolean isExcludeRule) {
        // Payloads and rules of any other kind never match, so a misrouted pair counts as no match
        // rather than failing.
        if (!(payload instanceof BasicMatchPointPayload) || !(rule instanceof POJOMatchRule)) {
            return TransactionMatchType.NO_MATCH;
        }
        MethodExecutionEnvironment env = ((BasicMatchPointPayload) payload).getMethodEnv();
        // Without a method environment there is no class or method name to compare, so the call
        // does not match.
        if (env == null) {
            return TransactionMatchType.NO_MATCH;
        }
        return matches((POJOMatchRule) rule, env.getClassName(), env.getMethodName())
                ? TransactionMatchType.MATCH : TransactionMatchType.NO_MATCH;
    }

    /**
     * Whether the rule covers the given class and method.
     */
    public static boolean matches(POJOMatchRule rule, String className, String methodName) {
        POJOMatchType type = rule.getMatchClassType();
        // A rule with no class type is treated as a class-name rule. For interface, super-class or
        // annotation rules the class is not checked here at all.
        if (type == null || type == POJOMatchType.MATCHES_CLASS) {
            StringMatch classMatch = rule.getClassMatch();
            // A null class match accepts any class, even a null name. Once a class match is set, a
            // null class name never passes.
            if (classMatch != null && (className == null || !classMatch.matchString(className))) {
                return false;
            }
        }
        StringMatch[] methodMatches = rule.getMethodMatch();
        // A rule with no method patterns covers every method of a class that passed the check
        // above.
        if (methodMatches == null || methodMatches.length == 0) {
            return true;
        }
        // Method patterns are set, so a call without a method name cannot satisfy any of them.
        if (methodName == null) {
            return false;
        }
        for (StringMatch methodMatch : methodMatches) {
            // The patterns are alternatives, and the first one that matches decides. A null entry
            // matches any method name.
            if (methodMatch == null || methodMatch.matchString(methodName)) {
                return true;
            }
        }
        return false;
    }
}
