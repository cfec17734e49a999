package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * Hears of the classes that the engine rewrote for an interceptor rule, as they are rewritten
 * (inside the class file transformer: a listener must not load or retransform classes itself).
 */
public interface IRuleMatchListener {

    /**
     * @param className the class name in Java form
     */
    void onRuleMatched(TransformationRule rule, String className, ClassLoader loader);
}
