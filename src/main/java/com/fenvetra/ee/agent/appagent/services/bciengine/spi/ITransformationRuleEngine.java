package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.agent.appagent.services.bciengine.TransformationInfo;

import java.util.Collection;

/**
 * The registry of the transformation rules that the engine applies to classes as they are loaded
 * (and, when asked, retransformed). Registering a rule does not touch classes already loaded; see
 * {@link IBCIEngineService#retransform}.
 */
public interface ITransformationRuleEngine {

    /**
     * Loaded classes do not change until a retransformation; RuleSetApplier follows each register
     * and unregister with one.
     */
    void registerTransformationRule(AClassTransformationRule rule);

    void unregisterTransformationRule(AClassTransformationRule rule);

    /**
     * The rules registered now.
     */
    Collection<AClassTransformationRule> getTransformationRules();

    /**
     * Lets the classes that the override matches be transformed although the engine's own
     * excludes (the JDK's packages) leave them out.
     */
    void overrideSystemExclude(SystemExcludeOverride override);

    /**
     * Keeps the classes that the exclude matches from being transformed.
     */
    void addCustomExclude(CustomExclude exclude);

    /**
     * What the engine did to the method rewritten under this id: the method and the rules that
     * matched it; null for an unknown id.
     */
    TransformationInfo getTransformationInfo(int transformationId);

    /**
     * Adds a listener that hears of every class rewritten for an interceptor rule.
     */
    void addRuleMatchListener(IRuleMatchListener listener);
}
