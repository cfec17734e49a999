/*
 * Tracks the agent's business transactions from first discovery through registration with the
 * controller, and redirects traffic to an overflow transaction once limits are hit. Newly seen
 * transactions are created in one of three maps: local unregistered, local pending (awaiting
 * validation), or remote unregistered. registerTransactions sends the local and remote
 * unregistered entries as DTOs, together with EUM ids still to enable. The response moves accepted
 * entries into the registered maps, keyed by BTInfo and by id, and marks refused ones as
 * overflowing or blacklisted. Ids the controller already knows arrive through setTransactions,
 * letting getRegisteredTransaction build registered entries without a round trip. Node properties
 * set the transaction cap and the registration period, which switches to a slower delayed period
 * after repeated fruitless responses.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.google.common.annotations.VisibleForTesting;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.controller.events.EventHandler;
import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IAgentDelegate;
import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IMetricHandler;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.BackendRegistrationDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.federation.FederationMetadataRegistrationDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTOverflowCounter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTPerformanceDataHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTThresholdCalculator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.businesstransaction.BTConfigUpdateHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.AgentBusinessTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLink;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTLogger;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IPercentileMethodListener;
import com.fenvetra.ee.agent.commonservices.eventgeneration.IEventGenerationService;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.boot.IMetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.AgentRawMetricIdentifier;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregatorType;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.debug.AgentDebugEventSender;
import com.fenvetra.ee.agent.debug.events.AgentDebugTransactionEvent;
import com.fenvetra.ee.agent.util.bounded.collections.BoundedCollectionsUtil;
import com.fenvetra.ee.agent.util.bounded.collections.BoundedConcurrentHashMap;
import com.fenvetra.ee.agent.util.javalang.ADLong;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.constants.MetricClusterRollupType;
import com.fenvetra.ee.controller.api.constants.MetricHoleHandlingType;
import com.fenvetra.ee.controller.api.constants.MetricTimeRollupType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BusinessTransaction;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.DiscoveryNamingConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MatchCriteria;
import com.fenvetra.ee.metrics.boot.CategoryNav;
import com.fenvetra.ee.metrics.boot.PerformanceCounter;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.collections.bounded.BoundsExceededException;
import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;
import com.fenvetra.ee.util.collections.bounded.IBoundedCollection;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicBooleanImpl;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicIntegerImpl;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;
import com.fenvetra.ee.util.javaspecific.collections.ADIterator;
import com.fenvetra.ee.util.javaspecific.mutable.ADBoolean;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentAtomicBoolean;
import com.fenvetra.ee.util.spi.IAgentAtomicInteger;
import com.fenvetra.ee.util.spi.IAgentScheduledFuture;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * One shared instance per injector. It listens for node properties under the id given below and
 * for percentile-method changes, and it starts its own registration schedule from the constructor.
 */
@Singleton
@NodePropertyListener(
        id = "BusinessTransactionRegistry"
)
public class BusinessTransactionRegistry extends ABusinessTransactionRegistry implements IPercentileMethodListener {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.BT.BusinessTransactionRegistry");
    /**
     * Seconds between registration runs in normal mode; the same value initialises
     * btRegistrationInterval.
     */
    public static final int DEFAULT_REGISTRATION_INTERVAL = 10;
    /**
     * Seconds between registration runs once delayed mode is entered; the same value initialises
     * btRegistrationDelayedInterval.
     */
    public static final int DEFAULT_DELAYED_REGISTRATION_INTERVAL = 300;
    /**
     * Default and fallback cap on business transactions. The constructor and setMaxTransactions
     * use the literal 50 rather than this constant.
     */
    public static final int DEFAULT_MAX_TRANSACTIONS = 50;
    /**
     * Retry ceiling for empty registration responses. The registration loop compares against the
     * literal 10 rather than this constant.
     */
    private static final int MAX_RETRIES = 10;
    private static final String BT_COUNT_METRIC = "BT Count";
    /**
     * Transactions discovered on this component that have no controller id yet. They are keyed by
     * name, entry type and component id, bounded by the transaction limit, and sent on every
     * registration run until accepted or purged.
     */
    private final ADConcurrentHashMap<BTInfo, AgentBusinessTransaction> localUnRegisteredTransactions;
    /**
     * Discovered transactions held back until validatePendingBt moves them into
     * localUnRegisteredTransactions or filterPendingBt drops them. They are never sent to the
     * controller from here.
     */
    private final ADConcurrentHashMap<BTInfo, AgentBusinessTransaction> localPendingTransactions;
    /**
     * Registered transactions keyed by BTInfo. Several BTInfos may point at one transaction when
     * the controller returns an id that is already registered. The map's monitor also guards
     * promotion in findKnownTransaction and removal in removeTransaction.
     */
    private final ADConcurrentHashMap<BTInfo, AgentBusinessTransaction> registeredBTInfos;
    /**
     * Registered local transactions keyed by controller id, holding one transaction per id;
     * getBusinessTransactionForID and the size counters read this map.
     */
    private final ADConcurrentHashMap<Long, AgentBusinessTransaction> registeredTransactions;
    /**
     * Plain HashSet of transactions marked in findKnownTransaction for one extra registration pass
     * carrying rule ids. It is emptied on every drain in addTransactionToReRegister.
     */
    private final Set<AgentBusinessTransaction> reRegisteredTransactions;
    /**
     * BTInfos the controller refused in the latest response. The string value is always empty;
     * only the keys matter. Reports for these keys are redirected to the overflow transaction.
     */
    private final ADConcurrentHashMap<BTInfo, String> overflowingTransactions;
    /**
     * BTInfos the controller reported as invalid, redirected to the overflow transaction like
     * overflowing ones. Only clearBlackListedTransactions or a hot disable empties this map.
     */
    private final ADConcurrentHashMap<BTInfo, String> blacklistedTransactions;
    /**
     * Transactions discovered for remote components, keyed with the component links. The bound
     * throws instead of evicting, so the report methods can catch the failure and fall back to
     * overflow.
     */
    private final ADConcurrentHashMap<BTInfo, AgentBusinessTransaction> remoteUnRegisteredTransactions;
    /**
     * Registered remote transactions keyed by id plus component links, so one id reached through
     * different caller chains gives separate entries.
     */
    private final ADConcurrentHashMap<RegisteredBTInfo, AgentBusinessTransaction> remoteRegisteredTransactions;
    /**
     * Controller-known ids by BTInfo. The field is volatile because setTransactions swaps in a
     * whole new map rather than editing the current one, so readers see either the old set or the
     * new one.
     */
    private volatile ADConcurrentHashMap<BTInfo, ADLong> knownTransactions;
    private final IConfigurationChannel configChannel;
    private IAgentScheduledFuture btRegistration;
    private final IBTLogger btLogger;
    private final BTOverflowCounter btOverflowCounter;
    private ExitCallRegistry exitCallRegistry;
    private BackendRegistrationDelegate backendRegistrationDelegate;
    private final FederationMetadataRegistrationDelegate metadataRegistrationDelegate;
    private boolean btDataRequest = true;
    /**
     * Counts registration responses that registered nothing. It is reset only when a registration
     * succeeds while in delayed mode, so in normal mode failures separated by successes still add
     * up.
     */
    private int retryCount = 0;
    /**
     * Every registered transaction, local and remote, in one bounded queue of 2500. It is walked
     * by onTransactionMonitorServiceProxyEnable and exposed by getAllBusinessTransactions.
     */
    private final Collection<AgentBusinessTransaction> allRegisteredTransactions;
    private volatile int btRegistrationInterval = 10;
    private volatile int btRegistrationDelayedInterval = 300;
    /**
     * True while the slower delayed schedule is active; both interval setters consult it to decide
     * whether to reschedule.
     */
    private volatile boolean delayedRegistrationMode;
    private final BTRegistrationChannel restRequestHelper;
    /**
     * EUM ids mapped to whether they have already been sent to the controller (false means still
     * to send).
     */
    private final ADConcurrentHashMap<Long, ADBoolean> discoveredEUMTransactions;
    /**
     * Set once the overflow transaction has an entry in registeredTransactions, so
     * registeredTransactionsSize can leave it out of the count.
     */
    private boolean overFlowTxRegistered = false;
    private final IAgentAtomicInteger maxTransactions;
    /**
     * When true, getRegisteredTransaction promotes controller-known transactions even if the
     * transaction limit has been reached.
     */
    private final IAgentAtomicBoolean btLockdownInEffect;
    private final IEventGenerationService eventService;
    private final IMetricHandler metricHandler;
    private final IAgentDelegate agentDelegate;
    private final BTThresholdCalculator thresholdCalculator;
    private final IAgentSchedulerManager schedulerManager;
    private final BTConfigUpdateHandler btConfigUpdateHandler;
    private final PercentileMethodProperty percentileMethodProperty;
    private final IMetricAggregator businessTransactionsCountAggregator;
    /**
     * When true, transactions promoted from known ids without a rule id are queued for one
     * re-registration pass.
     */
    private boolean ruleBTMappingReRegister;

