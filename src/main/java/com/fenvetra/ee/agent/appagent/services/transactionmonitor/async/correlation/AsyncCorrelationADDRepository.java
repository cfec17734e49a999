/*
 * Keeps a map from async task metadata strings to controller-assigned IDs, and queues unknown
 * strings so a scheduled task can register them in batches. Callers use
 * getRegisteredIdOrQueueForRegistration, which returns a known ID or returns null after adding the
 * string to a pending set. Every 10 seconds, RegistrationTask swaps that set for a fresh one. It
 * then drops already-known strings, caps the batch at the limit minus the registered count, sends
 * it through the registration channel and stores the returned IDs. Once no room is left,
 * reachedLimit makes callers count refusals instead of queueing, and a second task reports that
 * count every 300 seconds. Config pushes also seed the map, hot disable cancels both tasks and
 * clears state, and hot enable reschedules them.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation;

import com.fenvetra.ee.agent.appagent.kernel.controller.events.EventHandler;
import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IServiceConfigListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ADDs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.add.ADDRegistrationChannel;
import com.fenvetra.ee.agent.commonservices.eventgeneration.IEventGenerationService;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.util.javalang.ADLong;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.constants.ApplicationDiagnosticDataType;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.controller.api.dto.ApplicationDiagnosticData;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.rest.controller.request.spi.IAppAgentConfigurationRequest;
import com.fenvetra.ee.util.clock.ClockUtils;
import com.fenvetra.ee.util.collections.ADDRegistrationResponse;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentSet;
import com.fenvetra.ee.util.javaspecific.collections.ADIterator;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;
import com.fenvetra.ee.util.spi.IAgentScheduledFuture;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 *
 * Repository for ADDs that will be / have been registered with the controller for the purposes of
 * async thread correlation.
 *
 *
 */
@Singleton
public class AsyncCorrelationADDRepository implements IServiceConfigListener {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.async.AsyncCorrelationADDRepository");
    /**
     * Used only by refuseRegistration, which can fire on every caller lookup once the limit is
     * hit, so those warnings go through a rate-limited wrapper of the main logger.
     */
    private static final IADLogger throttlingLogger = ADLoggerFactory.getRateLimitLogger(logger,
        10, 60 * 1000);

    /**
     * Used as both the initial delay and the fixed delay of RegistrationTask.
     */
    private static final int ADD_REGISTRATION_INTERVAL_IN_SEC = 10;
    /**
     * 300 seconds is 5 minutes, which matches the "last 5 mins" wording of the failure report and
     * the counter it reads.
     */
    private static final int ADD_REG_FAILURE_REPORT_INTERVAL_IN_SEC = 300;
    /**
     * Minimum gap in milliseconds between limit-reached internal events: 900000 ms is 15 minutes,
     * passed to lastEventTimedOut.
     */
    private static final int MAX_ADD_REGISTRATION_EVENT_INTERVAL = 900000; // 15 mins

    /**
     * Starting cap; setMaxAllowedAsyncTaskRegistrationRequests replaces it at run time.
     */
    private static final int DEFAULT_MAX_ADD_REGISTRATIONS = 500;

    /**
     * Sends registration batches to the controller; onHotDisable also calls its hotDisable.
     */
    private final ADDRegistrationChannel registrationChannel;

    /**
     * RegistrationTask uses this for the capped limit-reached event, while
     * FailureToRegisterLoggerTask reaches its event service through TransactionMonitoringService
     * instead.
     */
    private final IEventGenerationService eventService;
    private final IAgentScheduledExecutorService agentGlobalScheduler;

    // All registered metadata
    private final ADConcurrentHashMap<String,ADLong> registeredMetadata = new ADConcurrentHashMap<String,ADLong>(1);

    // New metadata to be registered
    // Uses a dual-repository trick to achieve minimum latency during retrieval
    // This one is for new registrations only
    private volatile ADConcurrentSet<String> pendingRegistration = new ADConcurrentSet<String>();

