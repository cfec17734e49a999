package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.appagent.kernel.controller.events.EventGenerationServiceFactory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.IBTDataLifecycleListener;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ADDs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.add.ADDRegistrationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.ApplicationMetricReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.ErrorKey;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.ErrorType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.HttpErrorCodeKey;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HTTPErrorCodeReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.util.bounded.collections.BoundedConcurrentLinkedQueue;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.constants.ApplicationDiagnosticDataType;
import com.fenvetra.ee.controller.api.dto.ApplicationDiagnosticData;
import com.fenvetra.ee.util.collections.ADDRegistrationResponse;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicIntegerImpl;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.spi.IAgentAtomicInteger;

import dagger.Lazy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Turns reported errors into controller data. Errors are queued by the error registry; every run
 * (scheduled by the registry) drains the queue, registers the errors not yet known as ADDs (one
 * per unique key), gives each error its ADD id, reports the error count metric, and sends an
 * application error event for errors raised outside a transaction, within the per-interval event
 * limit.
 */
@Singleton
public class ErrorProcessor implements IAgentRunnable, IBTDataLifecycleListener
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.error.ErrorProcessor");

    public static final int DEFAULT_ERROR_ADD_REGISTRATION_LIMIT = 500;
    /**
     * Both queues hold at most this many errors. An offer beyond it is refused, and queue then
     * returns false.
     */
    public static final int ERRORS_TO_PROCESS_QUEUE_LIMIT = 1000;

    /**
     * Static so the limit can be set without an instance, and volatile so every thread sees the
     * new value.
     */
    private static volatile int errorADDRegistrationLimit = DEFAULT_ERROR_ADD_REGISTRATION_LIMIT;

    private final ADDRegistrationChannel addRegistrationChannel;
    private final EventGenerationServiceFactory eventService;
    private final Lazy<TransactionMonitoringService> tms;
    private final HTTPErrorCodeReporter errorCodeInterceptorHelper;
    private final StackTraceErrorObjectFactory stackTraceErrorObjectFactory;
    private final InternalErrorMetricHolder internalErrorMetricHolder;
    private final EventCounter eventCounter;
    private final UnregisteredErrorRegistry unregisteredErrorRegistry;
    private final RegisteredErrorRegistry registeredErrorRegistry;
    private final PurgedApplicationDiagnosticData purgedApplicationDiagnosticData;

    private final BoundedConcurrentLinkedQueue<IErrorObject> errorsToProcessQueue;
    private final BoundedConcurrentLinkedQueue<IErrorObject> stackTraceRegistrationQueue;

    @Inject
    public ErrorProcessor(ADDRegistrationChannel addRegistrationChannel,
                          EventGenerationServiceFactory eventService,
                          Lazy<TransactionMonitoringService> tms,
                          IAgentSchedulerManager schedulerManager,
                          HTTPErrorCodeReporter errorCodeInterceptorHelper,
                          StackTraceErrorObjectFactory stackTraceErrorObjectFactory,
                          InternalErrorMetricHolder internalErrorMetricHolder,
                          EventCounter eventCounter,
                          UnregisteredErrorRegistry unregisteredErrorRegistry,
                          RegisteredErrorRegistry registeredErrorRegistry,
                          PurgedApplicationDiagnosticData purgedApplicationDiagnosticData)
    {
        this.addRegistrationChannel = addRegistrationChannel;
        this.eventService = eventService;
        this.tms = tms;
        this.errorCodeInterceptorHelper = errorCodeInterceptorHelper;
        this.stackTraceErrorObjectFactory = stackTraceErrorObjectFactory;
        this.internalErrorMetricHolder = internalErrorMetricHolder;
        this.eventCounter = eventCounter;
        this.unregisteredErrorRegistry = unregisteredErrorRegistry;
        this.registeredErrorRegistry = registeredErrorRegistry;
        this.purgedApplicationDiagnosticData = purgedApplicationDiagnosticData;
        // The service and limit names given here are the ones an overflow of each queue is
        // reported under.
        this.errorsToProcessQueue = new BoundedConcurrentLinkedQueue<IErrorObject>(ERRORS_TO_PROCESS_QUEUE_LIMIT,
                BoundsPolicy.SILENT_FAIL_BOUND_EXCEEDED, "TransactionMonitoringService", "ErrorProcessor-errorsToProcessQueue-limit");
        this.stackTraceRegistrationQueue = new BoundedConcurrentLinkedQueue<IErrorObject>(ERRORS_TO_PROCESS_QUEUE_LIMIT,
                BoundsPolicy.SILENT_FAIL_BOUND_EXCEEDED, "TransactionMonitoringService", "ErrorProcessor-stackTraceRegistrationQueue-limit");
    }

    public static void setErrorADDRegistrationLimit(int limit)
    {
        logger.info("Setting max-error-add-registration-limit to " + limit);
        errorADDRegistrationLimit = limit;
    }

    public static int getErrorADDRegistrationLimit()
    {
        return errorADDRegistrationLimit;
    }

    // ------------------------------------------------------------------ queueing

    public boolean queue(IErrorObject errorObject)
    {
        // False when the queue is at its limit; the error is then not processed.
        return errorsToProcessQueue.offer(errorObject);
    }

    public boolean isErrorsToProcessQueueFull()
    {
        // Compares against the same limit the queue was built with.
        return CollectionHelper.queueSize(errorsToProcessQueue) >= ERRORS_TO_PROCESS_QUEUE_LIMIT;
    }

    public BoundedConcurrentLinkedQueue<IErrorObject> getErrorsToProcessQueue()
    {
        return errorsToProcessQueue;
    }

    /**
     * Queues an error whose event (with its stack trace) is to be sent even inside a transaction.
     */
    public void queueErrorObjectForStackTraceRegistration(IErrorObject errorObject)
    {
        // A refused error is counted as dropped. A null error is ignored and not counted.
        if (errorObject != null && !stackTraceRegistrationQueue.offer(errorObject))
        {
            internalErrorMetricHolder.errorDropped();
        }
    }

    // ------------------------------------------------------------------ registry

    /**
     * @return the ADD id of the error's key, or -1 while it is not registered
     */
    public long getErrorId(IErrorObject errorObject)
    {
        // Looks the id up by key string, not from the object's own id field. An unknown or null
        // key gives -1.
        Long id = registeredErrorRegistry.getId(errorObject.getUniqueKeyString());
        return id == null ? -1L : id.longValue();
    }

    /**
     * The agent stops registering new errors once registered and pending errors together reach
     * the registration limit.
     */
    public boolean isAgentErrorRegistrationLimitReached()
    {
        // Pending keys count too, so new keys stop while ids are still outstanding. For example,
        // with the default 500, having 480 registered and 20 pending blocks any new key.
        return registeredErrorRegistry.size() + unregisteredErrorRegistry.size() >= errorADDRegistrationLimit;
    }

    /**
     * Set once the controller refused errors because its own limit is reached; cleared with the
     * counters.
     */
    public boolean isControllerErrorRegistrationLimitReached()
    {
        return purgedApplicationDiagnosticData.isControllerLimitReached();
    }

    public Map<String, Long> listErrors()
    {
        return registeredErrorRegistry.asMap();
    }

    public void addKeyToErrorMapping(String key, ErrorKey errorKey)
    {
        registeredErrorRegistry.addKey(key, errorKey);
    }

    /**
     * Takes the ids the controller gave, for keys registered here or by another processor.
     */
    public void updateErrorKeyFromControllerToLocalMap(Map<String, Long> registeredAdds)
    {
        if (registeredAdds == null)
        {
            return;
        }
        for (Map.Entry<String, Long> entry : registeredAdds.entrySet())
        {
            if (entry.getKey() != null && entry.getValue() != null)
            {
                // A key that got an id leaves the pending set, so it is not sent for registration
                // again.
                registeredErrorRegistry.put(entry.getKey(), entry.getValue());
                unregisteredErrorRegistry.remove(entry.getKey());
            }
        }
    }

    /**
     * The ADD id the HTTP error code was registered under, or -1.
     */
    public long getADDIdForErrorCode(int errorCode)
    {
        Long id = registeredErrorRegistry.getIdForErrorCode(errorCode);
        return id == null ? -1L : id.longValue();
    }

    public HttpErrorCodeKey getHttpErrorCodeKey(int errorCode)
    {
        // The id is -1 while the code is not registered.
        return new HttpErrorCodeKey(errorCode, getADDIdForErrorCode(errorCode));
    }

    /**
     * Forgets the ids the controller removed, so their errors register again.
     */
    public void unregisterAddIds(Set<Long> addIds)
    {
        if (addIds == null || addIds.isEmpty())
        {
            return;
        }
        // Removes every key and error code mapped to these ids, so their errors register again
        // when they next occur.
        registeredErrorRegistry.removeIds(addIds);
        // Kept so that isPurged can recognise an id the controller removed.
        purgedApplicationDiagnosticData.addPurged(addIds);
    }

    /**
     * Counts the error in the error metric of its ADD.
     */
    public void reportBTErrorMetricForRegisteredError(IErrorObject errorObject)
    {
        long id = errorObject.getId();
        // An unregistered id (-1) or an unset one (0) reports no metric.
        if (id <= 0)
        {
            return;
        }
        ApplicationMetricReporter reporter = getApplicationMetricReporter();
        if (reporter != null)
        {
            reporter.reportError(id, errorObject.getCount());
        }
    }

    private ApplicationMetricReporter getApplicationMetricReporter()
    {
        // With no transaction monitor yet, the metric is skipped.
        if (TransactionMonitoringService.getTransactionMonitor() == null)
        {
            return null;
        }
        return TransactionMonitoringService.getTransactionMonitor().getApplicationMetricReporter();
    }

    public void resetCounters()
    {
        // Starts a new interval: events may be sent again up to the limit, and the controller
        // limit flag is cleared.
        eventCounter.reset();
        internalErrorMetricHolder.reset();
        purgedApplicationDiagnosticData.resetControllerLimit();
    }

    // ------------------------------------------------------------------ processing

    @Override
    public void run()
    {
        try
        {
            processQueuedErrors();
        }
        catch (Throwable t)
        {
            // Throwable is caught so that a failure in one pass never escapes to the thread that
            // runs it.
            logger.error("Error in processing error objects", t);
        }
    }

    /**
     * One processing pass; returns the errors it handled.
     */
    List<IErrorObject> processQueuedErrors()
    {
        List<IErrorObject> errors = new ArrayList<IErrorObject>();
        // Both queues are drained at the start of the pass. Errors queued after this wait for the
        // next run.
        errorsToProcessQueue.drainTo(errors);
        List<IErrorObject> stackTraceErrors = new ArrayList<IErrorObject>();
        stackTraceRegistrationQueue.drainTo(stackTraceErrors);
        if (errors.isEmpty() && stackTraceErrors.isEmpty())
        {
            return errors;
        }

        List<IErrorObject> all = new ArrayList<IErrorObject>(errors);
        all.addAll(stackTraceErrors);
        // Both lists are registered together, so one controller call covers them, and this happens
        // before any id is looked up.
        registerUnknownErrors(all);

        for (IErrorObject errorObject : errors)
        {
            long id = getErrorId(errorObject);
            String key = errorObject.getUniqueKeyString();
            // The order of these checks matters. An error is put back only while its key is
            // pending, that is, with no answer yet or no controller link. If the queue refuses it,
            // it falls through and is counted as processed without an id.
            if (id <= 0 && key != null && unregisteredErrorRegistry.contains(key) && queue(errorObject))
            {
                // not registered yet; the error stays pending and is counted once registered
                continue;
            }
            internalErrorMetricHolder.errorProcessed();
            // Errors whose key never got an id (no key, limit reached, or refused) are counted but
            // report nothing.
            if (id <= 0)
            {
                continue;
            }
            errorObject.setId(id);
            reportBTErrorMetricForRegisteredError(errorObject);
            // Only errors flagged as application error events send an event here; stack-trace
            // errors always try to send one.
            if (errorObject.isApplicationErrorEvent())
            {
                sendErrorEvent(errorObject);
            }
        }
        // Stack-trace errors without an id are dropped, not put back.
        for (IErrorObject errorObject : stackTraceErrors)
        {
            long id = getErrorId(errorObject);
            if (id > 0)
            {
                errorObject.setId(id);
                sendErrorEvent(errorObject);
            }
        }
        return errors;
    }

    private void registerUnknownErrors(List<IErrorObject> errors)
    {
        // Keeps first-seen order and sends each key only once per pass.
        Map<String, ApplicationDiagnosticData> toRegister = new LinkedHashMap<String, ApplicationDiagnosticData>();
        for (IErrorObject errorObject : errors)
        {
            String key = errorObject.getUniqueKeyString();
            if (key == null || registeredErrorRegistry.getId(key) != null || toRegister.containsKey(key))
            {
                continue;
            }
            // Keys that are already pending skip the limit check, so their errors are never
            // dropped here.
            if (!unregisteredErrorRegistry.contains(key) && isAgentErrorRegistrationLimitReached())
            {
                internalErrorMetricHolder.errorDropped();
                continue;
            }
            // The key is recorded as pending before the controller call, so the limit check for
            // later keys in this pass counts it.
            unregisteredErrorRegistry.add(key, errorObject);
            toRegister.put(key, ADDs.createAppDiagnosticData(key, errorObject.getDisplayName(),
                    errorObject.getSummaryForADD(), ApplicationDiagnosticDataType.ERROR));
        }
        // Pending keys are sent again on every pass until an id comes back. While controller
        // communication is down they stay pending.
        if (toRegister.isEmpty() || !addRegistrationChannel.isControllerCommunicationActive())
        {
            return;
        }
        ADDRegistrationResponse response = addRegistrationChannel.registerWithController(
                new ArrayList<ApplicationDiagnosticData>(toRegister.values()), logger);
        Map<String, Long> verified = response == null ? null : response.getVerifiedRegisteredADDs();
        if (verified != null)
        {
            for (Map.Entry<String, Long> entry : verified.entrySet())
            {
                IErrorObject registered = unregisteredErrorRegistry.get(entry.getKey());
                // Must run before updateErrorKeyFromControllerToLocalMap, which removes the
                // pending object that holds the HTTP error code.
                if (registered != null && registered.getType() == ErrorType.HTTP_ERROR_CODE && registered.getErrorCode() > 0)
                {
                    registeredErrorRegistry.putErrorCode(registered.getErrorCode(), entry.getValue());
                }
            }
            updateErrorKeyFromControllerToLocalMap(verified);
            // Counts every id the controller returned.
            internalErrorMetricHolder.errorsRegistered(verified.size());
        }
        // Keys the controller answered for but did not give an id were refused: its registration
        // limit is reached. They leave the pending set so that they are sent again once it resets.
        if (verified != null && !verified.isEmpty())
        {
            for (String key : toRegister.keySet())
            {
                if (!verified.containsKey(key))
                {
                    purgedApplicationDiagnosticData.controllerLimitReached();
                    unregisteredErrorRegistry.remove(key);
                }
            }
        }
        else
        {
            // No ids came back at all (no response, or an empty answer). The keys leave the
            // pending set, so they are sent again when their errors recur, and the controller
            // limit flag is left as it is.
            for (String key : toRegister.keySet())
            {
                unregisteredErrorRegistry.remove(key);
            }
        }
    }

    private void sendErrorEvent(IErrorObject errorObject)
    {
        // With no event service nothing is sent and no slot is used. Otherwise each attempt uses
        // one slot of the interval's limit before the event is built.
        if (eventService == null || !eventCounter.tryCount())
        {
            return;
        }
        eventService.getEventGenerationService().addApplicationEvent(stackTraceErrorObjectFactory.createErrorEvent(errorObject));
    }

    @Override
    public void onTransactionMonitorHotDisable()
    {
        // After a hot disable, queued, pending and registered errors are all forgotten, so every
        // error registers again once monitoring resumes.
        errorsToProcessQueue.clear();
        stackTraceRegistrationQueue.clear();
        unregisteredErrorRegistry.clear();
        registeredErrorRegistry.clear();
        addRegistrationChannel.hotDisable();
    }

    @Override
    public void onTransactionMonitorHotEnable()
    {
    }

    // ------------------------------------------------------------------ parts

    /**
     * Limits the application error events sent per counter reset interval.
     */
    @Singleton
    public static class EventCounter
    {
        public static final int DEFAULT_MAX_EVENTS_PER_INTERVAL = 100;

        private final IAgentAtomicInteger count = new AgentAtomicIntegerImpl(0);
        private volatile int maxEventsPerInterval = DEFAULT_MAX_EVENTS_PER_INTERVAL;

        @Inject
        public EventCounter()
        {
        }

        /**
         * Counts one event; false once the interval's limit is reached.
         */
        public boolean tryCount()
        {
            // The count keeps rising past the limit until reset. For example, with 100 allowed,
            // the 101st call and every later one return false.
            if (count.incrementAndGet() > maxEventsPerInterval)
            {
                return false;
            }
            return true;
        }

        public void setMaxEventsPerInterval(int max)
        {
            // Applies from the next tryCount. A limit of 0 or below refuses every event.
            this.maxEventsPerInterval = max;
        }

        public void reset()
        {
            count.set(0);
        }
    }

    /**
     * Errors sent for registration whose ids have not come back yet, by unique key.
     */
    @Singleton
    public static class UnregisteredErrorRegistry
    {
        private final ConcurrentHashMap<String, IErrorObject> pending = new ConcurrentHashMap<String, IErrorObject>();

        @Inject
        public UnregisteredErrorRegistry()
        {
        }

        void add(String key, IErrorObject errorObject)
        {
            // The first error object seen for a key is kept; later ones with the same key do not
            // replace it.
            pending.putIfAbsent(key, errorObject);
        }

        IErrorObject get(String key)
        {
            return pending.get(key);
        }

        boolean contains(String key)
        {
            return pending.containsKey(key);
        }

        void remove(String key)
        {
            pending.remove(key);
        }

        int size()
        {
            return pending.size();
        }

        void clear()
        {
            pending.clear();
        }
    }

    /**
     * The ADD ids of registered errors by unique key, the keys other processors map, and the ids
     * of HTTP error codes.
     */
    @Singleton
    public static class RegisteredErrorRegistry
    {
        private final ConcurrentHashMap<String, Long> ids = new ConcurrentHashMap<String, Long>();
        private final ConcurrentHashMap<String, ErrorKey> keys = new ConcurrentHashMap<String, ErrorKey>();
        private final ConcurrentHashMap<Integer, Long> errorCodeIds = new ConcurrentHashMap<Integer, Long>();

        @Inject
        public RegisteredErrorRegistry()
        {
        }

        Long getId(String key)
        {
            return key == null ? null : ids.get(key);
        }

        void put(String key, Long id)
        {
            ids.put(key, id);
        }

        void addKey(String key, ErrorKey errorKey)
        {
            keys.put(key, errorKey);
        }

        ErrorKey getKey(String key)
        {
            return keys.get(key);
        }

        void putErrorCode(int errorCode, Long id)
        {
            errorCodeIds.put(Integer.valueOf(errorCode), id);
        }

        Long getIdForErrorCode(int errorCode)
        {
            return errorCodeIds.get(Integer.valueOf(errorCode));
        }

        void removeIds(Set<Long> removed)
        {
            // Removes by value, so every key mapped to a removed id goes.
            ids.values().removeAll(removed);
            errorCodeIds.values().removeAll(removed);
        }

        int size()
        {
            return ids.size();
        }

        Map<String, Long> asMap()
        {
            // Returns a copy, so callers see a snapshot and cannot change the registry through it.
            return new HashMap<String, Long>(ids);
        }

        void clear()
        {
            ids.clear();
            errorCodeIds.clear();
        }
    }

    /**
     * What the controller took back: ids it purged, and whether it refused new errors because its
     * registration limit is reached.
     */
    @Singleton
    public static class PurgedApplicationDiagnosticData
    {
        private final Set<Long> purgedIds = ConcurrentHashMap.newKeySet();
        /**
         * Set when the controller refuses a key, and cleared only by resetControllerLimit.
         */
        private volatile boolean controllerLimitReached;

        @Inject
        public PurgedApplicationDiagnosticData()
        {
        }

        void addPurged(Set<Long> ids)
        {
            purgedIds.addAll(ids);
        }

        public boolean isPurged(long id)
        {
            return purgedIds.contains(Long.valueOf(id));
        }

        void controllerLimitReached()
        {
            controllerLimitReached = true;
        }

        boolean isControllerLimitReached()
        {
            return controllerLimitReached;
        }

        void resetControllerLimit()
        {
            controllerLimitReached = false;
        }
    }
}
