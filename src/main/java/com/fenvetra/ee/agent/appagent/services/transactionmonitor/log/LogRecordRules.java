/*
 * Builds the fixed set of bytecode transformation rules that attach log-capturing interceptors to
 * logging calls. One rule matches the class named exactly org.apache.log4j.Category and its
 * four-argument forcedLog, and sends it to Log4jLogRecordInterceptor. Two rules match by the
 * superclass name of the log4j 2 AbstractLogger, one on a six-argument log and one on a
 * five-argument logMessage, and both send to Log4j2LogRecordInterceptor. The rules are assembled
 * once in the constructor, and getRuleSet returns that same RuleSet instance on every call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.log;

import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchSuperClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IRules;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;

import java.util.HashSet;
import java.util.Set;

public class LogRecordRules implements IRules
{
    /**
     * The constructor and createRules use inline string literals instead of these constants, so
     * editing a constant here does not change the rules that are built.
     */
    public static final String RULE_SET_CONTEXT = "Log Record Rules";
    public static final String CATEGORY_LOGGER_CLASS = "org.apache.log4j.Category";
    public static final String FORCE_LOG_METHOD = "forcedLog";
    public static final String LOG4J_PRIORITY_CLASS = "org.apache.log4j.Priority";
    public static final String ABSTRACT_LOGGER_CLASS = "org.apache.logging.log4j.spi.AbstractLogger";
    public static final String LOGGER_LOG_METHOD = "log";
    public static final String LOGGER_LOG_MESSAGE_METHOD = "logMessage";
    public static final String LEVEL_CLASS = "org.apache.logging.log4j.Level";
    public static final String MARKER_CLASS = "org.apache.logging.log4j.Marker";
    public static final String STACK_TRACE_ELEMENT_CLASS = "java.lang.StackTraceElement";
    public static final String MESSAGE_CLASS = "org.apache.logging.log4j.message.Message";
    /**
     * Built once per instance in the constructor, so createRules runs only once for each
     * LogRecordRules object.
     */
    private final RuleSet ruleSet;

    public LogRecordRules()
    {
        this.ruleSet = new RuleSet("Log Record Rules", createRules());
    }

    @Override
    public RuleSet getRuleSet() {
        return this.ruleSet;
    }

    /**
     * Collects the three rules in a HashSet, so the iteration order of the returned rules is not
     * defined.
     */
    private Set<TransformationRule> createRules() {
        Set<TransformationRule> rules = new HashSet<TransformationRule>();

        StringMatchBoot classNameMatcher = new StringMatchBoot(
                StringMatchBootType.EQUALS, "org.apache.log4j.Category");
        // Names the target method together with its four parameter type names in order: String,
        // Priority, Object and Throwable.
        MethodInfo methodInfo = new MethodInfo("forcedLog", new String[] {
                "java.lang.String", "org.apache.log4j.Priority",
                "java.lang.Object", "java.lang.Throwable" });
        // Uses the EQUALS matcher with MatchClassNameFilter, so the check is made against the
        // class name itself.
        ClassMethodFilter log4jFilter = new MatchClassNameFilter(classNameMatcher,
                methodInfo);
        TransformationRule log4jRule = new TransformationRule(log4jFilter,
                Log4jLogRecordInterceptor.class);
        rules.add(log4jRule);

        StringMatchBoot classNameMatcher1 = new StringMatchBoot(
                StringMatchBootType.EQUALS,
                "org.apache.logging.log4j.spi.AbstractLogger");
        MethodInfo methodInfo1 = new MethodInfo("log", new String[] {
                "org.apache.logging.log4j.Level",
                "org.apache.logging.log4j.Marker", "java.lang.String",
                "java.lang.StackTraceElement",
                "org.apache.logging.log4j.message.Message", "java.lang.Throwable" });

        // Uses MatchSuperClassNameFilter instead of MatchClassNameFilter, so AbstractLogger is
        // matched as the superclass name and not as the intercepted class's own name.
        ClassMethodFilter log4j2Filter = new MatchSuperClassNameFilter(
                classNameMatcher1, methodInfo1);
        TransformationRule log4j2Rule = new TransformationRule(
                log4j2Filter, Log4j2LogRecordInterceptor.class);
        rules.add(log4j2Rule);

        // This is a separate matcher with the same EQUALS test and the same class name as above;
        // the two log4j 2 rules differ only in their MethodInfo.
        StringMatchBoot classNameMatcher2 = new StringMatchBoot(
                StringMatchBootType.EQUALS,
                "org.apache.logging.log4j.spi.AbstractLogger");
        MethodInfo methodInfo2 = new MethodInfo("logMessage", new String[] {
                "java.lang.String", "org.apache.logging.log4j.Level",
                "org.apache.logging.log4j.Marker",
                "org.apache.logging.log4j.message.Message",
                "java.lang.Throwable" });

        ClassMethodFilter log4j2Filter1 = new MatchSuperClassNameFilter(
                classNameMatcher2, methodInfo2);
        // Uses the same interceptor class as the log rule, so both log4j 2 entry points feed one
        // interceptor type.
        TransformationRule log4j2Rule1 = new TransformationRule(
                log4j2Filter1, Log4j2LogRecordInterceptor.class);
        rules.add(log4j2Rule1);

        return rules;
    }
}