    /**
     * Null means not scheduled; it is only assigned or cleared inside the synchronized
     * scheduleThreads and cancelThreads.
     */
    private volatile IAgentScheduledFuture registrationTaskFuture;

    private volatile IAgentScheduledFuture loggerFailureTaskFuture;

    /**
     * Set by onHotDisable so a RegistrationTask run that is already due returns without
     * registering.
     */
    private volatile boolean disabled = false;

    //Max limit of ADDs to be registered.
    private volatile int maxAllowedAsyncTaskRegistrationRequests = DEFAULT_MAX_ADD_REGISTRATIONS;
    /**
     * Set to true by createRegistrationList when the stored IDs already fill the cap. It is reset
     * only by setMaxAllowedAsyncTaskRegistrationRequests and onHotDisable, so caller refusals
     * continue until one of those runs.
     */
    private volatile boolean reachedLimit = false;
    /**
     * Set when the cap changes, then read and reset by each FailureToRegisterLoggerTask run, so it
     * covers only the window since the previous report.
     */
    private volatile boolean limitChangedInLast5Mins = false;

    /**
     * Incremented on every refusal, including ones the throttled logger suppresses, then read and
     * zeroed every 300 seconds.
     */
    private volatile int failedToBeAddedToRegistrationQueueInLast5Mins = 0;

    /**
     * Holds -1 until the first serviceConfigChanged call stores the controller's timestamp.
     */
    private long configTimeStamp = -1;

    /**
     * Building the singleton registers it as a config listener and starts both scheduled tasks
     * immediately.
     */
    @Inject
    public AsyncCorrelationADDRepository(
            IConfigManager configManager,
            IAgentSchedulerManager agentSchedulerManager,
            EventHandler eventHandler,
            IConfigurationChannel configChannel,
            ADDRegistrationChannel addRegistrationChannel
           ) {

        this.agentGlobalScheduler = agentSchedulerManager.getAgentGlobalScheduler();
        this.registrationChannel = addRegistrationChannel;
        this.eventService = eventHandler.getEventService();
        configManager.registerConfigDataChangeListener("AsyncCorrelationADDRepository", this);
        scheduleThreads();
    }

    /**
     * Schedules only the tasks whose future is null, so repeated calls from onHotEnable never run
     * a second copy of either task.
     */
    private synchronized void scheduleThreads() {
        if (registrationTaskFuture == null) {
            registrationTaskFuture = agentGlobalScheduler.scheduleWithFixedDelay(new RegistrationTask(this),
                                                                 ADD_REGISTRATION_INTERVAL_IN_SEC,
                                                                 ADD_REGISTRATION_INTERVAL_IN_SEC,
                                                                 AgentTimeUnit.SECONDS);
            logger.info("Started ADD registration thread to run every [" + ADD_REGISTRATION_INTERVAL_IN_SEC + "] seconds");
            logger.info("Max ADD registrations allowed [" + maxAllowedAsyncTaskRegistrationRequests + "]");
        } else {
            logger.info("ADD registration thread already running");
        }

        if (loggerFailureTaskFuture == null) {
            loggerFailureTaskFuture = agentGlobalScheduler.scheduleWithFixedDelay(new FailureToRegisterLoggerTask(this),
                                                                   ADD_REG_FAILURE_REPORT_INTERVAL_IN_SEC,
                                                                   ADD_REG_FAILURE_REPORT_INTERVAL_IN_SEC,
                                                                   AgentTimeUnit.SECONDS);
            logger.info("Reporting ADD registration failures every [" + (ADD_REG_FAILURE_REPORT_INTERVAL_IN_SEC / 60) + "] minutes");
        } else {
            logger.info("ADD registration failure thread already running");
        }

    }

    /**
     * cancel(true) may interrupt a run in progress; the futures are nulled so a later
     * scheduleThreads can schedule fresh tasks.
     */
    private synchronized void cancelThreads() {
        if (null != registrationTaskFuture) {
            registrationTaskFuture.cancel(true);
            registrationTaskFuture = null;
        }

        if (null != loggerFailureTaskFuture) {
            loggerFailureTaskFuture.cancel(true);
            loggerFailureTaskFuture = null;
        }
    }

