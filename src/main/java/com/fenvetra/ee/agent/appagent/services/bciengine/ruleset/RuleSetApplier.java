package com.fenvetra.ee.agent.appagent.services.bciengine.ruleset;

import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.UnableToRetransformException;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AClassTransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ITransformationRuleEngine;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.Collection;

/**
 * Applies the rules of one {@link RuleSet} to the engine and removes them again: applying registers
 * every rule and retransforms the loaded classes they match, removing does the reverse. Applying
 * twice, or removing what is not applied, does nothing. A retransformation failure is logged; the
 * rules stay registered and reach the classes that load later.
 */
public class RuleSetApplier {

    private final IADLogger logger;
    private final IBCIEngineService bciEngine;
    private final RuleSet ruleSet;
    /**
     * Read and written only inside synchronized methods, so apply and remove on one applier never
     * overlap.
     */
    private boolean applied;

    public RuleSetApplier(IADLogger logger, IBCIEngineService bciEngine, RuleSet ruleSet) {
        this.logger = logger;
        this.bciEngine = bciEngine;
        this.ruleSet = ruleSet;
    }

    public synchronized boolean isApplied() {
        return applied;
    }

    /**
     * Rules are registered before retransforming, since registering alone leaves loaded classes as
     * they are and the retransformation is what brings the change to them.
     */
    public synchronized void applyRules() {
        if (applied) {
            return;
        }
        applied = true;
        ITransformationRuleEngine engine = bciEngine.geTransformationRuleEngine();
        // getRules is called here and again for the retransformation; an override must return the
        // same rules both times.
        for (AClassTransformationRule rule : getRules()) {
            engine.registerTransformationRule(rule);
        }
        logger.info("Applied rule set " + ruleSet);
        retransform(getRules(), "applyRules");
    }

    public synchronized void unapplyRules() {
        if (!applied) {
            return;
        }
        applied = false;
        ITransformationRuleEngine engine = bciEngine.geTransformationRuleEngine();
        for (AClassTransformationRule rule : getRules()) {
            engine.unregisterTransformationRule(rule);
        }
        logger.info("Removed rule set " + ruleSet);
        // Unregistered first, so the retransformation rewrites loaded classes without these rules.
        retransform(getRules(), "unapplyRules");
    }

    /**
     * The rules this applier applies.
     */
    protected Collection<AClassTransformationRule> getRules() {
        return ruleSet.getRules();
    }

    protected IBCIEngineService getBciEngine() {
        return bciEngine;
    }

    /**
     * A failure is reported through sendError with a tag such as "RuleSetApplier.applyRules(name)"
     * and not thrown; the applied flag keeps its new value.
     */
    protected void retransform(Collection<? extends AClassTransformationRule> rules, String where) {
        try {
            bciEngine.retransform(rules);
        } catch (UnableToRetransformException e) {
            e.sendError(logger, getClass().getSimpleName() + "." + where + "(" + ruleSet.getName() + ")");
        }
    }
}
