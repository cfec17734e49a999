package com.fenvetra.ee.agent.appagent.services.logmonitoring.guidmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSetApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Applies the instrumentation of logging frameworks' appenders that log metadata enrichment
 * needs. The enrichment itself writes the transaction's values into the frameworks' MDC at
 * transaction start and end, so the appender rule set holds only the rules given to it.
 */
public class LogAppenderRuleApplier {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.logmonitoring.LogAppenderRuleApplier");

    private final IBCIEngineService bciEngine;
    private final Set<TransformationRule> rules;
    private RuleSetApplier applier;

    public LogAppenderRuleApplier(IBCIEngineService bciEngine) {
        this(bciEngine, Collections.<TransformationRule>emptySet());
    }

    public LogAppenderRuleApplier(IBCIEngineService bciEngine, Set<TransformationRule> rules) {
        this.bciEngine = bciEngine;
        // Copied so that later changes to the caller's set do not change the rules that get
        // applied.
        this.rules = new HashSet<TransformationRule>(rules);
    }

    public synchronized void applyRules() {
        // With no rules or no engine nothing is applied, and unapplyRules then has nothing to
        // undo.
        if (rules.isEmpty() || bciEngine == null) {
            logger.debug("No log appender rules to apply");
            return;
        }
        // The applier is kept so that unapplyRules undoes exactly what was applied.
        applier = new RuleSetApplier(logger, bciEngine, new RuleSet("Log Appender Rules", rules));
        applier.applyRules();
    }

    public synchronized void unapplyRules() {
        if (applier != null) {
            applier.unapplyRules();
            // Cleared so that a second unapplyRules does nothing.
            applier = null;
        }
    }
}
