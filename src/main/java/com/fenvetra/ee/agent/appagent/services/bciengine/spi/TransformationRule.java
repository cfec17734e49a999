package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassMethodExcludeFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.MethodInfo;

/**
 * Makes the methods that the filter matches call an interceptor at entry and exit. The interceptor
 * is named by its class; the instance bound for that class (FastInterceptorClassRegistryBoot,
 * InterceptorClassRegistryBoot) is called. Two rules are equal when they have equal filters, the
 * same interceptor class and equal contexts.
 */
public class TransformationRule extends AClassTransformationRule {

    /**
     * Kept as a name, so the rule holds no reference to the interceptor class or its loader.
     */
    private final String interceptorClassName;
    /**
     * Settable after construction and part of equals but not of hashCode: replacing it changes
     * which rules this one equals while its hash stays the same.
     */
    private volatile ATransformationRuleContext transformationRuleContext;
    private final boolean trackMatches;
    private volatile ClassMethodExcludeFilter excludedClassMethodFilter;
    private volatile String dynamicProperty;
    private volatile boolean bciFixerExclude;

    /**
     * @param trackMatches whether the engine keeps the names of the classes this rule rewrites, to
     *                     fix them up later (BCIFixerService)
     */
    public TransformationRule(ClassMethodFilter classMethodFilter, Class<?> interceptor,
                              ATransformationRuleContext ruleContext, boolean trackMatches) {
        super(classMethodFilter);
        // A null interceptor throws NullPointerException here.
        this.interceptorClassName = interceptor.getName();
        this.transformationRuleContext = ruleContext;
        this.trackMatches = trackMatches;
    }

    /**
     * The shorter forms default to no context and trackMatches false.
     */
    public TransformationRule(ClassMethodFilter classMethodFilter, Class<?> interceptor,
                              ATransformationRuleContext ruleContext) {
        this(classMethodFilter, interceptor, ruleContext, false);
    }

    public TransformationRule(ClassMethodFilter classMethodFilter, Class<?> interceptor, boolean trackMatches) {
        this(classMethodFilter, interceptor, null, trackMatches);
    }

    public TransformationRule(ClassMethodFilter classMethodFilter, Class<?> interceptor) {
        this(classMethodFilter, interceptor, null, false);
    }

    public String getInterceptorClassName() {
        return interceptorClassName;
    }

    public ATransformationRuleContext getTransformationRuleContext() {
        return transformationRuleContext;
    }

    public void setTransformationRuleContext(ATransformationRuleContext transformationRuleContext) {
        this.transformationRuleContext = transformationRuleContext;
    }

    public boolean isTrackMatches() {
        return trackMatches;
    }

    public ClassMethodExcludeFilter getExcludedClassMethodFilter() {
        return excludedClassMethodFilter;
    }

    /**
     * Class and method pairs that this rule leaves alone although the filter matches them.
     */
    public void setExcludedClassMethodFilter(ClassMethodExcludeFilter excludedClassMethodFilter) {
        this.excludedClassMethodFilter = excludedClassMethodFilter;
    }

    public String getDynamicProperty() {
        return dynamicProperty;
    }

    /**
     * Names a property under which the engine reports the classes this rule rewrites, so that
     * listeners (DynamicRulesManager) can add rules of their own for exactly those classes.
     */
    public void setDynamicProperty(String dynamicProperty) {
        this.dynamicProperty = dynamicProperty;
    }

    public boolean isBCIFixerExclude() {
        return bciFixerExclude;
    }

    /**
     * Keeps the classes this rule rewrites out of the fix-ups of BCIFixerService.
     */
    public void setBCIFixerExclude() {
        // One-way: nothing here clears it again.
        this.bciFixerExclude = true;
    }

    /**
     * Whether the rule rewrites this method of a class it matched.
     */
    public boolean matchMethod(String className, MethodInfo methodInfo) {
        // The filter's method match comes first; the exclude list can only take methods away,
        // never add them.
        if (!getClassMethodFilter().matchMethod(methodInfo)) {
            return false;
        }
        // Read once into a local so a concurrent setter cannot null it between the test and the
        // call.
        ClassMethodExcludeFilter exclude = excludedClassMethodFilter;
        return exclude == null || !exclude.isExcluded(className, methodInfo.getName(), methodInfo.getDesc());
    }

    @Override
    public boolean needsAgentBootClasses() {
        return true;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // getClass, not instanceof: a subclass instance never equals a plain TransformationRule,
        // even with equal fields.
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        TransformationRule other = (TransformationRule) o;
        // trackMatches, the exclude filter, the dynamic property and the fixer flag play no part
        // in equality.
        return getClassMethodFilter().equals(other.getClassMethodFilter())
                && interceptorClassName.equals(other.interceptorClassName)
                && (transformationRuleContext == null ? other.transformationRuleContext == null
                : transformationRuleContext.equals(other.transformationRuleContext));
    }

    @Override
    public int hashCode() {
        return getClassMethodFilter().hashCode() * 31 + interceptorClassName.hashCode();
    }

    @Override
    public String toString() {
        return "TransformationRule[" + getClassMethodFilter() + " -> " + interceptorClassName + "]";
    }
}
