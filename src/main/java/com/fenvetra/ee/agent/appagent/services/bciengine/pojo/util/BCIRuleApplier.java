package com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AClassTransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ITransformationRuleEngine;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Keeps one set of rules of its caller in the engine and replaces it as a whole:
 * {@link #startApplyingNewSet()} begins an empty set (or {@link #startModifyingCurrentSet()} a copy of
 * the current one), {@link #applyInterceptor} adds rules to it, and {@link #finishApplyingNewSet()}
 * removes from the engine the rules of the old set that the new one lacks, registers the new ones
 * and retransforms the loaded classes that the changed rules match. A rule applied outside such a
 * set is registered (and its classes retransformed) at once and joins the current set.
 */
public class BCIRuleApplier {

    private final IADLogger logger;
    private final IBCIEngineService bciEngine;
    private final boolean retransform;
    /**
     * Insertion order is kept, so rules are registered in the order they were applied. Rule
     * equality decides duplicates.
     */
    private Set<AClassTransformationRule> currentSet = new LinkedHashSet<AClassTransformationRule>();
    /**
     * Non-null only between a start call and finishApplyingNewSet.
     */
    private Set<AClassTransformationRule> newSet;

    /**
     * @param retransform whether finishing a set retransforms the loaded classes; without it the
     *                    rules reach only classes that load later
     */
    public BCIRuleApplier(IADLogger logger, IBCIEngineService bciEngine, boolean retransform) {
        this.logger = logger;
        this.bciEngine = bciEngine;
        this.retransform = retransform;
    }

    public BCIRuleApplier(IADLogger logger, IBCIEngineService bciEngine) {
        this(logger, bciEngine, true);
    }

    public synchronized void startApplyingNewSet() {
        // Starting again drops a set under construction without touching the engine.
        newSet = new LinkedHashSet<AClassTransformationRule>();
    }

    public synchronized void startModifyingCurrentSet() {
        newSet = new LinkedHashSet<AClassTransformationRule>(currentSet);
    }

    public synchronized void applyInterceptor(AClassTransformationRule rule) {
        if (rule == null) {
            return;
        }
        // While a set is being built, nothing reaches the engine until finish.
        if (newSet != null) {
            newSet.add(rule);
            return;
        }
        // Outside a set, a rule equal to one already current is ignored.
        if (currentSet.add(rule)) {
            bciEngine.geTransformationRuleEngine().registerTransformationRule(rule);
            List<AClassTransformationRule> changed = new ArrayList<AClassTransformationRule>();
            changed.add(rule);
            try {
                retransform(changed);
            } catch (UnableToRetransformException e) {
                // The rule stays registered; a retransform failure here is only logged, whereas
                // finish throws it.
                e.sendError(logger, getClass().getSimpleName() + ".applyInterceptor()");
            }
        }
    }

    public synchronized void applyInterceptors(AClassTransformationRule[] rules) {
        for (AClassTransformationRule rule : rules) {
            applyInterceptor(rule);
        }
    }

    /**
     * Adds the rule unless an equal rule is already in the set being built (or, outside a set, in
     * the current one).
     */
    public synchronized void applyInterceptorIfRequired(AClassTransformationRule rule) {
        Set<AClassTransformationRule> target = newSet != null ? newSet : currentSet;
        if (!target.contains(rule)) {
            applyInterceptor(rule);
        }
    }

    public synchronized void finishApplyingNewSet() throws UnableToRetransformException {
        // Finish without a start does nothing.
        if (newSet == null) {
            return;
        }
        // Example: current {A, B}, new {B, C} gives removed {A} and added {C}; B is left as it is.
        Set<AClassTransformationRule> removed = new LinkedHashSet<AClassTransformationRule>(currentSet);
        removed.removeAll(newSet);
        Set<AClassTransformationRule> added = new LinkedHashSet<AClassTransformationRule>(newSet);
        added.removeAll(currentSet);
        ITransformationRuleEngine engine = bciEngine.geTransformationRuleEngine();
        // Old rules are unregistered before new ones are registered.
        for (AClassTransformationRule rule : removed) {
            engine.unregisterTransformationRule(rule);
        }
        for (AClassTransformationRule rule : added) {
            engine.registerTransformationRule(rule);
        }
        // The sets are swapped before retransforming. If that throws, the engine and currentSet
        // already hold the new rules.
        currentSet = newSet;
        newSet = null;
        if (logger.isDebugEnabled()) {
            logger.debug("Rule set changed: " + added.size() + " added, " + removed.size() + " removed");
        }
        // Removed rules are included, so the classes they had changed are retransformed without
        // them.
        List<AClassTransformationRule> changed = new ArrayList<AClassTransformationRule>(removed);
        changed.addAll(added);
        retransform(changed);
    }

    private void retransform(Collection<AClassTransformationRule> changed) throws UnableToRetransformException {
        // No change means no engine call.
        if (retransform && !changed.isEmpty()) {
            bciEngine.retransform(changed);
        }
    }

    @Override
    public String toString() {
        return "BCIRuleApplier" + Arrays.toString(currentSet.toArray());
    }
}