    /**
     * Clearing reachedLimit lets callers queue again, and the next RegistrationTask run recomputes
     * room against the new cap. For example, with a cap of 500 and 500 IDs stored, raising the cap
     * to 600 gives an allowance of 100.
     */
    public void setMaxAllowedAsyncTaskRegistrationRequests(int maxAllowedAsyncTaskRegistrationRequests) {
        this.maxAllowedAsyncTaskRegistrationRequests = maxAllowedAsyncTaskRegistrationRequests;
        this.reachedLimit = false;
        this.limitChangedInLast5Mins = true;
        logger.info("Setting max-async-task-registrations-allowed = " + maxAllowedAsyncTaskRegistrationRequests);
    }


    public int getMaxAllowedAsyncTaskRegistrationRequests() {
        return maxAllowedAsyncTaskRegistrationRequests;
    }

    /**
     * If the metadata has been registered with the controller, this will return the
     * ADD ID. If not, then this metadata will be added to the registration queue
     * and will be processed in a future job run.
     * @param metadata The metadata string
     * @return An ADD ID, if it has been either previously, or can be immediately, registered. Otherwise, null.
     */
    public Long getRegisteredIdOrQueueForRegistration(String metadata) {
        // Fast path: a known string costs one map lookup and touches no other state.
        ADLong addId = registeredMetadata.get(metadata);

        if (addId == null) {
            // Once the limit is reached, strings are counted as refused instead of queued, so the
            // pending set stops growing.
            if (reachedLimit) {
                refuseRegistration(metadata);
            } else {
                // A set, so repeated calls for the same string before the next run collapse to one
                // entry. The caller keeps getting null until a run stores the ID.
                pendingRegistration.add(metadata);
            }
        }

        if (addId == null) {
            return null;
        }

        return addId.get();
    }

    /**
     * disabled is set before anything else so a RegistrationTask run that is already due exits
     * early. reachedLimit is reset so queueing restarts after re-enable, while the cap and the
     * refusal counter are left as they are.
     */
    public void onHotDisable() {
        disabled = true;
        cancelThreads();
        registrationChannel.hotDisable();
        registeredMetadata.clear();
        pendingRegistration.clear();
        this.reachedLimit = false;
    }

    /**
     * registeredMetadata was cleared on disable, so IDs come back only through config pushes or
     * new registration runs.
     */
    public void onHotEnable() {
        disabled = false;
        scheduleThreads();
    }


    @Override
    public void updateAppAgentConfigurationRequest(IAppAgentConfigurationRequest appAgentConfigRequest) {
        // A timestamp of -1 asks for the full configuration; otherwise the last stored timestamp
        // is sent back.
        if (appAgentConfigRequest.isFullConfigUpdateRequested()) {
            appAgentConfigRequest.setApplicationConfigTimestamp(-1L);
        } else {
            appAgentConfigRequest.setApplicationConfigTimestamp(configTimeStamp);
        }
    }

    /**
     * Service Config Changes.
     * @param serviceConfigData config request
     */
    @Override
    public void serviceConfigChanged(IAppAgentConfigurationRequest serviceConfigData) {

        Collection<ApplicationDiagnosticData> addIds = serviceConfigData.getThreadTasks();
        if (null != addIds) {
            for (ApplicationDiagnosticData add : addIds) {
                // Only THREAD_TASK entries with a positive ID are stored, and putIfAbsent keeps
                // any ID a registration run already stored; every other entry takes the warning
                // branch.
                if (add.getDiagnosticType() == ApplicationDiagnosticDataType.THREAD_TASK &&
                    add.getId() > 0) {
                    registeredMetadata.putIfAbsent(add.getKey(), new ADLong(add.getId()));
                } else {
                    logger.warn("Async ADD " + add.getKey() + " did not register with controller due to hitting limit.");
                }
            }
        }
        // Stored even when the request carries no thread tasks.
        configTimeStamp = serviceConfigData.getApplicationConfigTimestamp();
    }

