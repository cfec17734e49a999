/*
 * Installs bytecode interception rules on the error- and fatal-level calls of several logging
 * libraries (Log4j, Commons Logging's Log4j wrapper, SLF4J, Log4j2, JDK logging, Logback) and on
 * user-defined custom logger methods. Construction binds the interceptor classes, registers for
 * one configuration property, applies the built-in rule set, and turns on log-record rules when
 * the OpenTelemetry configuration enables both tracing and log push. Most rules are grouped in one
 * of three BCIRuleApplier instances, each driven through startApplyingNewSet, a series of
 * applyInterceptor calls, then finishApplyingNewSet. Custom logger rules also record their rule
 * contexts in EntityToCustomLoggerMapStore, once app-wide and once per "BT" entity, and the
 * Logback set is rebuilt when its property changes after premain.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.boot.IJavaAgentBootExtension;
import com.fenvetra.ee.agent.appagent.kernel.boot.JavaAgentBootExtension;
import com.fenvetra.ee.agent.appagent.kernel.config.opentelemetry.AppdOpenTelemetryConfiguration;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IServicePropertyListener;
import com.fenvetra.ee.agent.appagent.services.bciengine.custom.interceptors.BCIMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.BCIRuleApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.UnableToRetransformException;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.SystemExcludeOverride;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchInterfaceFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MIDCUtils;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.log.LogRecordRuleApplier;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.CustomLoggerDefinition;
import com.fenvetra.ee.controller.api.dto.EntityErrorConfiguration;
import com.fenvetra.ee.controller.api.dto.ErrorConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataMatchCondition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.util.collections.ArrayUtils;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;
import com.fenvetra.ee.util.dtoconvert.POJOMatchConverter;
import com.fenvetra.ee.util.dtoconvert.StringMatchConverter;
import com.fenvetra.ee.util.string.StringOperations;

import dagger.CustomImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
@CustomImpl
public class LoggerRuleApplier implements IServicePropertyListener {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.error.logger.LoggerRuleApplier");
    private static final String LOG4J_LOGGER_CLASS = "org.apache.log4j.Category";
    private static final String COMMONS_LOG4J_LOGGER_CLASS = "org.apache.commons.logging.impl.Log4JLogger";
    public static final String ERROR_METHOD = "error";
    public static final String FATAL_METHOD = "fatal";
    public static final String JDK_LOGGER_CLASS = "java.util.logging.Logger";
    public static final String JDK_LOGGER_LOG_METHOD = "log";
    private static final String ORG_SLF4J_LOGGER = "org.slf4j.Logger";
    public static final String ORG_SLF4J_MARKER = "org.slf4j.Marker";

    private static final String ORG_LOGBACK_LOGGER = "ch.qos.logback.classic.Logger";
    private static final String LOGBACK_CALL_APPENDERS = "callAppenders";
    private static final String LOGBACK_LOGGING_EVENT = "ch.qos.logback.classic.spi.ILoggingEvent";

    // LOG4J2 Log class
    private static final String LOG4J2_LOGGER_CLASS = "org.apache.logging.log4j.spi.AbstractLogger";
    public static final String ORG_LOG4J2_MARKER = "org.apache.logging.log4j.Marker";
    public static final String ORG_LOG4J2_MESSAGE = "org.apache.logging.log4j.message.Message";
    public static final String LOG4J2_FORMATTED_MESSAGE_METHOD = "getFormattedMessage";
    public static final String LOG4J2_MESSAGE_SUPPLIER_CLASS = "org.apache.logging.log4j.util.MessageSupplier";
    public static final String LOG4J2_SUPPLIER_CLASS = "org.apache.logging.log4j.util.Supplier";
    public static final String NULL_MESSAGE = "null";
    public static final String LOG4J2_SUPPLIER_GET_METHOD = "get";

    /**
     * Engine used directly for the JDK logger rule, which bypasses the BCIRuleApplier sets, and
     * shared by all three appliers created in the constructor.
     */
    private final IBCIEngineService bciEngine;
    /**
     * Three separate applier instances hold the custom-logger, built-in logger and Logback
     * formatted-message sets; each rebuild calls start/finish on only one instance, so rebuilding
     * one set never restarts another.
     */
    private final BCIRuleApplier customLoggerRuleApplier;
    private final BCIRuleApplier loggerRuleApplier;
    private final LogRecordRuleApplier logRecordRuleApplier;
    private final BCIRuleApplier formattedMsgRuleApplier;
    /**
     * Read by applyLogbackRules to decide whether the Logback set gets any rules; changed only by
     * servicePropertyChanged.
     */
    private boolean formattedMessagesEnabled;
    /**
     * Consulted on property change so that Logback rules are not reapplied while the agent is
     * still in premain.
     */
    private final IJavaAgentBootExtension javaAgentBootExtension = JavaAgentBootExtension.getInstance();

    @Inject
    public LoggerRuleApplier(IBCIEngineService bciEngine, IConfigManager configManager,
            LogRecordRuleApplier logRecordRuleApplier, AppdOpenTelemetryConfiguration otelConfiguration) {
        this.bciEngine = bciEngine;
        this.customLoggerRuleApplier = new BCIRuleApplier(logger, bciEngine);
        this.loggerRuleApplier = new BCIRuleApplier(logger, bciEngine);
        this.logRecordRuleApplier = logRecordRuleApplier;
        this.formattedMsgRuleApplier = new BCIRuleApplier(logger, bciEngine);

        // Logback formatted-message tracking starts enabled until the property says otherwise, but
        // the constructor itself never calls applyLogbackRules.
        this.formattedMessagesEnabled = true;

        // Interceptor classes are registered by name before any rule that names them is built or
        // applied below.
        bindInterceptors();
        this.logRecordRuleApplier.bindInterceptors();

        // The listener is registered before the built-in rules are applied; only this one property
        // name is watched, and servicePropertyChanged filters on the same string.
        String[] propNames = { "enable-logback-formatted-msg-tracking" };
        configManager.registerConfigPropertyChangeListener("TransactionMonitoringService", propNames,
                this);
        // Built-in rules for Log4j, Commons Log4j, SLF4J, Log4j2 and JDK logging are applied once
        // here, unconditionally.
        applyRules();
        // if enabled as part of system property, then activate rules
        if ((otelConfiguration != null) && otelConfiguration.isTracingEnabled()
                && otelConfiguration.isLogsPushEnabled()) {
            // Runs only when a configuration object was injected and it reports both tracing and
            // log push as enabled; otherwise log-record rules stay off until applyLogRecordRules
            // is called.
            logger.info("Applying log record rules as enabled by system property");
            applyLogRecordRules();
        }
    }

    /**
     * Binds eight interceptor classes by their class name; CustomLoggerInterceptor and
     * JDKLoggerInterceptor, also used as rule targets in this class, are not among them.
     */
    private void bindInterceptors() {
        InterceptorClassRegistryBoot.bindClass(Log4jLoggerMessageInterceptor.class.getName(),
                Log4jLoggerMessageInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(Log4jLoggerExceptionInterceptor.class.getName(),
                Log4jLoggerExceptionInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(CommonsLog4jLoggerMessageInterceptor.class.getName(),
                CommonsLog4jLoggerMessageInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(CommonsLog4jLoggerExceptionInterceptor.class.getName(),
                CommonsLog4jLoggerExceptionInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(LogbackFormattedMessageInterceptor.class.getName(),
                LogbackFormattedMessageInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(LogbackFormattedMessageMarkerInterceptor.class.getName(),
                LogbackFormattedMessageMarkerInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(Log4j2LoggerInterceptor.class.getName(), Log4j2LoggerInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(SLF4JLoggerInterceptor.class.getName(), SLF4JLoggerInterceptor.class);
    }

    /**
     * Rebuilds the built-in logger set: everything between startApplyingNewSet and
     * finishApplyingNewSet belongs to one set on loggerRuleApplier. The Log4j helper is called
     * twice with different class names and interceptor pairs, so each class gets its own four
     * rules.
     */
    private void applyRules() {

        loggerRuleApplier.startApplyingNewSet();

        //
        // Log4j
        //
        StringMatch classNameMatcher = new StringMatch(StringMatchType.EQUALS, LOG4J_LOGGER_CLASS);
        applyLog4jRules(classNameMatcher, Log4jLoggerExceptionInterceptor.class,
                Log4jLoggerMessageInterceptor.class);

        //
        // Apache Commons Log4j
        //
        classNameMatcher = new StringMatch(StringMatchType.EQUALS, COMMONS_LOG4J_LOGGER_CLASS);
        applyLog4jRules(classNameMatcher, CommonsLog4jLoggerExceptionInterceptor.class,
                CommonsLog4jLoggerMessageInterceptor.class);

        //
        // SLF4J
        //
        applySLF4JRules();

        //
        // LOG4J2 - Log rules
        //
        applyLog4j2Rules();

        try {
            // A retransform failure is reported through the exception's own sendError with the
            // method name as context and is not rethrown, so the JDK logger rule below is still
            // registered.
            loggerRuleApplier.finishApplyingNewSet();
        } catch (UnableToRetransformException e) {
            e.sendError(logger, this.getClass().getSimpleName() + ".applyRules()");
        }

        //
        // JDK Logger
        //
        applyJDKLoggerRules();

    }

    /**
     * Matches the method name "error" on classes implementing the SLF4J Logger interface; only the
     * name is given, so every error overload of an implementing class falls under this one rule.
     */
    private void applySLF4JRules() {

        StringMatchBoot errorMethodStringMatchBoot = StringMatchConverter
                .convertToStringMatchBoot(new StringMatch(StringMatchType.EQUALS, ERROR_METHOD));

        ClassMethodFilter classFilter = new MatchInterfaceFilter(ORG_SLF4J_LOGGER, errorMethodStringMatchBoot);
        TransformationRule slf4jRule = new TransformationRule(classFilter, SLF4JLoggerInterceptor.class);
        loggerRuleApplier.applyInterceptor(slf4jRule);
    }

    /**
     * Rebuilds the Logback formatted-message set on its own applier. Six rules target Logback
     * Logger error overloads, with and without a Marker and with one, two or an array of
     * parameters, all using the marker interceptor; a seventh targets callAppenders(ILoggingEvent)
     * with the plain formatted-message interceptor. The signatures are exact parameter lists, so
     * an error overload not listed here is not intercepted by this set.
     */
    public void applyLogbackRules() {// add interceptors on "ch.qos.logback.classic.Logger" to pick up formatted message parameters

        formattedMsgRuleApplier.startApplyingNewSet();

        // With the flag off, the set is started and finished with no rules in it.
        if (formattedMessagesEnabled == true) {

            MatchClassNameFilter logbackErrorFilter = new MatchClassNameFilter(ORG_LOGBACK_LOGGER, new MethodInfo(
                    ERROR_METHOD, new String[] { "java.lang.String", "java.lang.Object" }));
            /*Support getting log formats from err(msg,parameters)*/
            TransformationRule logbackErrorRule = new TransformationRule(logbackErrorFilter,
                    LogbackFormattedMessageMarkerInterceptor.class);
            formattedMsgRuleApplier.applyInterceptor(logbackErrorRule);

            logbackErrorFilter = new MatchClassNameFilter(ORG_LOGBACK_LOGGER, new MethodInfo(ERROR_METHOD, new String[] {
                    "java.lang.String", "java.lang.Object", "java.lang.Object" }));
            /*Support getting log formats from err(msg,parameterfirst,parametersecond)*/
            logbackErrorRule = new TransformationRule(logbackErrorFilter, LogbackFormattedMessageMarkerInterceptor.class);
            formattedMsgRuleApplier.applyInterceptor(logbackErrorRule);

            logbackErrorFilter = new MatchClassNameFilter(ORG_LOGBACK_LOGGER, new MethodInfo(ERROR_METHOD, new String[] {
                    "java.lang.String", "java.lang.Object[]" }));
            /*Support getting log formats from err(msg,parameters[])*/
            logbackErrorRule = new TransformationRule(logbackErrorFilter, LogbackFormattedMessageMarkerInterceptor.class);
            formattedMsgRuleApplier.applyInterceptor(logbackErrorRule);

            logbackErrorFilter = new MatchClassNameFilter(ORG_LOGBACK_LOGGER, new MethodInfo(ERROR_METHOD, new String[] {
                    ORG_SLF4J_MARKER, "java.lang.String", "java.lang.Object" }));
            /*Support getting log formats from err(marker, msg,parameterfirst)*/
            logbackErrorRule = new TransformationRule(logbackErrorFilter, LogbackFormattedMessageMarkerInterceptor.class);
            formattedMsgRuleApplier.applyInterceptor(logbackErrorRule);

            logbackErrorFilter = new MatchClassNameFilter(ORG_LOGBACK_LOGGER, new MethodInfo(ERROR_METHOD, new String[] {
                    ORG_SLF4J_MARKER, "java.lang.String", "java.lang.Object", "java.lang.Object" }));
            /*Support getting log formats from err(marker, msg,parameterfirst,parametersecond)*/
            logbackErrorRule = new TransformationRule(logbackErrorFilter, LogbackFormattedMessageMarkerInterceptor.class);
            formattedMsgRuleApplier.applyInterceptor(logbackErrorRule);

            logbackErrorFilter = new MatchClassNameFilter(ORG_LOGBACK_LOGGER, new MethodInfo(ERROR_METHOD, new String[] {
                    ORG_SLF4J_MARKER, "java.lang.String", "java.lang.Object[]" }));
            /*Support getting log formats from err(marker, msg,parameters[])*/
            logbackErrorRule = new TransformationRule(logbackErrorFilter, LogbackFormattedMessageMarkerInterceptor.class);
            formattedMsgRuleApplier.applyInterceptor(logbackErrorRule);

            // Unlike the six error rules, this one is keyed on the logging event passed to
            // callAppenders, a different method, and uses LogbackFormattedMessageInterceptor
            // instead.
            logbackErrorFilter = new MatchClassNameFilter(ORG_LOGBACK_LOGGER, new MethodInfo(LOGBACK_CALL_APPENDERS,
                    new String[] { LOGBACK_LOGGING_EVENT }));
            /*Support getting log formats from LoggingEvent*/
            logbackErrorRule = new TransformationRule(logbackErrorFilter, LogbackFormattedMessageInterceptor.class);
            formattedMsgRuleApplier.applyInterceptor(logbackErrorRule);

        }

        // Runs whether or not the flag is on, so turning the flag off still finishes an (empty)
        // set; failures are only reported.
        try {
            formattedMsgRuleApplier.finishApplyingNewSet();
        } catch (UnableToRetransformException e) {
            e.sendError(logger, this.getClass().getSimpleName() + ".applyLogbackRules()");
        }
    }

    /**
     * Targets exactly java.util.logging.Logger.log(LogRecord) returning void, the overload that
     * receives a prepared LogRecord.
     */
    private void applyJDKLoggerRules() {
        StringMatchBoot classNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, JDK_LOGGER_CLASS);
        MethodInfo jdkLogLogRecordMethodInfo = new MethodInfo(JDK_LOGGER_LOG_METHOD, "void",
                new String[] { "java.util.logging.LogRecord" });
        MatchClassNameFilter jdkErrorFilter = new MatchClassNameFilter(classNameMatcher, jdkLogLogRecordMethodInfo);
        TransformationRule jdkLoggerExceptionRule = new TransformationRule(jdkErrorFilter,
                JDKLoggerInterceptor.class);
        // Overrides the engine's system exclude for exactly the JDK Logger class name, the same
        // name the filter matches, before the rule is registered.
        bciEngine.geTransformationRuleEngine().overrideSystemExclude(
                new SystemExcludeOverride(new StringMatchBoot(StringMatchBootType.EQUALS, JDK_LOGGER_CLASS)));
        bciEngine.geTransformationRuleEngine().registerTransformationRule(jdkLoggerExceptionRule);
    }

    /**
     * Rebuilds the whole custom-logger set from one ErrorConfiguration: app-level definitions
     * first, then per-entity ones, all inside a single start/finish cycle so both end up in the
     * same set.
     */
    public void applyCustomRules(ErrorConfiguration errorConfig) {
        try {
            customLoggerRuleApplier.startApplyingNewSet();
            applyAppLevelCustomLoggerDefinitions(errorConfig.getCustomerLoggerDefinitions());
            applyEntityCustomLoggerDefinitions(errorConfig.getEntityErrorConfigurations());
            // Only a retransform failure from the finish call is caught here; any other exception
            // thrown while building the rules propagates to the caller.
            customLoggerRuleApplier.finishApplyingNewSet();
        } catch (UnableToRetransformException e) {
            e.sendError(logger, this.getClass().getSimpleName() + ".applyCustomRules()");
        }
    }

    /**
     * The app-level context set is replaced on every call; an empty array stores an empty set and
     * applies no rules.
     */
    private void applyAppLevelCustomLoggerDefinitions(CustomLoggerDefinition[] customerLoggerDefinitions) {
        HashSet<CustomLoggerMatchRuleContext> appRuleContextSet = new HashSet<>();
        if (customerLoggerDefinitions.length > 0) {
            // A null entity id makes applyCustomLoggerRules use applyInterceptor rather than
            // applyInterceptorIfRequired.
            appRuleContextSet = applyCustomLoggerRules(customerLoggerDefinitions, null);
        }
        EntityToCustomLoggerMapStore.setAppRuleContext(appRuleContextSet);
    }

    /**
     * Builds a fresh map from entity id to rule contexts and replaces the stored one, so entities
     * missing from this configuration lose their earlier contexts; a null array stores an empty
     * map.
     */
    private void applyEntityCustomLoggerDefinitions(
            EntityErrorConfiguration[] entityErrorConfigurations) {
        ConcurrentHashMap<Long, HashSet<CustomLoggerMatchRuleContext>> entityIdCustomLoggerMap = new ConcurrentHashMap<>();
        if (entityErrorConfigurations != null) {
            for (EntityErrorConfiguration config : entityErrorConfigurations) {
                Long entityId = getBTId(config);
                // An entity is skipped unless its id parses to a positive number and it has at
                // least one custom logger definition.
                if (isValidEntityId(entityId) && validSubConfig(config.getCustomerLoggerDefinitions())) {
                    HashSet<CustomLoggerMatchRuleContext> btRuleContextSet = applyCustomLoggerRules(
                            config.getCustomerLoggerDefinitions(), entityId);
                    entityIdCustomLoggerMap.put(entityId, btRuleContextSet);
                }
            }
        }
        // Stored even when no entity qualified, clearing any previous per-entity contexts.
        EntityToCustomLoggerMapStore.setBTRuleContext(entityIdCustomLoggerMap);
    }

    /**
     * Returns -1 unless the configuration has a non-null entity id and entity type "BT"; otherwise
     * the id string is parsed. For example, type "BT" with id "42" yields 42.
     */
    private Long getBTId(EntityErrorConfiguration config) {
        long btId = -1;
        if (config.getEntityId() != null && config.getEntityType().equals("BT")) {
            btId = StringOperations.safeParseLong(config.getEntityId());
        } else if (logger.isDebugEnabled()) {
            logger.debugParams("Invalid EntityErrorConfiguration: {}", new Object[] { config });
        }
        return btId;
    }

    /**
     * For each definition, rewrites inline match conditions in the parameter types, then checks
     * that the exception index points at a parameter. Valid definitions get a rule context, added
     * to the returned set, and a match rule on the definition's class, method and parameter types
     * using CustomLoggerInterceptor.
     */
    private HashSet<CustomLoggerMatchRuleContext> applyCustomLoggerRules(
            CustomLoggerDefinition[] definitions, Long entityId) {

        // A null or non-positive id marks the app-level case; it selects both the log message and
        // applyInterceptor instead of applyInterceptorIfRequired.
        boolean validEntityId = isValidEntityId(entityId);
        final HashSet<CustomLoggerMatchRuleContext> ruleContextSet = new HashSet<>();
        if (validEntityId) {
            logger.info("Applying Custom Logger Rules for BT[" + entityId + "] :: "
                    + ArrayUtils.safeArrayList(definitions));
        } else {
            logger.info("Applying Custom Logger Rules :: " + ArrayUtils.safeArrayList(definitions));
        }
        for (CustomLoggerDefinition definition : definitions) {
            // Must run before the parameter types are read below, because it may replace the
            // POJO's parameter types with stripped ones.
            setMatchConditions(definition);
            POJOMethodDefinition pojo = definition.getDefinition();

            String[] methodParameterTypes = pojo.getMethodParameterTypes();
            int methodParamExceptionIndex = definition.getMethodParamExceptionIndex();

            // The exception index must fall within the parameter list: with two parameter types,
            // only 0 and 1 pass, and 2 or -1 skip the definition with a warning.
            if (methodParamExceptionIndex >= 0 && methodParamExceptionIndex < methodParameterTypes.length) {
                CustomLoggerMatchRuleContext customLoggerMatchRuleContext = new CustomLoggerMatchRuleContext(
                        definition);
                ruleContextSet.add(customLoggerMatchRuleContext);
                BCIMatchRule bciMatchRule = new BCIMatchRule(POJOMatchConverter.getPOJOMatchTypeBoot(pojo
                        .getMatchType()), pojo.getClassName(), pojo.getMethodName(), Arrays.asList(methodParameterTypes),
                        CustomLoggerInterceptor.class);
                // The same context object sits in the returned set and on the rule, so the stored
                // set and the applied rule refer to one instance.
                bciMatchRule.setRuleContext(customLoggerMatchRuleContext);
                if (validEntityId) {
                    customLoggerRuleApplier.applyInterceptorIfRequired(bciMatchRule);
                } else {
                    customLoggerRuleApplier.applyInterceptor(bciMatchRule);
                }
            } else {
                logger.warn("Skipping this ... Custom Logger definition is not accurate, "
                        + "methodParamExceptionIndex [" + methodParamExceptionIndex + "] >= [" + methodParameterTypes.length
                        + "], FOR  " + definition);
            }
        }
        // Holds contexts only for definitions that passed the index check; an empty array returns
        // an empty set.
        return ruleContextSet;
    }

    /**
     * Null and any value of zero or below count as invalid, so the -1 from getBTId is always
     * rejected.
     */
    private boolean isValidEntityId(Long entityId) {
        return entityId != null && entityId > 0;
    }

    /**
     * Null and empty arrays both count as no sub-configuration.
     */
    private boolean validSubConfig(Object[] subConfigArray) {
        return subConfigArray != null && subConfigArray.length > 0;
    }

    /**
     * Mutates the definition's POJO in place. If match conditions are already present it returns
     * without parsing, so a definition that was rewritten once is not parsed again on a later
     * call.
     */
    private void setMatchConditions(CustomLoggerDefinition definition) {
        POJOMethodDefinition pojo = definition.getDefinition();
        if (pojo.getMatchConditions() != null && pojo.getMatchConditions().length > 0) {
            logger.warn("Match conditions already set in CustomLoggerDefinition, bailing out.");
            return;
        }
        // Null or empty parameter lists leave the POJO untouched.
        String[] oldParameterTypes = pojo.getMethodParameterTypes();
        if (oldParameterTypes != null && oldParameterTypes.length > 0) {
            String[] newParameterTypes = new String[oldParameterTypes.length];
            List<MethodInvocationDataMatchCondition> conditions = null;
            // A parameter type entry may be written as "<type> <op> <matchVal>"
            // (whitespace separated). Such entries are reduced to the plain type
            // and turn into a match condition on the parameter at that position.
            // A single-token entry is taken as a plain type.

            for (int i = 0; i < oldParameterTypes.length; i++) {
                // Splitting on runs of whitespace: "java.lang.String" gives one token, while a
                // three-token entry with operator and value gives three; any other count is logged
                // as an error.
                String[] items = oldParameterTypes[i].split("\\s+");
                if (items.length == 3) { // item[0] should be type ,
                    // item[1] : <op> item[2] : <matchVal>
                    newParameterTypes[i] = items[0];
                    if (conditions == null) {
                        conditions = new ArrayList<>();
                    }
                    MethodInvocationDataMatchCondition matchCond = new MethodInvocationDataMatchCondition();
                    // The condition gathers the argument at position i and converts it to a string
                    // before the match is evaluated.
                    MethodInvocationDataGathererConfig cfg = MIDCUtils.createDataGathererConfig(null,
                            "POSITION_GATHERER_TYPE", i,
                            "TO_STRING_OBJECT_DATA_TRANSFORMER_TYPE");
                    matchCond.setMethodDataGathererConfig(cfg);
                    // Example: for types ["java.lang.String <op> abc", "int"], position 0 becomes
                    // "java.lang.String" with a condition using operator token "<op>" and value
                    // "abc", and position 1 stays "int".
                    matchCond.setMatch(new StringMatch(items[1], items[2]));
                    conditions.add(matchCond);
                } else if (items.length == 1) { // no match conditions, just
                    // type
                    newParameterTypes[i] = oldParameterTypes[i];
                } else { // problem
                    logger.error("Bad input string: " + "pattern not recognized: " + "input string is "
                            + oldParameterTypes[i]);
                }
            }
            // The POJO is changed only when at least one three-token entry was found; with only
            // plain types, neither match conditions nor parameter types are replaced.
            if (conditions != null) {
                pojo.setMatchConditions(conditions.toArray(new MethodInvocationDataMatchCondition[0]));
                pojo.setMethodParameterTypes(newParameterTypes);
            }
        }
    }

    /*
	 * Exception interceptors go on error/fatal(Object, Throwable),
	 * message interceptors on error/fatal(Object)
	 */
    private void applyLog4jRules(StringMatch classNameMatcher,
            Class<? extends ALoggerExceptionInterceptor> exceptionInterceptor,
            Class<? extends ALoggerMessageInterceptor> messageInterceptor) {

        // Both helpers' rules share this one converted class matcher; four rules are added to
        // loggerRuleApplier, which the caller must have started.
        StringMatchBoot stringMatchBoot = StringMatchConverter.convertToStringMatchBoot(classNameMatcher);

        // The two-argument rules, error and fatal with (Object, Throwable) and void return, use
        // the exception interceptor.
        MatchClassNameFilter log4jErrorFilter = new MatchClassNameFilter(stringMatchBoot, new MethodInfo(
                ERROR_METHOD, "void", new String[] { "java.lang.Object", "java.lang.Throwable" }));
        TransformationRule log4jErrorRule = new TransformationRule(log4jErrorFilter, exceptionInterceptor);
        loggerRuleApplier.applyInterceptor(log4jErrorRule);

        MatchClassNameFilter log4jFatalFilter = new MatchClassNameFilter(stringMatchBoot, new MethodInfo(
                FATAL_METHOD, "void", new String[] { "java.lang.Object", "java.lang.Throwable" }));
        TransformationRule log4jFatalRule = new TransformationRule(log4jFatalFilter, exceptionInterceptor);
        loggerRuleApplier.applyInterceptor(log4jFatalRule);

        // The one-argument rules, error and fatal with (Object) only, use the message interceptor.
        MatchClassNameFilter log4jErrorFilter1 = new MatchClassNameFilter(stringMatchBoot, new MethodInfo(
                ERROR_METHOD, "void", new String[] { "java.lang.Object" }));
        TransformationRule log4jErrorRule1 = new TransformationRule(log4jErrorFilter1, messageInterceptor);
        loggerRuleApplier.applyInterceptor(log4jErrorRule1);

        MatchClassNameFilter log4jFatalFilter1 = new MatchClassNameFilter(stringMatchBoot, new MethodInfo(
                FATAL_METHOD, "void", new String[] { "java.lang.Object" }));
        TransformationRule log4jFatalRule1 = new TransformationRule(log4jFatalFilter1, messageInterceptor);
        loggerRuleApplier.applyInterceptor(log4jFatalRule1);
    }

    /**
     * Matches by method name only on the Log4j2 AbstractLogger class, so every error overload and
     * every fatal overload, whatever its parameters, goes to Log4j2LoggerInterceptor through two
     * rules.
     */
    private void applyLog4j2Rules() {
        StringMatch classNameMatcher = new StringMatch(StringMatchType.EQUALS, LOG4J2_LOGGER_CLASS);

        StringMatchBoot classStringMatchBoot = StringMatchConverter.convertToStringMatchBoot(classNameMatcher);
        StringMatchBoot errorMethodStringMatchBoot = StringMatchConverter
                .convertToStringMatchBoot(new StringMatch(StringMatchType.EQUALS, ERROR_METHOD));

        StringMatchBoot fatalMethodStringMatchBoot = StringMatchConverter
                .convertToStringMatchBoot(new StringMatch(StringMatchType.EQUALS, FATAL_METHOD));

        ClassMethodFilter log4j2Filter = new MatchClassNameFilter(classStringMatchBoot, errorMethodStringMatchBoot);
        TransformationRule log4jRule = new TransformationRule(log4j2Filter, Log4j2LoggerInterceptor.class);
        loggerRuleApplier.applyInterceptor(log4jRule);

        ClassMethodFilter log4j2Filter1 = new MatchClassNameFilter(classStringMatchBoot, fatalMethodStringMatchBoot);
        TransformationRule log4jRule1 = new TransformationRule(log4j2Filter1, Log4j2LoggerInterceptor.class);
        loggerRuleApplier.applyInterceptor(log4jRule1);
    }

    /**
     * Delegates entirely; the interceptors it needs were bound in the constructor through
     * logRecordRuleApplier.bindInterceptors.
     */
    public void applyLogRecordRules() {
        logRecordRuleApplier.apply();
    }

    /**
     * Delegates the removal of log-record rules to the same applier that applied them.
     */
    public void unapplyLogRecordRules() {
        logRecordRuleApplier.unapply();
    }

    @Override
    public void servicePropertyChanged(String serviceName, String propertyName, String newPropertyValue) {
        // Other properties of the service are ignored.
        if ("enable-logback-formatted-msg-tracking".equals(propertyName)) {
            // An unparseable value falls back to the current flag, which then counts as no change.
            boolean tempFormattedMessagesEnabled = StringOperations.safeParseBoolean(newPropertyValue,
                    formattedMessagesEnabled);
            if (tempFormattedMessagesEnabled != formattedMessagesEnabled) {
                // The new value is stored even during premain, so a later rebuild of the Logback
                // set uses it.
                formattedMessagesEnabled = tempFormattedMessagesEnabled;
                // Retransform only once the agent is no longer in premain
                if (!javaAgentBootExtension.isInPreMain()) {
                    applyLogbackRules();
                }

            }
        }
    }
}
