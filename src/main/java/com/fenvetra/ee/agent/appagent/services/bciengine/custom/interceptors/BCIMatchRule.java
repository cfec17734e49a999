package com.fenvetra.ee.agent.appagent.services.bciengine.custom.interceptors;

import com.fenvetra.ee.agent.appagent.services.bciengine.TransformationRuleHelper;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ATransformationRuleContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodInfo;
import com.fenvetra.ee.util.dtobootimpl.POJOMatchTypeBoot;

import java.util.List;

/**
 * An interceptor rule built from a configured match: a match type with a class name, a method name
 * and the method's parameter types.
 */
public class BCIMatchRule extends TransformationRule {

    public BCIMatchRule(POJOMatchTypeBoot matchType, String className, String methodName, List<String> paramTypes,
                        Class<?> interceptor) {
        // Static because it must run before the superclass constructor.
        super(createFilter(matchType, className, methodName, paramTypes), interceptor);
    }

    private static ClassMethodFilter createFilter(POJOMatchTypeBoot matchType, String className, String methodName,
                                                  List<String> paramTypes) {
        // A null list stays a null array rather than an empty one, so "no types given" and "no
        // parameters" stay distinct.
        MethodInfo methodInfo = new MethodInfo(methodName,
                paramTypes == null ? null : paramTypes.toArray(new String[0]));
        ClassMethodFilter filter = TransformationRuleHelper.createClassMethodFilter(matchType, className, methodInfo);
        // Unlike the logging overload, an unknown match type fails construction, so no rule is
        // built without a filter.
        if (filter == null) {
            throw new IllegalArgumentException("Unsupported match type " + matchType + " for " + className);
        }
        return filter;
    }

    public void setRuleContext(ATransformationRuleContext ruleContext) {
        setTransformationRuleContext(ruleContext);
    }
}