    @VisibleForTesting
    IMetricAggregator getBusinessTransactionsCountAggregator() {
        return this.businessTransactionsCountAggregator;
    }

    /**
     * The known-id map is always bounded at 500, independent of the transaction limit. Both the
     * constructor and setTransactions build it here.
     */
    private BoundedConcurrentHashMap<BTInfo, ADLong> createNewKnownTransactionsMap() {
        return new BoundedConcurrentHashMap<BTInfo, ADLong>(500, "TransactionMonitoringService", "BusinessTransactionRegistry-knownTransactions-limit");
    }

    /**
     * Builds an observation-type aggregator named BT Count under the Agent / Agent Channels
     * category, with current time rollup, collective cluster rollup and regular-counter hole
     * handling. Any failure is logged and gives null, which reportBusinessTransactionsCountMetric
     * checks for.
     */
    private IMetricAggregator createBusinessTransactionsCountAggregator(IMetricHandler metricHandler) {
        CategoryNav metricPrefix = new CategoryNav("Agent");
        metricPrefix.addMetricLink("Agent Channels");
        PerformanceCounter counterString = new PerformanceCounter(metricPrefix, "BT Count");
        AgentRawMetricIdentifier metricIdentifier = new AgentRawMetricIdentifier(counterString.getStringRepresentation(), MetricAggregatorType.OBSERVATION, MetricTimeRollupType.CURRENT, MetricClusterRollupType.COLLECTIVE, MetricHoleHandlingType.REGULAR_COUNTER);

        try {
            return metricHandler.getAggregatorFactory().safeGetAggregator(metricIdentifier);
        } catch (Exception e) {
            logger.warn("Failed to create metric aggregator for BT Count", (Throwable)e);
            return null;
        }
    }

    /**
     * Called after every registration attempt, successful or not. It skips reporting when the
     * aggregator could not be created.
     */
    private void reportBusinessTransactionsCountMetric() {
        if(this.businessTransactionsCountAggregator != null) {
            this.businessTransactionsCountAggregator.report((long)this.getBusinessTransactionsCount());
        }

    }

    /**
     * Counts registered local transactions (without the overflow one) plus local unregistered
     * ones; pending and remote entries are not counted. Example: 11 registered including overflow
     * and 3 unregistered gives 10 + 3 = 13.
     */
    private int getBusinessTransactionsCount() {
        return this.registeredTransactionsSize() + this.unregisteredTransactionsSize();
    }

    /**
     * Resets the percentile aggregator only for transactions in registeredTransactions. Remote and
     * still-unregistered transactions keep their current aggregators.
     */
    public void onPercentileMethodChange() {
        ADIterator<AgentBusinessTransaction> txIterator = this.getLocalRegisteredTransactions().valuesIterator();

        while(txIterator.hasNext()) {
            AgentBusinessTransaction bt = (AgentBusinessTransaction)txIterator.next();
            bt.getPerformanceDataHolder().resetPercentileAggregator();
        }

    }

    /**
     * The listener registration and the first schedule happen before the maps are assigned further
     * down. setMaxTransactions null-checks the maps, which stay unassigned until later in this
     * constructor.
     */
    @Inject
    public BusinessTransactionRegistry(IAgentSchedulerManager schedulerManager, IConfigManager configManager, IMetricHandler metricHandler, IAgentDelegate agentDelegate, EventHandler eventService, BTLogger btLogger, ExitCallRegistry exitCallRegistry, BackendRegistrationDelegate backendRegistrationDelegate, FederationMetadataRegistrationDelegate metadataRegistrationDelegate, BTRegistrationChannel btRegistrationChannel, BTOverflowCounter counter, BTThresholdCalculator thresholdCalculator, BTConfigUpdateHandler btConfigUpdateHandler, PercentileMethodProperty percentileMethodProperty) {
        // Starts at 50, so the maps bounded by getTransactionLimit below are sized 50 until the
        // max-business-transactions property sets another value.
        this.maxTransactions = new AgentAtomicIntegerImpl(50);
        this.btLockdownInEffect = new AgentAtomicBooleanImpl(false);
        this.ruleBTMappingReRegister = true;
        this.btLogger = btLogger;
        this.btOverflowCounter = counter;
        this.configChannel = configManager.getIConfigChannel();
        this.eventService = eventService.getEventService();
        this.metricHandler = metricHandler;
        this.agentDelegate = agentDelegate;
        this.thresholdCalculator = thresholdCalculator;
        this.schedulerManager = schedulerManager;
        this.btConfigUpdateHandler = btConfigUpdateHandler;
        this.percentileMethodProperty = percentileMethodProperty;
        this.percentileMethodProperty.addPercentileMethodListener(this);
        configManager.registerConfigPropertyChangeListener(this);
        // The first run comes after 10 seconds; each later run starts 10 seconds after the
        // previous one ends, because the delay is fixed rather than the rate.
        this.btRegistration = schedulerManager.getBtRegistration().scheduleWithFixedDelay(new RegisterTask(this, logger), (long)this.btRegistrationInterval, (long)this.btRegistrationInterval, AgentTimeUnit.SECONDS);
        this.backendRegistrationDelegate = backendRegistrationDelegate;
        this.metadataRegistrationDelegate = metadataRegistrationDelegate;
        this.restRequestHelper = btRegistrationChannel;
        this.exitCallRegistry = exitCallRegistry;
        // The local maps are bounded by the current transaction limit. setMaxTransactions later
        // re-bounds three of them.
        this.localUnRegisteredTransactions = new BoundedConcurrentHashMap<BTInfo, AgentBusinessTransaction>(this.getTransactionLimit(), "TransactionMonitoringService", "BusinessTransactionRegistry-localUnRegisteredTransactions-limit");
        this.localPendingTransactions = new BoundedConcurrentHashMap<BTInfo, AgentBusinessTransaction>(this.getTransactionLimit(), "TransactionMonitoringService", "BusinessTransactionRegistry-localPendingTransactions-limit");
        this.registeredBTInfos = new BoundedConcurrentHashMap<BTInfo, AgentBusinessTransaction>(this.getTransactionLimit(), "TransactionMonitoringService", "BusinessTransactionRegistry-registeredBTInfos-limit");
        this.registeredTransactions = new BoundedConcurrentHashMap<Long, AgentBusinessTransaction>(this.getTransactionLimit(), "TransactionMonitoringService", "BusinessTransactionRegistry-registeredTransactions-limit");
        // The overflow and blacklist maps have fixed bounds, 2000 and 1000, unaffected by the
        // transaction limit.
        this.overflowingTransactions = new BoundedConcurrentHashMap<BTInfo, String>(2000, "TransactionMonitoringService", "BusinessTransactionRegistry-overflowingTransactions-limit");
        this.blacklistedTransactions = new BoundedConcurrentHashMap<BTInfo, String>(1000, "TransactionMonitoringService", "BusinessTransactionRegistry-blacklistedTransactions-limit");
        // EXCEPTION_IF_BOUND_EXCEEDED makes a put past 500 entries throw.
        // reportRemoteCustomTransaction and reportRemoteDiscoveredTransaction turn that into an
        // overflow report. _setUnRegisteredTransactionBound can change the 500.
        this.remoteUnRegisteredTransactions = new BoundedConcurrentHashMap<BTInfo, AgentBusinessTransaction>(500, BoundsPolicy.EXCEPTION_IF_BOUND_EXCEEDED, "TransactionMonitoringService", "BusinessTransactionRegistry-remoteUnRegisteredTransactions-limit");
        this.remoteRegisteredTransactions = new BoundedConcurrentHashMap<RegisteredBTInfo, AgentBusinessTransaction>(2000, "TransactionMonitoringService", "BusinessTransactionRegistry-remoteRegisteredTransactions-limit");
        this.knownTransactions = this.createNewKnownTransactionsMap();
        this.allRegisteredTransactions = BoundedCollectionsUtil.createBoundedConcurrentLinkedQueue(2500, "TransactionMonitoringService", "BusinessTransactionRegistry-allRegisteredTransactions-limit");
        this.discoveredEUMTransactions = new BoundedConcurrentHashMap<Long, ADBoolean>(500, "TransactionMonitoringService", "BusinessTransactionRegistry-discoveredEUMTransactions-limit");
        // Not a concurrent set. It is filled inside findKnownTransaction's lock and drained under
        // its own monitor in addTransactionToReRegister.
        this.reRegisteredTransactions = new HashSet<AgentBusinessTransaction>();
        this.businessTransactionsCountAggregator = this.createBusinessTransactionsCountAggregator(metricHandler);
    }