    /**
     * Not synchronized; it is called both from caller threads and from createRegistrationList.
     */
    private void refuseRegistration(String metadata) {
        throttlingLogger.warn("Dropping async task [" + metadata + "] from registration due to hitting limit ["
            + maxAllowedAsyncTaskRegistrationRequests + "]");
        // Do not  rate limit this stat
        failedToBeAddedToRegistrationQueueInLast5Mins++;

    }

    /**
     * Runs every 300 seconds. It reads and zeroes the refusal counter and, when it is non-zero,
     * posts a WARN agent event that ignores event limits and logs the same text.
     */
    private static class FailureToRegisterLoggerTask implements IAgentRunnable {

        private final AsyncCorrelationADDRepository asyncCorrelationADDRepository;

        public FailureToRegisterLoggerTask(AsyncCorrelationADDRepository asyncCorrelationADDRepository) {
            this.asyncCorrelationADDRepository = asyncCorrelationADDRepository;
        }

        public void run() {
            int count = asyncCorrelationADDRepository.failedToBeAddedToRegistrationQueueInLast5Mins;
            asyncCorrelationADDRepository.failedToBeAddedToRegistrationQueueInLast5Mins = 0;

            // Nothing is reported for a quiet window, but the limit-changed flag is still reset
            // below.
            if (count > 0) {
                StringBuilder sb = new StringBuilder();
                sb.append("In the last 5 mins [").append(count)
                  .append("] requests could not be registered due to hitting Async Task Registration Limit [")
                  .append(asyncCorrelationADDRepository.maxAllowedAsyncTaskRegistrationRequests)
                  .append("].");

                // Warns that some refusals may predate a cap change made within this window.
                if (asyncCorrelationADDRepository.limitChangedInLast5Mins) {
                    sb.append(" Please note that limit has been changed in the last 5 minutes, and requests may have failed " +
                        " to register prior the limit change.");
                }

                String msg = sb.toString();
                AgentEventData eventData = new AgentEventData(ClockUtils.getCurrentTime(),
                                                      NotificationSeverity.WARN,
                                                      EventType.AGENT_EVENT,
                                                      CollectionHelper.emptySerializableMap(),
                                                      msg);

                TransactionMonitoringService.getTransactionMonitor().getEventService().addApplicationEventIgnoreLimits(eventData);
                logger.warn(msg);
            }

            // Reset on every run, even when the count was zero.
            asyncCorrelationADDRepository.limitChangedInLast5Mins = false;
        }
    }

    /**
     * Task that runs at intervals and registers the ADDs
     */
    static class RegistrationTask implements IAgentRunnable {

        private final AsyncCorrelationADDRepository asyncCorrelationADDRepository;

        public RegistrationTask(AsyncCorrelationADDRepository asyncCorrelationADDRepository) {
            this.asyncCorrelationADDRepository = asyncCorrelationADDRepository;
        }

        /**
         * Each run skips entirely while disabled, registers whatever was pending, and then,
         * whenever the limit is reached, raises an internal event at most once per 15 minutes. The
         * Throwable catch keeps an exception from one run inside the task instead of letting it
         * reach the scheduler.
         */
        public void run() {
            try {
                if (asyncCorrelationADDRepository.disabled) {
                    return;
                }
                // An empty set is left in place, so no allocation or controller call happens on
                // idle runs.
                if (!asyncCorrelationADDRepository.pendingRegistration.isEmpty()) {
                    // Stich together a list of things to register, eliminating already-registered
                    ADConcurrentSet<String> toRegister = asyncCorrelationADDRepository.pendingRegistration;

                    // Switch over to the other repo. After this there could still be concurrent modifications
                    // on the old repository, but this is fine, as it gets registered, and then discarded.
                    // While no new modifications will be made to this discarded repo, it is possible there are
                    // concurrent modifications in progress. Luckily, this does not compromise the main Map,
                    // where the thread metadata is registered.
                    asyncCorrelationADDRepository.pendingRegistration = new ADConcurrentSet<String>();

                    List<ApplicationDiagnosticData> addsToRegister = createRegistrationList(toRegister);

                    if (addsToRegister.size() > 0) {
                        registerNewItems(addsToRegister);
                    }
                }

                // Checked on every run, even when nothing was pending, so the event keeps
                // recurring while the limit holds.
                if (asyncCorrelationADDRepository.reachedLimit) {
                    // More than one registration task can check the internal event generator or throw a message.
                    // This is ok.
                    final EventType type = EventType.AGENT_ASYNC_ADD_REG_LIMIT_REACHED;

                    if (asyncCorrelationADDRepository.eventService.getInternalEventGenerator().lastEventTimedOut(type,
                            MAX_ADD_REGISTRATION_EVENT_INTERVAL)) {
                        asyncCorrelationADDRepository.eventService.getInternalEventGenerator().throwCappedInternalEvent(
                                type, "Async ADD registration max limit of " +
                                asyncCorrelationADDRepository.maxAllowedAsyncTaskRegistrationRequests + " reached");

                    }
                }
            } catch (Throwable e) {
                logger.error("Error occurred while registering async thread execution metadata - ", e);
            }
        }

