package com.fenvetra.ee.agent.appagent.services.transactionmonitor.ejb;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BasicMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointRuleMatcher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ejb.EJBMatchRule;

/**
 * Matches an EJB call against an EJB match rule: the rule's bean class name against the bean's
 * class (the invoked object's class, else the intercepted class). A rule without a bean class
 * matches every bean.
 */
public class EJBRuntimeMatcher implements IMatchPointRuleMatcher {

    public TransactionMatchType matchPayLoad(IMatchPointPayload payload, IMatchPointRule rule, String ruleName,
                                             boolean isExcludeRule) {
        // Payloads and rules of other kinds never match here.
        if (!(payload instanceof BasicMatchPointPayload) || !(rule instanceof EJBMatchRule)) {
            return TransactionMatchType.NO_MATCH;
        }
        MethodExecutionEnvironment env = ((BasicMatchPointPayload) payload).getMethodEnv();
        StringMatch beanClass = ((EJBMatchRule) rule).getBeanClassName();
        // A missing or empty bean class pattern matches any call, even one without a method
        // environment.
        if (beanClass == null || StringMatch.isEmptyPattern(beanClass.getMatchPattern())) {
            return TransactionMatchType.MATCH;
        }
        // The invoked object's runtime class wins over the intercepted class name, so a subclass
        // is matched by its own name. With no environment nothing is compared, and the result is
        // no match.
        String className = env == null ? null
                : env.getInvokedObject() != null ? env.getInvokedObject().getClass().getName() : env.getClassName();
        return className != null && beanClass.matchString(className) ? TransactionMatchType.MATCH : TransactionMatchType.NO_MATCH;
    }
}