    /**
     * A value of zero or less falls back to 50 and raises an internal event. The map bounds are
     * then set from the value stored.
     */
    @NodeProperty(
            key = "max-business-transactions",
            defaultValue = "0",
            description = "This sets the maximum transactions that we will identify before overflow"
    )
    public void setMaxTransactions(int maxTransactions) {
        // Example: a value of 0, the property default, takes the else branch, so the cap becomes
        // 50 and an internal event is raised. A value of 120 is stored as is.
        logger.info("Max transactions set to " + Integer.toString(maxTransactions));
        if(maxTransactions > 0) {
            this.maxTransactions.set(maxTransactions);
            logger.info("Agent will identify a maximum of [" + maxTransactions + "] business transactions.");
        } else {
            this.maxTransactions.set(50);
            logger.info("Invalid Max Business Transaction value set[" + maxTransactions + "]" + ", will identify a max of " + 50 + " txns");
            this.eventService.getInternalEventGenerator().throwInternalEvent("Invalid Max Business Transaction value set[" + maxTransactions + "]", null);
        }

        // Each map is re-bounded from the stored value, not the argument, so an invalid input
        // bounds them at 50. localPendingTransactions keeps the bound it was given in the
        // constructor.
        if(this.localUnRegisteredTransactions != null) {
            ((IBoundedCollection)this.localUnRegisteredTransactions).setNewUpperBound(this.getTransactionLimit());
        }

        if(this.registeredBTInfos != null) {
            ((IBoundedCollection)this.registeredBTInfos).setNewUpperBound(this.getTransactionLimit());
        }

        if(this.registeredTransactions != null) {
            ((IBoundedCollection)this.registeredTransactions).setNewUpperBound(this.getTransactionLimit());
        }

    }

    /**
     * The new period is always stored. Rescheduling happens only in normal mode; a change made
     * while delayed takes effect when a later successful registration calls this setter again
     * after leaving delayed mode.
     */
    @NodeProperty(
            key = "bt-registration-interval-in-seconds",
            defaultValue = "10",
            description = "This is the default period of bt registration requests"
    )
    public void setBtRegistrationInterval(int btRegistrationInterval) {
        this.btRegistrationInterval = btRegistrationInterval;
        if(!this.delayedRegistrationMode && this.btRegistration != null) {
            // Passing false lets a registration run that is in progress finish before the new
            // schedule replaces it.
            this.btRegistration.cancel(false);
            this.btRegistration = this.schedulerManager.getBtRegistration().scheduleWithFixedDelay(new RegisterTask(this, logger), (long)btRegistrationInterval, (long)btRegistrationInterval, AgentTimeUnit.SECONDS);
            logger.info("Rescheduling BT Registration scheduler to execute every [" + btRegistrationInterval + "] seconds");
        }

    }

    /**
     * The delayed period is always stored. The live schedule is replaced only while delayed mode
     * is active; otherwise the value is used when _registerTransactions next switches into delayed
     * mode.
     */
    @NodeProperty(
            key = "bt-registration-delayed-interval-in-seconds",
            defaultValue = "300",
            description = "This is the delayed registration interval. When delayed, we will wait a while before registering BTs"
    )
    public void setBtRegistrationDelayedInterval(int btRegistrationDelayedInterval) {
        this.btRegistrationDelayedInterval = btRegistrationDelayedInterval;
        if(this.delayedRegistrationMode && this.btRegistration != null) {
            this.btRegistration.cancel(false);
            this.btRegistration = this.schedulerManager.getBtRegistration().scheduleWithFixedDelay(new RegisterTask(this, logger), (long)btRegistrationDelayedInterval, (long)btRegistrationDelayedInterval, AgentTimeUnit.SECONDS);
            logger.info("Rescheduling BT Delayed Registration scheduler to execute every [" + btRegistrationDelayedInterval + "] seconds");
        }

    }

    /**
     * Read by findKnownTransaction when marking transactions and by addTransactionToReRegister,
     * which does nothing while this is false.
     */
    @NodeProperty(
            key = "rule-bt-mapping-re-register",
            defaultValue = "true",
            description = "Allow BTs to re-register for the purpose of providing rule bt mapping to controller"
    )
    public void setRuleBTMappingReRegister(boolean ruleBTMappingReRegister) {
        this.ruleBTMappingReRegister = ruleBTMappingReRegister;
        logger.info("Rule-BT mapping re-register property set to: " + ruleBTMappingReRegister);
    }

    /**
     * Cancels the current task and then shuts down the whole BT registration executor, so no
     * rescheduling through the setters can run afterwards.
     */
    public void shutdown(boolean interrupt) {
        this.btRegistration.cancel(interrupt);
        this.schedulerManager.getBtRegistration().shutdownNow();
    }

    /**
     * Drops all transaction state, including controller-known ids. After this,
     * getRegisteredTransaction cannot rebuild registered entries until setTransactions supplies
     * ids again.
     */
    public void onTransactionMonitorHotDisable() {
        // Reset together with the registered maps so registeredTransactionsSize does not subtract
        // one from an empty map.
        this.overFlowTxRegistered = false;
        this.registeredBTInfos.clear();
        this.registeredTransactions.clear();
        this.reRegisteredTransactions.clear();
        this.remoteRegisteredTransactions.clear();
        this.localUnRegisteredTransactions.clear();
        this.localPendingTransactions.clear();
        this.remoteUnRegisteredTransactions.clear();
        this.exitCallRegistry.hotDisable();
        this.knownTransactions.clear();
        logger.debug("Known business transactions cleared");
        this.allRegisteredTransactions.clear();
        this.overflowingTransactions.clear();
        this.blacklistedTransactions.clear();
        this.discoveredEUMTransactions.clear();
        this.restRequestHelper.hotDisable();
        // The federation delegate and the config handler are optional, so each is null-checked
        // before being told to clear.
        if(this.metadataRegistrationDelegate != null) {
            this.metadataRegistrationDelegate.hotDisable();
        }

        if(this.btConfigUpdateHandler != null) {
            this.btConfigUpdateHandler.clearBTConfigs();
        }

    }

    /**
     * Gives every transaction in allRegisteredTransactions, local and remote, a fresh performance
     * data holder created for its existing id, so no metrics from the old holders carry over.
     */
    public void onTransactionMonitorServiceProxyEnable() {
        for (AgentBusinessTransaction transaction : this.allRegisteredTransactions) {
            if(logger.isDebugEnabled()) {
                logger.debugParams("Resetting BTPerformanceDataHolder for transaction: {}", new Object[]{transaction.getDisplayName()});
            }

            transaction.setPerformanceDataHolder(this.agentDelegate.createBTPerfDataHolder(this.metricHandler.getAggregatorFactory(), transaction.getId(), this.configChannel, this.percentileMethodProperty));
        }

    }

    public void onTransactionMonitorHotEnable() {
        this.restRequestHelper.hotEnable();
    }

    /**
     * The getters return the live internal collections, so callers see later changes and any
     * mutation they make affects the registry.
     */
    public ADConcurrentHashMap<BTInfo, ADLong> getKnownTransactions() {
        return this.knownTransactions;
    }

    public Collection<AgentBusinessTransaction> getAllBusinessTransactions() {
        return this.allRegisteredTransactions;
    }

    public ADConcurrentHashMap<RegisteredBTInfo, AgentBusinessTransaction> getRemoteRegisteredTransactions() {
        return this.remoteRegisteredTransactions;
    }

    public ADConcurrentHashMap<Long, AgentBusinessTransaction> getLocalRegisteredTransactions() {
        return this.registeredTransactions;
    }

    /**
     * Looks the transaction up by name, entry type and this component's id. On a miss it may build
     * one from a controller-known id. Example: limit 50 with 48 registered and 2 unregistered
     * gives a count of 50, which is not under the limit, so without lockdown the result is null.
     */
    public AgentBusinessTransaction getRegisteredTransaction(String name, String entryPointType, DiscoveryNamingConfig namingConfig) {
        BTInfo info = new BTInfo(name, entryPointType, this.configChannel.getComponentID());
        AgentBusinessTransaction agentBT = (AgentBusinessTransaction)this.registeredBTInfos.get(info);
        if(logger.isDebugEnabled()) {
            logger.debug("Found registered bt:" + agentBT + " for " + name + " " + entryPointType);
        }

        // Promotion from known ids is attempted only under lockdown or while the count is below
        // the cap, so a full registry never grows through this path unless lockdown is on.
        if(agentBT == null && (this.btLockdownInEffect.get() || this.isTransactionUnderLimit())) {
            agentBT = this.findKnownTransaction(name, entryPointType, namingConfig, info);
        }

        return agentBT;
    }

    /**
     * Checks controller-known ids first, then registered transactions. It returns null when
     * neither holds this name and entry type for this component.
     */
    public Long findTransactionIDIfExists(String name, String entryPointType) {
        BTInfo btInfo = new BTInfo(name, entryPointType, this.configChannel.getComponentID());
        ADLong id = (ADLong)this.knownTransactions.get(btInfo);
        if(id != null) {
            return Long.valueOf(id.get());
        } else {
            AgentBusinessTransaction bt = (AgentBusinessTransaction)this.registeredBTInfos.get(btInfo);
            return bt != null?Long.valueOf(bt.getId()):null;
        }
    }

