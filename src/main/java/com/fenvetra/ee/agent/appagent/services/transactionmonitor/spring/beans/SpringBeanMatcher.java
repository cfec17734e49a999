package com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.beans;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BasicMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointRuleMatcher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMatchType;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.spring.beans.SpringBeanMatchRule;

/**
 * Matches a Spring bean call against a Spring bean rule: the bean's class name and its bean
 * name (its getBeanName(), when the bean knows it); a condition the rule leaves out matches.
 */
public class SpringBeanMatcher implements IMatchPointRuleMatcher {

    public TransactionMatchType matchPayLoad(IMatchPointPayload payload, IMatchPointRule rule, String ruleName, boolean isExcludeRule) {
        // Any other payload or rule type is a plain NO_MATCH, never an error.
        if (!(payload instanceof BasicMatchPointPayload) || !(rule instanceof SpringBeanMatchRule)) {
            return TransactionMatchType.NO_MATCH;
        }
        MethodExecutionEnvironment env = ((BasicMatchPointPayload) payload).getMethodEnv();
        if (env == null) {
            return TransactionMatchType.NO_MATCH;
        }
        SpringBeanMatchRule beanRule = (SpringBeanMatchRule) rule;
        Object bean = env.getInvokedObject();
        // The runtime class of the bean is preferred over the environment's class name, so a
        // subclass instance matches under its own class name.
        String className = bean != null ? bean.getClass().getName() : env.getClassName();
        // A null result here fails any bean-name condition the rule sets, while a rule without one
        // still matches.
        Object beanName = bean == null ? null : ReflectionUtility.getSimpleGetterChainWithoutExceptionAndLogsRecursive(bean, "getBeanName");
        boolean matched = matches(beanRule.getClassName(), className)
                && matches(beanRule.getBeanName(), beanName == null ? null : beanName.toString());
        return matched ? TransactionMatchType.MATCH : TransactionMatchType.NO_MATCH;
    }

    private static boolean matches(StringMatch condition, String value) {
        // A missing condition matches anything, even a null value. A present condition never
        // matches a null value.
        return condition == null || (value != null && condition.matchString(value));
    }
}
