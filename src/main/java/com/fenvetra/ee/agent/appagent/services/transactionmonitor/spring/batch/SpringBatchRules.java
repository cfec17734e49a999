package com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.batch;

import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchSuperClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IRules;

import java.util.HashSet;
import java.util.Set;

/**
 * Rules of Spring Batch: a job execution and each step execution are entry points.
 */
public class SpringBatchRules implements IRules {
    private static final String RULE_CONTEXT = "Spring Batch Rules";
    private final RuleSet ruleSet;

    /**
     * Built once per instance, so getRuleSet returns the same set on every call.
     */
    public SpringBatchRules() {
        this.ruleSet = createRuleSet();
    }

    @Override
    public RuleSet getRuleSet() {
        return ruleSet;
    }

    private RuleSet createRuleSet() {
        // A job rule and a step rule match subclasses of AbstractJob and AbstractStep. They hit on
        // execute(JobExecution) and execute(StepExecution) respectively. A HashSet keeps no order
        // between the two rules.
        Set<TransformationRule> rules = new HashSet<TransformationRule>();
        // job
        rules.add(new TransformationRule(new MatchSuperClassNameFilter("org.springframework.batch.core.job.AbstractJob", new MethodInfo("execute", new String[] {"org.springframework.batch.core.JobExecution"})), SpringBatchEntryInterceptor.class));
        // step
        rules.add(new TransformationRule(new MatchSuperClassNameFilter("org.springframework.batch.core.step.AbstractStep", new MethodInfo("execute", new String[] {"org.springframework.batch.core.StepExecution"})), SpringBatchEntryInterceptor.class));
        return new RuleSet(RULE_CONTEXT, rules);
    }
}