    /**
     * Turns a controller-known id into a registered transaction. It returns the existing
     * registered transaction if there is one, a newly built one if the id is known, and null if
     * the id is unknown. The whole check-and-create runs under registeredBTInfos' monitor.
     */
    public AgentBusinessTransaction findKnownTransaction(String name, String entryPointType, DiscoveryNamingConfig namingConfig, BTInfo info) {
        AgentBusinessTransaction agentBT = null;
        if(info == null) {
            info = new BTInfo(name, entryPointType, this.configChannel.getComponentID());
        }

        synchronized(this.registeredBTInfos) {
            ADLong knownID = (ADLong)this.knownTransactions.get(info);
            if(knownID != null) {
                logger.info("Found pre-registered business transaction: " + knownID + " for " + info);
                agentBT = (AgentBusinessTransaction)this.registeredBTInfos.get(info);
                if(agentBT == null) {
                    if(AgentDebugEventSender.hasTransactionEventListeners) {
                        AgentDebugEventSender.getInstance().onEvent(new AgentDebugTransactionEvent("transaction_discovery", name, entryPointType, false, knownID.get()));
                    }

                    MatchCriteria matchCriteria = new MatchCriteria();
                    matchCriteria.setNamingConfig(namingConfig);
                    // The transaction is created with a holder that has no id, then given the
                    // known id. Counters are registered for that id, and cached config for the id
                    // is applied before publishing.
                    agentBT = new AgentBusinessTransaction(this.configChannel.getComponentID(), entryPointType, name, matchCriteria, this.agentDelegate.createBTPerfDataHolder(this.metricHandler.getAggregatorFactory(), this.configChannel, this.percentileMethodProperty));
                    agentBT.setId(knownID.get());
                    agentBT.getPerformanceDataHolder().registerBTCounters(knownID.get());
                    this.btConfigUpdateHandler.updateBtFromCachedConfig(agentBT, knownID.get());
                    // If another BTInfo already registered this id, the existing transaction wins
                    // below, and the one built here is not stored by id.
                    AgentBusinessTransaction agentBTFromMap = (AgentBusinessTransaction)this.registeredTransactions.putIfAbsent(knownID.get(), agentBT);
                    this.btLogger.logBtIdentified(name, entryPointType, false);
                    // Marks a transaction for one re-registration pass only when the feature is
                    // on, it is not the overflow or an already re-registered transaction, and the
                    // controller supplied no rule id for its BTInfo.
                    if (this.ruleBTMappingReRegister && !agentBT.isOverflowTransaction() && !agentBT.isReRegister() && !this.ruleIDPresent(info)) {
                        logger.info("Marking BT re-register to add rule-BTMapping " + agentBT);
                        this.reRegisteredTransactions.add(agentBT);
                        agentBT.markReRegistered(true);
                    }

                    if(agentBTFromMap != null) {
                        agentBT = agentBTFromMap;
                    }

                    // A second putIfAbsent, this time by BTInfo. An entry already there is
                    // returned instead. Only a fresh insert of the overflow name sets
                    // overFlowTxRegistered.
                    agentBTFromMap = (AgentBusinessTransaction)this.registeredBTInfos.putIfAbsent(info, agentBT);
                    if(agentBTFromMap != null) {
                        agentBT = agentBTFromMap;
                    } else if(info.getInternalName().equals("_APPDYNAMICS_DEFAULT_TX_")) {
                        this.overFlowTxRegistered = true;
                    }

                    this.allRegisteredTransactions.add(agentBT);
                    this.agentDelegate.notifyTxInfoChange();
                }
            }

            if(logger.isDebugEnabled()) {
                logger.debug("bt from controller converted:" + agentBT + " for " + name + " " + entryPointType);
            }
        }

        return agentBT;
    }

    /**
     * A BTInfo built from a name and entry type carries no rule id, but setTransactions attaches
     * rule ids to the keys it stores. So this linearly scans the known keys for one equal to info
     * and reports that key's rule id; with no match it returns false.
     */
    private boolean ruleIDPresent(BTInfo info) {
        if (info.getRuleId() != null) {
            return true;
        }
        if (this.knownTransactions == null || this.knownTransactions.isEmpty()) {
            return false;
        }
        for (BTInfo key : this.knownTransactions.keySet()) {
            if (key.equals(info)) {
                return key.getRuleId() != null;
            }
        }
        return false;
    }

    /**
     * Uses the same id-plus-links key as remoteRegisteredTransactions, so the same id with
     * different links misses.
     */
    public AgentBusinessTransaction getRemoteRegistereredTransaction(long id, List<ComponentLink> componentLinks) {
        return (AgentBusinessTransaction)this.remoteRegisteredTransactions.get(new RegisteredBTInfo(id, componentLinks));
    }

    /**
     * Removes the transaction from every registered structure and from the known ids, so
     * findKnownTransaction cannot rebuild it, and stops its aggregators. The known-id removal
     * happens even when nothing was registered.
     */
    public void removeTransaction(String transactionName, String entryType) {
        BTInfo excludedBTInfo = new BTInfo(transactionName, entryType, this.configChannel.getComponentID());
        AgentBusinessTransaction registeredBT = (AgentBusinessTransaction)this.registeredBTInfos.get(excludedBTInfo);
        synchronized(this.registeredBTInfos) {
            if(registeredBT != null) {
                logger.info("removing excluded business transaction [" + excludedBTInfo + "]");
                this.registeredBTInfos.remove(excludedBTInfo);
                this.registeredTransactions.remove(Long.valueOf(registeredBT.getId()));
                this.btConfigUpdateHandler.removeBTConfigs(registeredBT.getId());
                this.allRegisteredTransactions.remove(registeredBT);
                registeredBT.getPerformanceDataHolder().unregisterAggregators();
            }

            this.knownTransactions.remove(excludedBTInfo);
        }

        // Clearing the overflow set lets every transaction refused so far be created and sent
        // again on later reports, now that a slot may have been freed.
        this.overflowingTransactions.clear();
    }

    public AgentBusinessTransaction reportDiscoveredTransaction(String transactionName, DiscoveryNamingConfig discoveryConfig, String entryType, BusinessTransactionType businessTransactionType, long componentID) {
        return this._reportDiscoveredTransaction(false, transactionName, discoveryConfig, entryType, businessTransactionType, componentID);
    }

    public AgentBusinessTransaction reportPendingDiscoveredTransaction(String transactionName, DiscoveryNamingConfig discoveryConfig, String entryType, BusinessTransactionType businessTransactionType, long componentID) {
        return this._reportDiscoveredTransaction(true, transactionName, discoveryConfig, entryType, businessTransactionType, componentID);
    }

    /**
     * An empty name returns null. A BTInfo marked overflowing or blacklisted is redirected to the
     * overflow transaction. Otherwise the transaction is fetched or created in the pending or
     * unregistered map.
     */
    private AgentBusinessTransaction _reportDiscoveredTransaction(boolean isPendingBt, String transactionName, DiscoveryNamingConfig discoveryConfig, String entryType, BusinessTransactionType businessTransactionType, long componentID) {
        if(StringOperations.isEmpty(transactionName)) {
            if(logger.isDebugEnabled()) {
                // The new Exception only captures a stack trace for the debug log, so the caller
                // that passed the empty name can be found; it is never thrown.
                logger.debug("Transaction Name is empty for " + discoveryConfig + ", type " + entryType, new Exception());
            }

            return null;
        } else {
            MatchCriteria matchCriteria = new MatchCriteria();
            matchCriteria.setNamingConfig(discoveryConfig);
            BTInfo btInfo = new BTInfo(transactionName, entryType, componentID);
            if(this.isOverflowingTransaction(btInfo)) {
                return this.reportOverflowBT(transactionName, isPendingBt, businessTransactionType);
            } else {
                return this._getLocalBt(isPendingBt, btInfo, matchCriteria, entryType, transactionName, componentID);
            }
        }
    }

    /**
     * The flag picks the pending map or the unregistered map. On a lock-free miss it builds a new
     * transaction under that map's monitor and puts it, replacing any entry stored under the same
     * key.
     */
    private AgentBusinessTransaction _getLocalBt(boolean isPendingBt, BTInfo btInfo, MatchCriteria matchCriteria, String entryType, String transactionName, long componentID) {
        ADConcurrentHashMap<BTInfo, AgentBusinessTransaction> transactionMap = isPendingBt ? this.localPendingTransactions : this.localUnRegisteredTransactions;
        AgentBusinessTransaction businessTransaction = (AgentBusinessTransaction)transactionMap.get(btInfo);
        if(businessTransaction == null) {
            synchronized(transactionMap) {
                businessTransaction = new AgentBusinessTransaction(componentID, entryType, transactionName, matchCriteria, this.agentDelegate.createBTPerfDataHolder(this.metricHandler.getAggregatorFactory(), this.configChannel, this.percentileMethodProperty));
                transactionMap.put(btInfo, businessTransaction);
                if(AgentDebugEventSender.hasTransactionEventListeners) {
                    AgentDebugEventSender.getInstance().onEvent(new AgentDebugTransactionEvent("transaction_discovery", transactionName, entryType, false));
                }
            }
        }

        return businessTransaction;
    }