        /**
         * Room is the cap minus the IDs already stored, so strings still waiting for a controller
         * reply are not counted. Example: cap 500, 495 stored, 8 candidates of which 1 is already
         * stored; 7 remain, the first 5 are listed, and 2 are refused. reachedLimit is not set in
         * this run because the allowance started at 5, but the next run sets it once the map holds
         * 500.
         */
        private List<ApplicationDiagnosticData> createRegistrationList(ADConcurrentSet<String> candidates) {
            List<ApplicationDiagnosticData> result = new ArrayList<ApplicationDiagnosticData>();

            int allowance = asyncCorrelationADDRepository.maxAllowedAsyncTaskRegistrationRequests -
                asyncCorrelationADDRepository.registeredMetadata.size();

            // Limit is reached when already registered items leave no room
            if (allowance <= 0) {
                asyncCorrelationADDRepository.reachedLimit = true;
            }

            // The iteration order of the set decides which candidates get the remaining room.
            ADIterator<String>  it = candidates.itemsIterator();
            while (it.hasNext()) {

                String metadataToRegister = it.next();

                // Do not register anything that has run before or is just about to be registered
                // Performing the checks at the level of the registration list for increased
                // transaction throughput.
                if (asyncCorrelationADDRepository.registeredMetadata.containsKey(metadataToRegister)) continue;

                if (allowance > 0) {
                    allowance--;
                    // The metadata string is passed as all three string arguments.
                    result.add(ADDs.createAppDiagnosticData(metadataToRegister, metadataToRegister,
                                            metadataToRegister, ApplicationDiagnosticDataType.THREAD_TASK));
                } else {
                    asyncCorrelationADDRepository.refuseRegistration(metadataToRegister);
                }
            }

            return result;
        }

        /**
         * Only the verified map from the response is stored. A string missing from it stays
         * unregistered and is queued again the next time a caller asks for it.
         */
        private void registerNewItems(List<ApplicationDiagnosticData> addsToRegister) {

            ADDRegistrationResponse output = asyncCorrelationADDRepository.registerWithController(addsToRegister);

            Map<String, Long> registered = output.getVerifiedRegisteredADDs();

            if (null != registered && !registered.isEmpty()) {
                logger.info("Registered ADDs [" + registered + "]");

                for(String key: registered.keySet()) {
                    ADLong value = new ADLong(registered.get(key));
                    // putIfAbsent keeps an ID already stored by serviceConfigChanged or by an
                    // earlier run.
                    asyncCorrelationADDRepository.registeredMetadata.putIfAbsent(key, value);
                }

            } else {
                logger.error("Failed to register ADDs");
            }
        }
    }

    /**
     * Registers the given async correlation ADDs with the controller through the registration channel.
     */
    protected ADDRegistrationResponse registerWithController(List<ApplicationDiagnosticData> addsToRegister) {
        // Protected, so a subclass can replace the controller round trip; it passes this class's
        // logger to the channel.
        return registrationChannel.registerWithController(addsToRegister, logger);
    }
}
