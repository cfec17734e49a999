package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.UnableToRetransformException;

import java.util.Collection;

/**
 * The bytecode instrumentation engine: the rule appliers register rules with its rule engine, and
 * it rewrites the classes the rules match as they load, or at once for loaded classes when asked to
 * retransform.
 */
public interface IBCIEngineService {

    /**
     * RuleSetApplier fetches the registry from here on every apply and remove, not once.
     */
    ITransformationRuleEngine geTransformationRuleEngine();

    /**
     * Retransforms the loaded classes that any of these rules could apply to, so that adding or
     * removing the rules takes effect for them.
     */
    void retransform(Collection<? extends AClassTransformationRule> rules) throws UnableToRetransformException;

    /**
     * Retransforms the loaded classes with these names.
     */
    void retransformClassNames(String[] classNames) throws UnableToRetransformException;

    /**
     * Called once premain is done: the rules registered while the agent started are applied to the
     * classes that were loaded before them.
     */
    void pingForRetransformInPremain();

    boolean isJSONRulesDisabled();

    boolean isXMLRulesDisabled();
}