    public void validatePendingBt(BTInfo btInfo) {
        this.validateOrFilterPendingBt(btInfo, true);
    }

    public void filterPendingBt(BTInfo btInfo) {
        this.validateOrFilterPendingBt(btInfo, false);
    }

    /**
     * Removal from the pending map and insertion into the unregistered map take different monitors
     * one after the other. A transaction not found in pending is neither moved nor recreated.
     */
    private void validateOrFilterPendingBt(BTInfo btInfo, boolean validate) {
        AgentBusinessTransaction businessTransaction = null;
        synchronized(this.localPendingTransactions) {
            businessTransaction = (AgentBusinessTransaction)this.localPendingTransactions.get(btInfo);
            if(businessTransaction != null) {
                this.localPendingTransactions.remove(btInfo);
            }
        }

        if(validate && businessTransaction != null) {
            synchronized(this.localUnRegisteredTransactions) {
                this.localUnRegisteredTransactions.put(btInfo, businessTransaction);
            }
        }

    }

    /**
     * Like discovered transactions, but matched by a custom match point named after the
     * transaction and never pending. The second lookup inside the lock means concurrent first
     * reports share one instance.
     */
    public AgentBusinessTransaction reportCustomTransaction(String transactionName, String entryType, BusinessTransactionType businessTransactionType, long componentID) {
        if(StringOperations.isEmpty(transactionName)) {
            if(logger.isDebugEnabled()) {
                logger.debug("Transaction Name is empty", new Exception());
            }

            return null;
        } else {
            MatchCriteria matchCriteria = new MatchCriteria();
            matchCriteria.setMatchRule(new CustomMatchPointDefinition(transactionName));
            BTInfo btInfo = new BTInfo(transactionName, entryType, componentID);
            if(this.isOverflowingTransaction(btInfo)) {
                return this.reportOverflowBT(transactionName, false, businessTransactionType);
            } else {
                AgentBusinessTransaction businessTransaction = (AgentBusinessTransaction)this.localUnRegisteredTransactions.get(btInfo);
                if(businessTransaction == null) {
                    synchronized(this.localUnRegisteredTransactions) {
                        businessTransaction = (AgentBusinessTransaction)this.localUnRegisteredTransactions.get(btInfo);
                        if(businessTransaction == null) {
                            BTPerformanceDataHolder perfDataHolder = this.agentDelegate.createBTPerfDataHolder(this.metricHandler.getAggregatorFactory(), this.configChannel, this.percentileMethodProperty);
                            businessTransaction = new AgentBusinessTransaction(componentID, entryType, transactionName, matchCriteria, perfDataHolder);
                            this.localUnRegisteredTransactions.put(btInfo, businessTransaction);
                            if(AgentDebugEventSender.hasTransactionEventListeners) {
                                AgentDebugEventSender.getInstance().onEvent(new AgentDebugTransactionEvent("transaction_discovery", transactionName, entryType, false));
                            }
                        }
                    }
                }

                return businessTransaction;
            }
        }
    }

