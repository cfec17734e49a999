/*
 * Counts agent errors per diagnostic name and per transformation id, and turns each report into a
 * two-bit mask that says whether the error may still be logged and whether its instrumentation
 * point stays enabled. reportError creates the per-name ErrorValue on first sight, counting it in
 * unregisteredCount for the base class to register. It also records the name under its
 * transformation id and compares the returned count with the log and rule thresholds.
 * transformationIdVsAddNameSet is a reverse index that lets purgeTracker drop the counters of
 * neutralized interceptors. errorCount is lowered by alertErrorsNeutralized, and when it reaches
 * zero reset clears all tracking state; a hot disable clears the same state.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.IBTDataLifecycleListener;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ADDs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.add.ADDRegistrationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.AMessageProcessor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorProcessor;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.util.javalang.ADInteger;
import com.fenvetra.ee.agent.util.javalang.ADLong;
import com.fenvetra.ee.agent.util.log4j.ADLevel;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.constants.ApplicationDiagnosticDataType;
import com.fenvetra.ee.controller.api.dto.ApplicationDiagnosticData;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicIntegerImpl;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentSet;
import com.fenvetra.ee.util.javaspecific.collections.ADIterator;
import com.fenvetra.ee.util.spi.IAgentAtomicInteger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

public class AgentErrorProcessor extends AMessageProcessor implements IBTDataLifecycleListener
{
    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.errorsafety.AgentErrorProcessor");

    /**
     * Shared singleton configuration; both constructors call initialize on it before use.
     */
    private ErrorSafetyConfiguration errorSafetyConfiguration = ErrorSafetyConfiguration.getInstance();

    private ADDRegistrationChannel addRegistrationChannel;

    /**
     * Maps a diagnostic name to an ErrorValue that holds one counter per transformation id.
     */
    private ADConcurrentHashMap<String, ErrorValue> addNameVsCounter = new ADConcurrentHashMap<String, ErrorValue>();

    /**
     * Reverse index from transformation id to the names reported under it, used by purgeTracker
     * and getTransformationErrorCount.
     */
    private ADConcurrentHashMap<ADInteger, ADConcurrentSet<String>> transformationIdVsAddNameSet = new ADConcurrentHashMap<ADInteger, ADConcurrentSet<String>>();

    /**
     * Maps a name to its controller-assigned id; entries leave through unregisterAddIds, reset or
     * a hot disable.
     */
    private ADConcurrentHashMap<String, ADLong> registeredADDsFromControllerContextVsId = new ADConcurrentHashMap<String, ADLong>();
    /**
     * Incremented once per newly inserted ErrorValue and set back to 0 whenever the maps are
     * cleared.
     */
    private AgentAtomicIntegerImpl unregisteredCount = new AgentAtomicIntegerImpl(0);

    protected static boolean initialized = false;
    /**
     * Checked only in the rule branch of reportError, so errors from these contexts can still have
     * their logging silenced.
     */
    private static final Set<String> excludedLoggerContexts = new HashSet<String>();
    static {
        // logger contexts whose errors never mark an instrumentation point for neutralization
        excludedLoggerContexts.add("com.fenvetra.HTTPDataGatherer");
        excludedLoggerContexts.add("com.fenvetra.inconsistency.ResourceConsumptionHandler");
        excludedLoggerContexts.add("com.fenvetra.tm.jms.ReadonlyRewriting_JMSMessageReflector");
        excludedLoggerContexts.add("com.fenvetra.analytics.AnalyticsCollectorFactory");
    }

    private AgentAtomicIntegerImpl errorCount = new AgentAtomicIntegerImpl(0);
    /**
     * Both bits set, meaning the error is loggable and its rule is enabled; reportError starts
     * from this value and only clears bits.
     */
    public static final short DEFAULT_MASK = 3; // 00000011
    public static final short LOG_ENABLED_BIT_POS = 0; // 00000001
    public static final short RULE_ENABLED_BIT_POS = 1; // 00000010

    /**
     * Unlike the injected constructor, this one does not register config properties, set a
     * registration channel or mark the class initialized.
     */
    protected AgentErrorProcessor()
    {
        this.errorSafetyConfiguration.initialize();
        InterceptorStatusMediator.initialize(this);
    }

    @Inject
    public AgentErrorProcessor(IConfigManager configManager, ErrorProcessor errorProcessor, IAgentSchedulerManager scheduler, ADDRegistrationChannel registrationChannel)
    {
        super(configManager.getIConfigChannel(), errorProcessor, scheduler);
        this.errorSafetyConfiguration.initialize();
        this.errorSafetyConfiguration.registerConfigProperties(configManager);
        addRegistrationChannel = registrationChannel;
        InterceptorStatusMediator.initialize(this);
        // Set last, after the configuration and mediator are initialized.
        AgentErrorProcessor.initialized = true;
    }

    public static boolean isInitialized()
    {
        return AgentErrorProcessor.initialized;
    }

    protected static void setInitialized(boolean initialized)
    {
        AgentErrorProcessor.initialized = initialized;
    }

    public boolean alertErrorNeutralized(int transformationId)
    {
        // If this decrement brought the count to zero, reset has already cleared every tracker, so
        // a purge is needed only otherwise.
        boolean stateReset = this.alertErrorsNeutralized(1);
        if (!stateReset) {
            this.purgeTracker(transformationId);
        }
        return stateReset;
    }

    public boolean alertErrorsNeutralized(final int numErrorsNeutralized, ADConcurrentSet<Integer> transformationIds)
    {
        // Same rule as the single-id form, but the count drops by numErrorsNeutralized and every
        // id in the set is purged.
        boolean stateReset = this.alertErrorsNeutralized(numErrorsNeutralized);
        if (!stateReset) {
            ADIterator<Integer> iterator = transformationIds.itemsIterator();
            while (iterator.hasNext()) {
                int transformationId = iterator.next();
                purgeTracker(transformationId);
            }
        }
        return stateReset;
    }

    private boolean alertErrorsNeutralized(final int numErrorsNeutralized) {
        // Zero or negative amounts leave errorCount untouched and report no reset.
        if (numErrorsNeutralized <= 0) {
            return false;
        }
        int numErrorsRemoved = numErrorsNeutralized * -1;
        // For example, with errorCount at 3, neutralizing 3 reaches 0 and resets, returning true;
        // neutralizing 2 leaves 1 and returns false.
        if (this.errorCount.addAndGet(numErrorsRemoved) == 0) {
            this.reset();
            return true;
        } else {
            return false;
        }
    }

    public IAgentAtomicInteger getErrorCount()
    {
        return this.errorCount;
    }

    @Override
    protected IADLogger getLogger()
    {
        return logger;
    }

    @Override
    protected ADDRegistrationChannel getRegistrationChannel()
    {
        return this.addRegistrationChannel;
    }

    @Override
    protected ADConcurrentHashMap<String, ADLong> getRegisteredADDsFromControllerContextVsId()
    {
        return this.registeredADDsFromControllerContextVsId;
    }

    @Override
    protected ADConcurrentHashMap<String, ErrorValue> getAddNameVsCounter()
    {
        return this.addNameVsCounter;
    }

    @Override
    protected IAgentAtomicInteger getUnregisteredCount()
    {
        return this.unregisteredCount;
    }

    @Override
    protected String getImplementationName()
    {
       return "AgentErrorProcessor";
    }

    @Override
    protected List<ApplicationDiagnosticData> getAddToRegister()
    {
        List<ApplicationDiagnosticData> toRegister = new ArrayList<ApplicationDiagnosticData>();
        for(String key : this.addNameVsCounter.getAllKeys()){
            ErrorValue errorValue = this.addNameVsCounter.get(key);
            // Only names not yet registered and flagged for registration are returned; the name is
            // used as all three descriptor strings.
            if (!errorValue.isRegistered() && errorValue.isToBeRegistered()) {
                toRegister.add(ADDs.createAppDiagnosticData(key, key, key, ApplicationDiagnosticDataType.ERROR));
            }
        }
        return toRegister;
    }

    @Override
    public void unregisterAddIds(Set<Long> addIds)
    {
        // A null or empty set is a no-op.
        if (addIds == null || addIds.isEmpty()) {
            return;
        }
        for (String uniqueKey : this.registeredADDsFromControllerContextVsId.getAllKeys()) {
            ADLong addId = this.registeredADDsFromControllerContextVsId.get(uniqueKey);
            // Matches on the controller id value and removes every name mapped to any given id.
            if (addIds.contains(addId.get())) {
                this.registeredADDsFromControllerContextVsId.remove(uniqueKey);
            }
        }
    }

    short reportError(ErrorClassKey key, int transformationId, ADLevel level)
    {
        // Thresholds are read on each call, so a configuration change applies from the next error
        // onward.
        int logErrorThreshold = errorSafetyConfiguration.getLogErrorThreshold();
        int ruleErrorThreshold = errorSafetyConfiguration.getRuleErrorThreshold();
        return this.reportError(key, transformationId, logErrorThreshold, ruleErrorThreshold, level);
    }

    /**
     * Clean up map trackers for neutralized interceptors. Prevents memory creep.
     * @param transformationId target transformation id
     */
    public void purgeTracker(int transformationId) {
        // A new wrapper is built for each lookup, so map access relies on ADInteger equality by
        // value.
        ADInteger adTransformationId = new ADInteger(transformationId);
        ADConcurrentSet<String> addNameSet = this.transformationIdVsAddNameSet.remove(adTransformationId);
        if (addNameSet == null) {
            return;
        }
        ADIterator<String> addNameIterator = addNameSet.itemsIterator();
        while (addNameIterator.hasNext()) {
            String addName = addNameIterator.next();
            ErrorValue targetErrorValue = this.addNameVsCounter.get(addName);
            if (targetErrorValue == null) {
                return;
            }
            targetErrorValue.getTransformationIdVsCounters().remove(adTransformationId);

            // A name entry is dropped once it no longer counts errors for any transformation id.
            if (targetErrorValue.getTransformationIdVsCounters().isEmpty()) {
                this.addNameVsCounter.remove(addName);
            }
        }
    }

    public void purgeTrackers(List<ADInteger> transformationIds) {
        for (ADInteger transformationId : transformationIds) {
            this.purgeTracker(transformationId.get());
        }
    }

    /**
     * Counts the error and decides whether it may still be logged and whether its
     * instrumentation point stays enabled; a threshold of -1 means no limit.
     * @param key error key
     * @param transformationId transformation id the error came from
     * @param level log level of the error
     * @return bit mask of the log enabled and rule enabled bits
     */
    protected short reportError(ErrorClassKey key, int transformationId, int logErrorThreshold, int ruleErrorThreshold, ADLevel level)
    {
        ErrorValue value = addNameVsCounter.get(key.getAddName());

        if (value == null)
        {
            ErrorValue toInsert = new ErrorValue();
            // putIfAbsent settles concurrent first reports; only the thread whose insert wins
            // increments unregisteredCount, so each name is counted once.
            value = addNameVsCounter.putIfAbsent(key.getAddName(), toInsert);
            if (value == null)
            {
                value = toInsert;
               this.unregisteredCount.incrementAndGet();
            }
        }

        // The reverse index is updated before counting, so purgeTracker can find this name for
        // this id.
        updateTransformationVsAddNameSet(key, transformationId);

        int errorCount = value.report(transformationId, logErrorThreshold, ruleErrorThreshold, this);

        boolean shouldLogWarning = true;

        short result = DEFAULT_MASK;

        // A threshold of -1 skips this check. For example, with a threshold of 5, a count of 6
        // clears the log bit and the mask becomes 2.
        if (logErrorThreshold != -1 && errorCount > logErrorThreshold)
        {
           result = setLogDisabledBit(result);
            shouldLogWarning = false;
        }

        // The rule bit is cleared only for interceptor errors over the threshold whose logger
        // context is not excluded; with the log bit also cleared, the mask becomes 0.
        if (ruleErrorThreshold != -1 && isInterceptorError(transformationId)
                && errorCount > ruleErrorThreshold
                && !excludedLoggerContexts.contains(key.getLoggerContext()))
        {
            result = setRuleDisabledBit(result);
            shouldLogWarning = false;
        }

        if (shouldLogWarning)
        {
            // For example, a threshold of 5 and a count of 3 leaves 2. A threshold of -1 gives a
            // negative value, so no remaining-count line is logged.
            int logRemaining = logErrorThreshold - errorCount;
            int ruleRemaining = ruleErrorThreshold - errorCount;
            StringBuilder sb = new StringBuilder();
            sb.append("Agent error occurred, [name,transformId]=[");
            sb.append(key.getAddName()).append(",").append(transformationId).append("]");
            logger.warn(sb.toString());
            if (logRemaining >=0) {
                logger.warn(logRemaining + " instance(s) remaining before error log is silenced");
            }
            if (ruleRemaining >= 0 && isInterceptorError(transformationId)) {
                logger.warn(ruleRemaining + " instance(s) remaining before instrumentation point is targeted for neutralization");
            }
        }
        return result;
    }

    public static boolean isInterceptorError(int transformationId)
    {
        // Ids 0 and Integer.MAX_VALUE are treated as not coming from an interceptor, so they never
        // clear the rule bit.
        return (transformationId != 0 && transformationId != Integer.MAX_VALUE);
    }

    private void updateTransformationVsAddNameSet(ErrorClassKey key, int transformationId)
    {
        ADInteger adTransformationId = new ADInteger(transformationId);
        // Same get-then-putIfAbsent pattern as in reportError, so concurrent callers share one set
        // per id.
        ADConcurrentSet<String> addNameSet = this.transformationIdVsAddNameSet.get(adTransformationId);
        if (addNameSet == null) {
            ADConcurrentSet<String> toInsert = new ADConcurrentSet<String>();
            addNameSet = this.transformationIdVsAddNameSet.putIfAbsent(adTransformationId, toInsert);
            if (addNameSet == null) {
                addNameSet = toInsert;
            }
        }
        addNameSet.add(key.getAddName());
    }

    /**
     * Bit 0 carries the log permission and bit 1 the rule permission; the set*Disabled helpers
     * return a copy with that bit cleared.
     */
    public static boolean isLoggable(short n)
    {
        return BinaryUtils.isShortBitSet(n, LOG_ENABLED_BIT_POS);
    }

    public static short setLogDisabledBit(short n)
    {
        return BinaryUtils.clearShortBit(n, LOG_ENABLED_BIT_POS);
    }

    public static boolean isRuleEnabled(short n)
    {
        return BinaryUtils.isShortBitSet(n, RULE_ENABLED_BIT_POS);
    }

    public static short setRuleDisabledBit(short n)
    {
        return BinaryUtils.clearShortBit(n, RULE_ENABLED_BIT_POS);
    }

    public boolean isLogErrorSuppressionEnabled()
    {
        return this.errorSafetyConfiguration.isLogErrorSuppressionEnabled();
    }

    public boolean isRuleErrorSuppressionEnabled()
    {
        return this.errorSafetyConfiguration.isRuleErrorSuppressionEnabled();
    }

    /**
     * Reached when errorCount hits zero, so errorCount itself is not cleared here.
     */
    protected void reset() {
        logger.info("All Agent errors have been neutralized");
        if (this.registeredADDsFromControllerContextVsId != null)
        {
            this.registeredADDsFromControllerContextVsId.clear();
        }
        if (this.addNameVsCounter != null)
        {
            this.addNameVsCounter.clear();
        }
        if (this.transformationIdVsAddNameSet != null)
        {
            this.transformationIdVsAddNameSet.clear();
        }
        if (this.unregisteredCount != null)
        {
            this.unregisteredCount.set(0);
        }
        InterceptorStatusMediator.reset();
    }

    @Override
    public void onTransactionMonitorHotDisable() {
        InterceptorStatusMediator.onTransactionMonitorHotDisable();
        if (this.registeredADDsFromControllerContextVsId != null)
        {
            this.registeredADDsFromControllerContextVsId.clear();
        }
        if (this.addNameVsCounter != null)
        {
            this.addNameVsCounter.clear();
        }
        if (this.transformationIdVsAddNameSet != null)
        {
            this.transformationIdVsAddNameSet.clear();
        }
        if (this.unregisteredCount != null)
        {
            this.unregisteredCount.set(0);
        }
        if (this.addRegistrationChannel != null) {
            this.addRegistrationChannel.hotDisable();
        }
    }

    @Override
    public void onTransactionMonitorHotEnable() {
        InterceptorStatusMediator.onTransactionMonitorHotEnable();
    }

    // sum of the error counters recorded for the given transformation id
    public int getTransformationErrorCount(int transformationId) {
        ADInteger adInteger = new ADInteger(transformationId);
        ADConcurrentSet<String> addNameSet = this.transformationIdVsAddNameSet.get(adInteger);
        // Names whose ErrorValue or per-id counter has already been purged are skipped. For
        // example, name A with 3 and name B with 2 under the same id give 5.
        if (addNameSet == null) {
            return 0;
        }
        int result = 0;
        ADIterator<String> addNameSetIterator = addNameSet.itemsIterator();
        while (addNameSetIterator.hasNext()) {
            String addName = addNameSetIterator.next();
            ErrorValue errorValue = this.addNameVsCounter.get(addName);
            if (errorValue == null) {
                continue;
            }
            TransformationErrorCount errorCount = (TransformationErrorCount) errorValue.getTransformationIdVsCounters().get(adInteger);
            if (errorCount == null) {
                continue;
            }
            result += errorCount.getCounter().get();
        }
        return result;
    }
}