    /**
     * The overflow transaction itself is never treated as overflowing. This stops
     * reportOverflowBT's call to reportDiscoveredTransaction from redirecting back into itself.
     * Both refused and blacklisted keys count as overflowing.
     */
    protected boolean isOverflowingTransaction(BTInfo btInfo) {
        if(!btInfo.getInternalName().equals("_APPDYNAMICS_DEFAULT_TX_")) {
            boolean isOverflow = this.overflowingTransactions.containsKey(btInfo);
            if(isOverflow || this.blacklistedTransactions.containsKey(btInfo)) {
                if(logger.isDebugEnabled()) {
                    if(isOverflow) {
                        logger.debug("Overflow: " + btInfo.getInternalName() + "/" + btInfo.getType() + " is marked as default transaction. ");
                    } else {
                        logger.debug("Blacklisted: " + btInfo.getInternalName() + "/" + btInfo.getType() + " is marked as default transaction. ");
                    }
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Keyed with the remote component id and caller links. These keys are not checked against the
     * overflow or blacklist maps. When the bounded map refuses the put, an overflow is counted,
     * and the newly built, unstored transaction is returned flagged not to propagate.
     */
    public AgentBusinessTransaction reportRemoteCustomTransaction(String transactionName, String entryType, long remoteCompID, List<ComponentLink> componentLinks) {
        if(StringOperations.isEmpty(transactionName)) {
            if(logger.isDebugEnabled()) {
                logger.debug("Transaction Name is empty", new Exception());
            }

            return null;
        } else {
            MatchCriteria matchCriteria = new MatchCriteria();
            matchCriteria.setMatchRule(new CustomMatchPointDefinition(transactionName));
            BTInfo btInfo = new BTInfo(transactionName, entryType, remoteCompID, componentLinks);
            AgentBusinessTransaction businessTransaction = (AgentBusinessTransaction)this.remoteUnRegisteredTransactions.get(btInfo);
            if(businessTransaction == null) {
                synchronized(this.remoteUnRegisteredTransactions) {
                    businessTransaction = (AgentBusinessTransaction)this.remoteUnRegisteredTransactions.get(btInfo);
                    if(businessTransaction == null) {
                        businessTransaction = new AgentBusinessTransaction(remoteCompID, entryType, transactionName, matchCriteria, this.agentDelegate.createBTPerfDataHolder(this.metricHandler.getAggregatorFactory(), this.configChannel, this.percentileMethodProperty));

                        try {
                            this.remoteUnRegisteredTransactions.put(btInfo, businessTransaction);
                        } catch (RuntimeException re) {
                            // The bounded map signals the bound through the cause of a
                            // RuntimeException. Any other runtime failure is rethrown unchanged.
                            if((Object)re.getCause() instanceof BoundsExceededException) {
                                this.reportOverflowBT(transactionName, false, (BusinessTransactionType) null);
                                businessTransaction.setDoNotPropagate(true);
                                return businessTransaction;
                            }

                            throw re;
                        }

                        if(AgentDebugEventSender.hasTransactionEventListeners) {
                            AgentDebugEventSender.getInstance().onEvent(new AgentDebugTransactionEvent("transaction_remote_discovery", transactionName, entryType, false));
                        }
                    }

                    return businessTransaction;
                }
            } else {
                return businessTransaction;
            }
        }
    }

    /**
     * Same flow as reportRemoteCustomTransaction, but with naming-config matching. When the bound
     * is exceeded, it returns the overflow transaction itself, flagged not to propagate.
     */
    public AgentBusinessTransaction reportRemoteDiscoveredTransaction(String transactionName, DiscoveryNamingConfig discoveryConfig, String entryType, long remoteCompID, List<ComponentLink> componentLinks) {
        if(StringOperations.isEmpty(transactionName)) {
            if(logger.isDebugEnabled()) {
                logger.debug("Transaction Name is empty for " + discoveryConfig + ", type " + entryType, new Exception());
            }

            return null;
        } else {
            MatchCriteria matchCriteria = new MatchCriteria();
            matchCriteria.setNamingConfig(discoveryConfig);
            BTInfo btInfo = new BTInfo(transactionName, entryType, remoteCompID, componentLinks);
            AgentBusinessTransaction businessTransaction = (AgentBusinessTransaction)this.remoteUnRegisteredTransactions.get(btInfo);
            if(businessTransaction == null) {
                synchronized(this.remoteUnRegisteredTransactions) {
                    businessTransaction = (AgentBusinessTransaction)this.remoteUnRegisteredTransactions.get(btInfo);
                    if(businessTransaction == null) {
                        businessTransaction = new AgentBusinessTransaction(remoteCompID, entryType, transactionName, matchCriteria, this.agentDelegate.createBTPerfDataHolder(this.metricHandler.getAggregatorFactory(), this.configChannel, this.percentileMethodProperty));

                        try {
                            this.remoteUnRegisteredTransactions.put(btInfo, businessTransaction);
                        } catch (RuntimeException re) {
                            if((Object)re.getCause() instanceof BoundsExceededException) {
                                businessTransaction = this.reportOverflowBT(transactionName, false, (BusinessTransactionType)null);
                                businessTransaction.setDoNotPropagate(true);
                                return businessTransaction;
                            }

                            throw re;
                        }

                        if(AgentDebugEventSender.hasTransactionEventListeners) {
                            AgentDebugEventSender.getInstance().onEvent(new AgentDebugTransactionEvent("transaction_remote_discovery", transactionName, entryType, false));
                        }
                    }

                    return businessTransaction;
                }
            } else {
                return businessTransaction;
            }
        }
    }

    /**
     * The check and insert happen together under the map's monitor, so only one caller gets a
     * non-null result and performs the follow-up registration. The key is copied through
     * RegisteredBTInfo's copy constructor before being stored.
     */
    private AgentBusinessTransaction _reportRemoteRegisteredTransaction(AgentBusinessTransaction businessTransaction, RegisteredBTInfo rbtInfo) {
        RegisteredBTInfo clonedRegisteredBTInfo = new RegisteredBTInfo(rbtInfo);
        synchronized(this.remoteRegisteredTransactions) {
            if(this.remoteRegisteredTransactions.get(clonedRegisteredBTInfo) != null) {
                return null;
            }

            this.remoteRegisteredTransactions.put(clonedRegisteredBTInfo, businessTransaction);
        }

        this.allRegisteredTransactions.add(businessTransaction);
        this.btConfigUpdateHandler.updateBtFromCachedConfig(businessTransaction, businessTransaction.getId());
        if(AgentDebugEventSender.hasTransactionEventListeners) {
            AgentDebugEventSender.getInstance().onEvent(new AgentDebugTransactionEvent("transaction_remote_discovery", businessTransaction.getInternalName(), businessTransaction.getEntryPointType(), false, businessTransaction.getId()));
        }

        return businessTransaction;
    }

    /**
     * Example: once the overflow counter is past its limits, the name counted becomes Overflow
     * Limit Reached and the type becomes the agent's overflow type. A null type also falls back to
     * that type. The overflow transaction is then found in the registered entries, in the known
     * ids, or by creating it as an ordinary discovered transaction.
     */
    public AgentBusinessTransaction reportOverflowBT(String btName, boolean isPendingBT, BusinessTransactionType type) {
        BusinessTransactionType actualType = type;
        if(!this.btOverflowCounter.isWithinBTOverflowLimits()) {
            btName = "Overflow Limit Reached";
            actualType = this.agentDelegate.getOverflowBTType();
        }

        if(actualType == null) {
            actualType = this.agentDelegate.getOverflowBTType();
        }

        this.btOverflowCounter.incrementBTOverflowCount(btName, actualType);
        String entryPointType = this.agentDelegate.getOverflowEntryPointType();
        AgentBusinessTransaction overflowBT = this.getRegisteredTransaction("_APPDYNAMICS_DEFAULT_TX_", entryPointType, (DiscoveryNamingConfig)null);
        if(overflowBT == null) {
            // Calls findKnownTransaction directly, skipping the limit check in
            // getRegisteredTransaction, so a controller-known overflow transaction can be promoted
            // even when the cap is reached.
            overflowBT = this.findKnownTransaction("_APPDYNAMICS_DEFAULT_TX_", entryPointType, (DiscoveryNamingConfig)null, (BTInfo)null);
            if(overflowBT == null) {
                if(isPendingBT) {
                    overflowBT = this.reportPendingDiscoveredTransaction("_APPDYNAMICS_DEFAULT_TX_", (DiscoveryNamingConfig)null, entryPointType, actualType, this.configChannel.getComponentID());
                } else {
                    overflowBT = this.reportDiscoveredTransaction("_APPDYNAMICS_DEFAULT_TX_", (DiscoveryNamingConfig)null, entryPointType, actualType, this.configChannel.getComponentID());
                }
            }
        }

        return overflowBT;
    }

    /**
     * Builds a transaction already carrying its id when none is stored for the id and links. Only
     * the caller whose insert wins sets the caller chain, aggregators and thresholds; a losing
     * caller returns whatever the map now holds.
     */
    public AgentBusinessTransaction reportRemoteRegisteredTransaction(long id, List<ComponentLink> componentLinks) {
        RegisteredBTInfo rbtInfo = new RegisteredBTInfo(id, componentLinks);
        AgentBusinessTransaction businessTransaction = (AgentBusinessTransaction)this.remoteRegisteredTransactions.get(rbtInfo);
        if(businessTransaction == null) {
            businessTransaction = new AgentBusinessTransaction(id, this.agentDelegate.createBTPerfDataHolder(this.metricHandler.getAggregatorFactory(), id, this.configChannel, this.percentileMethodProperty));
            AgentBusinessTransaction registered;
            if((registered = this._reportRemoteRegisteredTransaction(businessTransaction, rbtInfo)) != null) {
                registered.setCallerChain(componentLinks);
                registered.getPerformanceDataHolder().initAggregators(componentLinks);
                this.thresholdCalculator.calculateThresholds(registered);
                return registered;
            } else {
                return (AgentBusinessTransaction)this.remoteRegisteredTransactions.get(rbtInfo);
            }
        } else {
            return businessTransaction;
        }
    }

    /**
     * New EUM ids start as false, meaning not yet sent. putIfAbsent keeps an id already flagged
     * true from being reset, so each id is sent until a registration response arrives.
     */
    public void reportEUMCanEnabled(long id) {
        if(!this.discoveredEUMTransactions.containsKey(Long.valueOf(id))) {
            this.discoveredEUMTransactions.putIfAbsent(Long.valueOf(id), new ADBoolean(Boolean.FALSE.booleanValue()));
        }

    }

    public ExitCallRegistry getExitCallRegistry() {
        return this.exitCallRegistry;
    }

    public BackendRegistrationDelegate getBackendRegistrationDelegate() {
        return this.backendRegistrationDelegate;
    }

    public FederationMetadataRegistrationDelegate getMetadataRegistrationDelegate() {
        return this.metadataRegistrationDelegate;
    }

    /**
     * Any Throwable from a registration run is logged and swallowed. The count metric is reported
     * even when the run was skipped or failed.
     */
    public void registerTransactions() {
        try {
            this._registerTransactions();
        } catch (Throwable t) {
            logger.warn("Error in registering transaction with controller in sync api", t);
        }

        this.reportBusinessTransactionsCountMetric();
    }

    /**
     * Synchronized on the registry, so overlapping scheduled runs do not interleave. It does
     * nothing while controller communication is inactive or while BT data requests are turned off.
     */
    private synchronized void _registerTransactions() {
        if(!this.configChannel.isControllerCommunicationActive()) {
            logger.debug("config channel is not initialized");
        } else if(!this.btDataRequest) {
            if(logger.isDebugEnabled()) {
                logger.debug("BT Data Request to controller is disabled");
            }

        } else {
            // Snapshots local and remote unregistered transactions into DTOs; pending transactions
            // are left out until validated.
            List<BusinessTransaction> transactionsToRegister = new ArrayList<BusinessTransaction>();
            ADIterator<AgentBusinessTransaction> it = this.localUnRegisteredTransactions.valuesIterator();

            AgentBusinessTransaction bt;
            while(it.hasNext()) {
                bt = (AgentBusinessTransaction)it.next();
                transactionsToRegister.add(bt.toDTO());
            }

            it = this.remoteUnRegisteredTransactions.valuesIterator();

            while(it.hasNext()) {
                bt = (AgentBusinessTransaction)it.next();
                transactionsToRegister.add(bt.toDTO());
            }

            this.addTransactionToReRegister(transactionsToRegister);
            long[] eumCanEnableArray = this.getEUMTransactionsToEnable();
            // The controller is contacted only when there is at least one of these: transactions,
            // backend registrations or self-resolutions, EUM ids, or federation metadata.
            if(this.isNoMoreTransactionToRegister(transactionsToRegister, eumCanEnableArray)) {
                if(logger.isTraceEnabled()) {
                    logger.trace("No Transactions, exits, self resolutions or eum transactions to register");
                }

            } else {
                try {
                    BTRegistrationResponseObject responseObject = this.restRequestHelper.registerWithController(transactionsToRegister, eumCanEnableArray);
                    // A null response returns before the EUM flags flip to true, so those ids are
                    // sent again next run.
                    if(responseObject == null) {
                        return;
                    }

                    for (long eumCanEnableRegistered : eumCanEnableArray) {
                        this.discoveredEUMTransactions.put(Long.valueOf(eumCanEnableRegistered), new ADBoolean(Boolean.TRUE.booleanValue()));
                    }

                    // Transaction results are read only when transactions were sent. Backend and
                    // metadata results below are processed in either case.
                    if(!transactionsToRegister.isEmpty()) {
                        Collection<BusinessTransaction> unregisteredTransactions = responseObject.getUnregisteredTransactions();
                        if(unregisteredTransactions != null && unregisteredTransactions.size() > 0) {
                            // Refused transactions replace the whole overflow set. A response with
                            // none refused clears it, so refusals from earlier runs stop
                            // redirecting.
                            this.addToOverflowingTransactions(unregisteredTransactions);
                        } else {
                            this.overflowingTransactions.clear();
                        }

                        Collection<BusinessTransaction> invalidTransactions = responseObject.getInvalidTransactions();
                        if(invalidTransactions != null && invalidTransactions.size() > 0) {
                            this._blacklistTransactions(invalidTransactions);
                        }

                        Collection<BusinessTransaction> transactions = responseObject.getRegisteredTransactions();
                        if(transactions != null && transactions.size() > 0) {
                            // The controller's list ignores ids of zero or less. The outgoing list
                            // is converted with zero allowed, because unregistered DTOs may carry
                            // no positive id yet.
                            Map<BTInfo, AgentBusinessTransaction> registeredBTs = this.createBTMap(transactions, false);
                            Map<BTInfo, AgentBusinessTransaction> transactionsToRegisterMap = this.createBTMap(transactionsToRegister, true);
                            List<String> txNames = this._setTransactionIDs(registeredBTs, transactionsToRegisterMap);
                            this.btLogger.clearRegisteredNames(txNames);
                            // Leaving delayed mode before calling the setter makes the setter
                            // reschedule at the normal period.
                            if(this.delayedRegistrationMode) {
                                this.delayedRegistrationMode = false;
                                this.retryCount = 0;
                                this.setBtRegistrationInterval(this.btRegistrationInterval);
                            }
                        } else {
                            // Example: with refused transactions present, responses 1 to 9 only
                            // log. On the 10th, retryCount of 10 fails the check and the schedule
                            // switches to the delayed period. A response with no registered and no
                            // refused transactions switches at once.
                            ++this.retryCount;
                            boolean hasUnregisteredTransactions = responseObject.getUnregisteredTransactions() != null && responseObject.getUnregisteredTransactions().size() > 0;
                            if(this.retryCount < 10 && hasUnregisteredTransactions) {
                                logger.info("Registered Transactions list in BT registration response is empty, controller may have reached maximum Business Transaction Limit. You may exclude Business Transactions in BT Dashboard to allow new BTs to register");
                            } else if(!this.delayedRegistrationMode) {
                                this.btRegistration.cancel(false);
                                logger.info("Maximum retry limit reached, changing BT registration frequency to [" + this.btRegistrationDelayedInterval + "] seconds");
                                this.btRegistration = this.schedulerManager.getBtRegistration().scheduleWithFixedDelay(new RegisterTask(this, logger), (long) this.btRegistrationDelayedInterval, (long) this.btRegistrationDelayedInterval, AgentTimeUnit.SECONDS);
                                this.delayedRegistrationMode = true;
                            }
                        }

                        // Listeners are notified after every response that carried transactions,
                        // whether or not any were registered.
                        this.agentDelegate.notifyTxInfoChange();
                    }

                    this.backendRegistrationDelegate.processResponse(responseObject);
                    if(this.metadataRegistrationDelegate != null) {
                        this.metadataRegistrationDelegate.processResponse(responseObject);
                    }
                } catch (Exception e) {
                    logger.warn("Could not register transactions", e);
                }

            }
        }
    }

    /**
     * Adds each marked transaction with a rule id to the outgoing list unless an equal DTO is
     * already there. The set is then cleared whatever happened, so each marked transaction gets
     * one attempt.
     */
    private void addTransactionToReRegister(List<BusinessTransaction> transactionsToRegister) {
        if (!this.ruleBTMappingReRegister) {
            return;
        }
        if (this.reRegisteredTransactions == null || this.reRegisteredTransactions.isEmpty()) {
            return;
        }
        synchronized (this.reRegisteredTransactions) {
            for (AgentBusinessTransaction bt : this.reRegisteredTransactions) {
                BusinessTransaction dto = bt.toDTO();
                if (transactionsToRegister.contains(dto)) {
                    logger.info("BT already added to transactionsToRegister " + bt);
                    continue;
                }
                if (bt.ruleIdPresent()) {
                    transactionsToRegister.add(dto);
                    logger.info("Rule Id present, added to transactionsToRegister " + bt);
                    continue;
                }
                logger.info("Rule Id not present. won't attempt re-register " + bt);
            }
            this.reRegisteredTransactions.clear();
        }
    }

    /**
     * Returns true only when there are no transactions, no pending backend or self-resolution
     * work, no EUM ids and no unregistered federation metadata.
     */
    private boolean isNoMoreTransactionToRegister(List<BusinessTransaction> transactionsToRegister, long[] eumCanEnableArray) {
        boolean noExitCall = !this.exitCallRegistry.hasBackendsToRegister() && this.exitCallRegistry.getPendingSelfBackendResolutions().size() == 0 && this.exitCallRegistry.getPendingSelfFederatedBackendResolutions().size() == 0;
        boolean noEumToEnable = eumCanEnableArray.length == 0;
        boolean noMetadataToRegister = this.metadataRegistrationDelegate == null || !this.metadataRegistrationDelegate.hasUnregisteredItems();
        return transactionsToRegister.size() == 0 && noExitCall && noEumToEnable && noMetadataToRegister;
    }

    /**
     * Invalid transactions are keyed by the DTO's component id and removed from both unregistered
     * maps with their aggregators purged, so they are not resent.
     */
    private void _blacklistTransactions(Collection<BusinessTransaction> invalidTransactions) {
        for (BusinessTransaction transaction : invalidTransactions) {
            logger.info("Invalid transaction: " + transaction.getInternalName() + " " + transaction.getEntryPointTypeString());
            BTInfo btInfo = new BTInfo(transaction.getInternalName(), transaction.getEntryPointTypeString(), transaction.getComponentId());
            this.blacklistedTransactions.put(btInfo, "");
            this.purgeAggregators(btInfo);
        }

    }

    public Collection<BTInfo> getBlackListedTransactions() {
        return this.blacklistedTransactions.getAllKeys();
    }

    public void clearBlackListedTransactions() {
        this.blacklistedTransactions.clear();
    }

    /**
     * Clears first so the set mirrors only the latest response. Refused transactions also lose
     * their unregistered entries and aggregators.
     */
    protected void addToOverflowingTransactions(Collection<BusinessTransaction> list) {
        this.overflowingTransactions.clear();

        for (BusinessTransaction transaction : list) {
            logger.info("overflow transaction: " + transaction.getInternalName() + " " + transaction.getEntryPointTypeString());
            BTInfo info = new BTInfo(transaction.getInternalName(), transaction.getEntryPointTypeString(), transaction.getComponentId());
            this.overflowingTransactions.put(info, "");
            this.purgeAggregators(info);
        }

    }

    /**
     * Removes the key from both unregistered maps and purges any holder found. The pending map is
     * left untouched.
     */
    private void purgeAggregators(BTInfo info) {
        AgentBusinessTransaction localAgentBT = (AgentBusinessTransaction)this.localUnRegisteredTransactions.remove(info);
        AgentBusinessTransaction remoteAgentBT = (AgentBusinessTransaction)this.remoteUnRegisteredTransactions.remove(info);
        if(null != localAgentBT) {
            localAgentBT.getPerformanceDataHolder().purge();
        }

        if(null != remoteAgentBT) {
            remoteAgentBT.getPerformanceDataHolder().purge();
        }

    }

    /**
     * Returns the ids still flagged false. The list is created only when one is found, and an
     * empty array is returned instead of null.
     */
    private long[] getEUMTransactionsToEnable() {
        List<Long> list = null;
        ADIterator<Long> it = this.discoveredEUMTransactions.keySetIterator();

        while(it.hasNext()) {
            Long afID = (Long)it.next();
            if(!((ADBoolean)this.discoveredEUMTransactions.get(afID)).get()) {
                if(list == null) {
                    list = new ArrayList<Long>();
                }

                list.add(afID);
            }
        }

        if(list != null) {
            return CollectionHelper.collectionToLongArray(list);
        } else {
            return new long[0];
        }
    }

    /**
     * Keeps only transactions of this component with a positive id, attaching controller rule ids
     * to their keys. The new map is filled completely before the volatile field is swapped, so
     * readers never see a half-built set.
     */
    public void setTransactions(Collection<BusinessTransaction> allKnownTransactions) {
        HashMap<BTInfo, ADLong> l_knownTransactions = new HashMap<BTInfo, ADLong>();

        for (BusinessTransaction knownTx : allKnownTransactions) {
            if(knownTx.getComponentId() == this.configChannel.getComponentID()) {
                BTInfo info = new BTInfo(knownTx.getInternalName(), knownTx.getEntryPointTypeString(), knownTx.getComponentId());
                if(knownTx.getId() > 0L) {
                    l_knownTransactions.put(info, new ADLong(knownTx.getId()));
                    String ruleId = knownTx.getRuleId();
                    if (ruleId != null) {
                        info.setRuleId(ruleId);
                        logger.info("Rule-Id present for controller BT: " + knownTx + " rule-id: " + ruleId);
                    }
                } else {
                    logger.warn("Transaction ID from controller is invalid for bt = [" + knownTx.getInternalName() + "] id = [" + knownTx.getId() + "]");
                }
            }
        }

        BoundedConcurrentHashMap<BTInfo, ADLong> newKnownTransactions = this.createNewKnownTransactionsMap();
        newKnownTransactions.putAll(l_knownTransactions);
        this.knownTransactions = newKnownTransactions;
        if(logger.isDebugEnabled()) {
            logger.debug("New set of tx: " + this.knownTransactions);
        }

    }

    /**
     * Matches each unregistered key against the controller's registrations. Local hits get their
     * id and move into the registered maps; remote hits move into remoteRegisteredTransactions. It
     * returns the names of local transactions registered this run.
     */
    private List<String> _setTransactionIDs(Map<BTInfo, AgentBusinessTransaction> registeredBTs, Map<BTInfo, AgentBusinessTransaction> transactionsToRegisterMap) {
        List<String> registeredTransactionNames = new ArrayList<String>();
        ADIterator<BTInfo> it = this.localUnRegisteredTransactions.keySetIterator();

        AgentBusinessTransaction unregisteredBT;
        while(it.hasNext()) {
            BTInfo unregisteredInfo = (BTInfo)it.next();
            AgentBusinessTransaction registeredBT = (AgentBusinessTransaction)registeredBTs.get(unregisteredInfo);
            if(registeredBT == null) {
                if(AgentDebugEventSender.hasTransactionEventListeners) {
                    AgentDebugEventSender.getInstance().onEvent(new AgentDebugTransactionEvent("transaction_failed_registration", unregisteredInfo.getInternalName(), unregisteredInfo.getType(), false));
                }

                // A transaction missing from the sent list was discovered after the snapshot and
                // simply waits for the next run; one that was sent was refused.
                if(transactionsToRegisterMap.get(unregisteredInfo) == null) {
                    logger.debug("BusinessTransaction [" + unregisteredInfo + "] not sent to controller for registration yet !");
                } else {
                    logger.info("BusinessTransaction [" + unregisteredInfo + "] was not registered by controller, controller max bt limit may have been reached !");
                }
            } else {
                if(AgentDebugEventSender.hasTransactionEventListeners) {
                    AgentDebugEventSender.getInstance().onEvent(new AgentDebugTransactionEvent("transaction_registered", registeredBT.getInternalName(), registeredBT.getEntryPointType(), false, registeredBT.getId()));
                }

                unregisteredBT = (AgentBusinessTransaction)this.localUnRegisteredTransactions.get(unregisteredInfo);
                long btID = registeredBT.getId();
                unregisteredBT.setId(btID);
                logger.info("Registered BT Name[" + unregisteredBT.getInternalName() + "], Id[" + btID + "]");
                registeredTransactionNames.add(unregisteredBT.getInternalName());
                this.localUnRegisteredTransactions.remove(unregisteredInfo);
                AgentBusinessTransaction existingRegisteredBT = (AgentBusinessTransaction)this.registeredTransactions.get(Long.valueOf(btID));
                // When the id already has a transaction, this BTInfo is tracked as that one. The
                // transaction just given the id is then dropped from the registry without counters
                // being registered for it.
                if(existingRegisteredBT != null) {
                    this.registeredBTInfos.put(unregisteredInfo, existingRegisteredBT);
                    logger.info(unregisteredInfo + " will be tracked as " + existingRegisteredBT);
                } else {
                    this.registeredBTInfos.put(unregisteredInfo, unregisteredBT);
                    this.registeredTransactions.put(Long.valueOf(btID), unregisteredBT);
                    this.allRegisteredTransactions.add(unregisteredBT);
                    unregisteredBT.getPerformanceDataHolder().registerBTCounters(btID);
                    this.btConfigUpdateHandler.updateBtFromCachedConfig(unregisteredBT, btID);
                }

                if(unregisteredInfo.getInternalName().equals("_APPDYNAMICS_DEFAULT_TX_")) {
                    this.overFlowTxRegistered = true;
                }
            }
        }

        it = this.remoteUnRegisteredTransactions.keySetIterator();

        while(it.hasNext()) {
            BTInfo unregisteredInfo = (BTInfo)it.next();
            AgentBusinessTransaction registeredBT = (AgentBusinessTransaction)registeredBTs.get(unregisteredInfo);
            if(registeredBT == null) {
                if(AgentDebugEventSender.hasTransactionEventListeners) {
                    AgentDebugEventSender.getInstance().onEvent(new AgentDebugTransactionEvent("transaction_failed_registration", unregisteredInfo.getInternalName(), unregisteredInfo.getType(), false));
                }

                logger.info("Remote Business Transaction [" + unregisteredInfo + "] was not registered by controller !");
            } else {
                if(AgentDebugEventSender.hasTransactionEventListeners) {
                    AgentDebugEventSender.getInstance().onEvent(new AgentDebugTransactionEvent("transaction_registered", registeredBT.getInternalName(), registeredBT.getEntryPointType(), false, registeredBT.getId()));
                }

                unregisteredBT = (AgentBusinessTransaction)this.remoteUnRegisteredTransactions.get(unregisteredInfo);
                long btID = registeredBT.getId();
                unregisteredBT.setId(btID);
                this.remoteUnRegisteredTransactions.remove(unregisteredInfo);
                RegisteredBTInfo rbtInfo = new RegisteredBTInfo(btID, unregisteredInfo.getComponentLinks());
                AgentBusinessTransaction btInRemoteRegMap = (AgentBusinessTransaction)this.remoteRegisteredTransactions.get(rbtInfo);
                // A remote transaction is added only if its id and links are not already
                // registered. Otherwise its holder is purged, since another request registered it.
                if(btInRemoteRegMap == null) {
                    AgentBusinessTransaction added = this._reportRemoteRegisteredTransaction(unregisteredBT, rbtInfo);
                    if(added != null) {
                        logger.info("Registering metrics for BT [" + unregisteredBT.getInternalName() + "] from remote-unregistered.");
                        added.getPerformanceDataHolder().registerBTCounters(unregisteredBT.getId());
                    } else {
                        logger.info("BT [" + unregisteredBT.getInternalName() + "] is already registered.");
                    }
                } else {
                    logger.info("BT [" + unregisteredBT.getInternalName() + "] is registered through another request. Drop.");
                    unregisteredBT.getPerformanceDataHolder().purge();
                }
            }
        }

        return registeredTransactionNames;
    }

    /**
     * Converts each DTO into a transaction with its own performance holder keyed by the DTO id.
     * With zeroOk false, ids of zero or less are logged and skipped.
     */
    private Map<BTInfo, AgentBusinessTransaction> createBTMap(Collection<BusinessTransaction> registeredBTs, boolean zeroOk) {
        Map<BTInfo, AgentBusinessTransaction> registeredMap = CollectionHelper.createHashMap();

        for (BusinessTransaction bt : registeredBTs) {
            if(!zeroOk && bt.getId() <= 0L) {
                logger.error("Ignoring transaction from controller: " + bt.getId() + " " + bt.getInternalName() + " " + bt.getEntryPointTypeString());
            } else {
                BTInfo btInfo = new BTInfo(bt.getInternalName(), bt.getEntryPointTypeString(), bt.getComponentId());
                registeredMap.put(btInfo, AgentBusinessTransaction.convertFromDTO(bt, this.agentDelegate.createBTPerfDataHolder(this.metricHandler.getAggregatorFactory(), bt.getId(), this.configChannel, this.percentileMethodProperty)));
            }
        }

        return registeredMap;
    }

    /**
     * Approximate size of the local unregistered map; pending and remote entries are not counted.
     */
    public int unregisteredTransactionsSize() {
        return this.localUnRegisteredTransactions.fastApproximateSize();
    }

    /**
     * Example: 51 id entries with the overflow transaction registered gives 50.
     */
    public int registeredTransactionsSize() {
        // the overflow transaction is not counted
        return this.overFlowTxRegistered ? this.registeredTransactions.fastApproximateSize() -1 : this.registeredTransactions.fastApproximateSize();
    }

    public AgentBusinessTransaction getBusinessTransactionForID(Long id) {
        return (AgentBusinessTransaction)this.registeredTransactions.get(id);
    }

    public Collection<Long> getAllBusinessTransactionIDs() {
        return this.registeredTransactions.getAllKeys();
    }

    /**
     * While false, _registerTransactions returns early without contacting the controller.
     */
    public void setBTDataRequest(boolean btDataRequest) {
        this.btDataRequest = btDataRequest;
    }

    public int getTransactionLimit() {
        return this.maxTransactions.get();
    }

    /**
     * Complement of isTransactionUnderLimit. Example: limit 50 and count 50 gives reached true and
     * under false.
     */
    public boolean isTransactionLimitReached() {
        return this.getBusinessTransactionsCount() >= this.getTransactionLimit();
    }

    public boolean isTransactionUnderLimit() {
        return getBusinessTransactionsCount() < getTransactionLimit();
    }

    public boolean isBTLockdownInEffect() {
        return this.btLockdownInEffect.get();
    }

    /**
     * getAndSet makes the swap atomic, so only a real change is logged.
     */
    public void setBTLockdownInEffect(boolean value) {
        boolean oldValue = this.btLockdownInEffect.getAndSet(value);
        if(oldValue != value) {
            logger.info(String.format("BTLockdown changed from %b to %b", new Object[]{Boolean.valueOf(oldValue), Boolean.valueOf(value)}));
        }

    }

    /**
     * Changes the bound of the remote unregistered map, which starts at 500. Past that bound, puts
     * throw and the remote report methods fall back to overflow.
     */
    protected void _setUnRegisteredTransactionBound(int unregisteredTxMap) {
        ((BoundedConcurrentHashMap) this.remoteUnRegisteredTransactions).setNewUpperBound(unregisteredTxMap);
    }
}
