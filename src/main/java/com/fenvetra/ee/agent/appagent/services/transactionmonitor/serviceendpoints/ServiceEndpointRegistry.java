/*
 * Tracks the service endpoints found by transaction monitoring and enforces per-type and per-node
 * caps on how many are identified; a per-thread check is also exposed to callers.
 * registerServiceEndpoint first checks the per-type limit. It then asks the ADD registrar for an
 * id, or queues the endpoint for one. If accepted, the endpoint is recorded in a name-keyed
 * registry, an id-keyed index and a per-type counter of unique names. Unregistration runs the
 * other way by ADD id through the same three structures and the registrar. Limits live in volatile
 * fields that config setters update, and changing either per-type limit clears all tracked state
 * first.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints;

import com.google.common.annotations.VisibleForTesting;
import com.fenvetra.ee.agent.appagent.kernel.AgentEventChannel;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ADDRegistrationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractADDRegistrar;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.util.bounded.collections.BoundedConcurrentHashMap;
import com.fenvetra.ee.agent.util.counter.ADUniqueOccurrenceCounter;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicIntegerImpl;
import com.fenvetra.ee.util.nullable.NullableTypeUtil;
import com.fenvetra.ee.util.spi.IAgentAtomicInteger;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

@NodePropertyListener(id = "ServiceEndpointRegistry")
@Singleton
public class ServiceEndpointRegistry implements IServiceEndpointRegistry {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.serviceendpoints.ServiceEndpointRegistry");
    /**
     * MessageFormat pattern: {0} is the property key and {1} the new value; MessageFormat groups
     * digits, so a value of 2000 prints as "2,000" in an English locale.
     */
    public static final String SET_PROPERTY_MSG_STRING = "Setting [{0}] to {1}";

    public static final String DEFAULT_MAX_SERVICE_ENDPOINT_PER_ENTRY_TYPE = "25";
    public static final String DEFAULT_MAX_SERVICE_ENDPOINT_PER_ASYNC_TYPE = "40";
    public static final String DEFAULT_MAX_SERVICE_ENDPOINT_PER_THREAD = "1";
    public static final String DEFAULT_MAX_SERVICE_ENDPOINT_PER_NODE = "100";
    /**
     * Capacity of each of the three bounded maps, separate from maxServiceEndPointsPerNode, which
     * the registrar enforces.
     */
    public static final int SERVICE_ENDPOINTS_REGISTRY_LIMIT = 2000;

    /**
     * Volatile because setters run on the config thread while registration threads read these
     * limits without locking.
     */
    private volatile int maxServiceEndpointPerEntryPointType = Integer.parseInt(DEFAULT_MAX_SERVICE_ENDPOINT_PER_ENTRY_TYPE);
    private volatile int maxServiceEndpointPerAsyncType = Integer.parseInt(DEFAULT_MAX_SERVICE_ENDPOINT_PER_ASYNC_TYPE);
    private volatile int maxServiceEndPointsPerThread = Integer.parseInt(DEFAULT_MAX_SERVICE_ENDPOINT_PER_THREAD);
    private volatile int maxServiceEndPointsPerNode = Integer.parseInt(DEFAULT_MAX_SERVICE_ENDPOINT_PER_NODE);
    /**
     * Only read back through isAsyncServiceEndpointEnabled; registration here does not consult it.
     */
    private volatile boolean enableAsyncServiceEndpoint = true;


    //Container to hold ServiceEndpoint. Used for lookup, etc
    private final BoundedConcurrentHashMap <String,ServiceEndpoint> sepRegistry;
    //Number of service endpoints currently registered
    private IAgentAtomicInteger currentServiceEndpointCount;

    //Service endpoints indexed by their ADD id
    private final BoundedConcurrentHashMap<Long, ServiceEndpoint> addIDIndexer;
    //Per type of Service Endpoints counters, used to track what has been reached
    private final BoundedConcurrentHashMap<ServiceEndpointType, ADUniqueOccurrenceCounter<String>> sepPerTypeCount;
    //ADD Registrar
    private final AbstractADDRegistrar addRegistrar;

    /**
     * Receives de-duplicated "Agent Limit Reached" events when the per-thread or per-type limit is
     * hit.
     */
    private final AgentEventChannel agentEventChannel;


    @Inject
    public ServiceEndpointRegistry(ServiceEndPointADDRegistrar addRegistrar, IConfigManager configManager,
                                   AgentEventChannel agentEventChannel, IAgentSchedulerManager schedulerManager){
        this.addRegistrar = addRegistrar;
        this.agentEventChannel = agentEventChannel;
        //The bounds of the following maps guard against runaway growth;
        //they should never be hit in normal agent runs.
        this.currentServiceEndpointCount = new AgentAtomicIntegerImpl(0);
        // The name-keyed registry uses the exception policy at its bound, while the id index and
        // per-type counters below use the silent-fail policy.
        this.sepRegistry = new BoundedConcurrentHashMap<String, ServiceEndpoint>(
                        SERVICE_ENDPOINTS_REGISTRY_LIMIT,
                        BoundsPolicy.EXCEPTION_IF_BOUND_EXCEEDED,
                        "TransactionMonitoringService",
                        "ServiceEndpointRegistry-monitoredServiceEndpoints-limit",
                        schedulerManager);
        this.addIDIndexer = new BoundedConcurrentHashMap<Long, ServiceEndpoint>(
                        SERVICE_ENDPOINTS_REGISTRY_LIMIT,
                        BoundsPolicy.SILENT_FAIL_BOUND_EXCEEDED,
                        "TransactionMonitoringService",
                        "ServiceEndpointRegistry-ADD-limit",
                        schedulerManager);
        this.sepPerTypeCount = new BoundedConcurrentHashMap<ServiceEndpointType, ADUniqueOccurrenceCounter<String>>(
                        SERVICE_ENDPOINTS_REGISTRY_LIMIT,
                        BoundsPolicy.SILENT_FAIL_BOUND_EXCEEDED,
                        "TransactionMonitoringService",
                        "ServiceEndpointRegistry-perType-Limit",
                        schedulerManager);
        // All three maps issue a warning when they reach 80 percent of their bound.
        final boolean shouldWarn80Percent = true;
        this.sepRegistry.setShouldIssue80PercentWarning(shouldWarn80Percent);
        this.sepPerTypeCount.setShouldIssue80PercentWarning(shouldWarn80Percent);
        this.addIDIndexer.setShouldIssue80PercentWarning(shouldWarn80Percent);
        // Done last, so a config callback never sees a half-built registry.
        configManager.registerConfigPropertyChangeListener(this);
    }

    @Override
    @NodeProperty(key = "max-service-end-points-per-entry-point-type",
            defaultValue = DEFAULT_MAX_SERVICE_ENDPOINT_PER_ENTRY_TYPE, description = "Maximum Service Endpoint per entry point type")
    public void setMaxServiceEndpointPerEntryPointType(int maxServiceEndpointPerEntryPointType) {
        // Clears the registry, id index, counters and count before the new limit applies, so
        // endpoints are counted afresh against it.
        reset();
        this.maxServiceEndpointPerEntryPointType = maxServiceEndpointPerEntryPointType;
        logger.info(MessageFormat.
                                    format(SET_PROPERTY_MSG_STRING, "max-service-end-points-per-entry-point-type", maxServiceEndpointPerEntryPointType));
    }

    @Override
    @NodeProperty(key = "max-service-end-points-per-async-type",
            defaultValue = DEFAULT_MAX_SERVICE_ENDPOINT_PER_ASYNC_TYPE, description = "Maximum Service Endpoint per async type")
    public void setMaxServiceEndpointPerAsyncType(int maxServiceEndpointPerAsyncType) {
        reset();
        this.maxServiceEndpointPerAsyncType = maxServiceEndpointPerAsyncType;
        logger.info(MessageFormat.
                                    format(SET_PROPERTY_MSG_STRING, "max-service-end-points-per-async-type", maxServiceEndpointPerAsyncType));
    }

    @Override
    @NodeProperty(key = "max-service-end-points-per-node",
            defaultValue = DEFAULT_MAX_SERVICE_ENDPOINT_PER_NODE, description = "Maximum Service Endpoint per node")
    public void setMaxServiceEndPointsPerNode(int maxServiceEndPointsPerNode) {
        this.maxServiceEndPointsPerNode = maxServiceEndPointsPerNode;
        // The registrar enforces this cap; registerServiceEndpoint learns of it through
        // isReachedLimit. Unlike the per-type setters, no reset happens here.
        addRegistrar.setMaxAllowedADDRegistrationRequests(maxServiceEndPointsPerNode);
        logger.info(MessageFormat.
                                    format(SET_PROPERTY_MSG_STRING, "max-service-end-points-per-node", maxServiceEndPointsPerNode));
    }

    @Override
    @NodeProperty(key = "max-service-end-points-per-thread",
            defaultValue = DEFAULT_MAX_SERVICE_ENDPOINT_PER_THREAD, description = "Maximum Service Endpoint per thread")
    public void setMaxServiceEndPointsPerThread(int maxServiceEndPointsPerThread) {
        // Read by isMaxServiceEndpointPerThreadReached; no reset is needed because nothing
        // per-thread is stored here.
        this.maxServiceEndPointsPerThread = maxServiceEndPointsPerThread;
        logger.info(MessageFormat.
                                    format(SET_PROPERTY_MSG_STRING, "max-service-end-points-per-thread", maxServiceEndPointsPerThread));
    }

    @Override
    @NodeProperty(key = "enable-async-service-endpoints",
            defaultValue = "true", description = "Whether async Service Endpoint is enabled")
    public void setAsyncServiceEndpointEnabled(boolean enableAsyncServiceEndpoint) {
        this.enableAsyncServiceEndpoint = enableAsyncServiceEndpoint;
        logger.info(MessageFormat.
                                    format(SET_PROPERTY_MSG_STRING, "enable-async-service-endpoints", enableAsyncServiceEndpoint));
    }

    @Override
    public int getMaxServiceEndpointPerEntryPointType() {
        return maxServiceEndpointPerEntryPointType;
    }

    @Override
    public int getMaxServiceEndpointPerAsyncType() {
        return maxServiceEndpointPerAsyncType;
    }

    @Override
    public int getMaxServiceEndPointsPerNode() {
        return maxServiceEndPointsPerNode;
    }

    @Override
    public int getMaxServiceEndPointsPerThread() {
        return maxServiceEndPointsPerThread;
    }

    @Override
    public boolean isAsyncServiceEndpointEnabled(){
        return this.enableAsyncServiceEndpoint;
    }

    @Override
    public AbstractADDRegistrar getAddRegistrar(){
        return this.addRegistrar;
    }

    /**
     * Returns null both when a limit rejects the endpoint and when its id is still pending; in the
     * pending case the endpoint is registered anyway, with a null ADD id.
     */
    @Override
    public Long registerServiceEndpoint(ServiceEndpoint sep) {
        //Check per Type limit
        if(hasAnyLimitBeenReached(sep)){
            return null;
        }

        // Get the ADD id for this service endpoint, or queue it for registration
        Map<String,String>metaInfoProperties = new HashMap<String, String>(1);
        // The only meta property sent to the registrar is SUB_TYPE, holding the endpoint type as
        // text.
        metaInfoProperties.put("SUB_TYPE",sep.getServiceEndpointTypeString());
        String uniqueSEPKey = sep.getUniqueServiceEndpointName();
        // Registration is keyed by the unique endpoint name, with the plain endpoint name in both
        // name fields.
        Long sepADDRegisteredId = addRegistrar.getRegisteredIdOrQueueForRegistration(new ADDRegistrationInfo(uniqueSEPKey,
                                                  sep.getServiceEndPointName(), sep.getServiceEndPointName(), metaInfoProperties)
        );
        // A null id means rejection only when the registrar reports its per-node limit reached;
        // otherwise it means the request was queued.
        if(sepADDRegisteredId == null && addRegistrar.isReachedLimit()) {
            if (logger.isInfoEnabled()) {
                logger.info(String.format("Service end points per node limit [%d] reached. Will not register service end points"
                                   , getMaxServiceEndPointsPerNode()));
            }

            return null;
        }
        // register skips the id index for a null id, so a pending endpoint is reachable only by
        // its unique name in sepRegistry.
        sep.setAddID(sepADDRegisteredId);
        register(sep);

        logger.debugParams("Service Endpoint ADD Id registered (null means pending): {}", sepADDRegisteredId);
        return sepADDRegisteredId;
    }

    @Override
    public void unregisterServiceEndpoint(Set<Long> sepAddIds){
        // Null or empty sets are ignored.
        if(sepAddIds == null || sepAddIds.isEmpty()){
            return;
        }
        for(Long sepAddID : sepAddIds) {
            // Each id is handled on its own; ids that are not indexed are skipped silently.
            unregisterServiceEndpoint(sepAddID);
        }
    }

    @Override
    public void unregisterServiceEndpoint(Long sepAddId){
        if(sepAddId == null){
            return;
        }
        // Decrementing first also fetches the endpoint; null means the id is not in the index
        // (pending, never registered, or cleared by reset), and then nothing else is touched.
        final ServiceEndpoint sep = decrementServiceEndpointPerTypeCount(sepAddId);
        if(sep != null){
            addIDIndexer.remove(sepAddId);
            // The registrar is told to drop the id, keyed by the same unique name used at
            // registration.
            addRegistrar.unregisterId(new ADDRegistrationInfo(sep.getUniqueServiceEndpointName(),
                                                              sep.getUniqueServiceEndpointName(), sep.getServiceEndpointTypeString(), null) );
            sepRegistry.remove(sep.getUniqueServiceEndpointName());
            // Decremented only for an endpoint found in the index, so removing an unknown id
            // leaves the count unchanged.
            currentServiceEndpointCount.decrementAndGet();
        }
    }

    @Override
    public int getCurrentServiceEndpointCount() {
        return currentServiceEndpointCount.get();
    }

    @Override
    public void reset(){
        // Clears local state only; the limits and the registrar's own registrations are left as
        // they are.
        currentServiceEndpointCount.set(0);
        sepRegistry.clear();
        addIDIndexer.clear();
        sepPerTypeCount.clear();
    }

    @Override
    public boolean isMaxServiceEndpointPerThreadReached(IBTContext btContext){
        // Uses >=, so with the default of 1 a stack size of 0 passes (0 >= 1 is false) but a stack
        // size of 1 is over the limit: a thread already inside one endpoint identifies no nested
        // one.
        boolean overlimit = btContext.getServiceEndPointStackSize() >= maxServiceEndPointsPerThread;
        if(overlimit){
            String message = String.format("Maximum of %d Service Endpoint per Thread reached. No more " +
                     "service endpoint within this thread will be identified.", maxServiceEndPointsPerThread);
            logger.debugParams(message, new Object[0]);
            // The channel de-duplicates, so repeated hits of the same limit give one event text
            // rather than one per call.
            agentEventChannel.deDuplicateAndSendAgentEvent("Agent Limit Reached: " + message);
        }
        return overlimit;
    }

    @Override
    public boolean isServiceEndpointPerTypeLimitReached(ServiceEndpoint sep){
        // Counters are keyed by the non-nullable form of the endpoint type, the same key used when
        // incrementing and decrementing.
        ADUniqueOccurrenceCounter<String> sepCounter = sepPerTypeCount.get(NullableTypeUtil.getNonNullableValue(
                                                                                             sep.getServiceEndPointType()));
        // No counter means no endpoint of this type has been registered since construction or the
        // last reset.
        if(sepCounter == null){
            //must be first time, not reached yet
            return false;
        }
        // A name already in the registry always passes, so re-registering a known endpoint never
        // trips the type limit.
        if(sepRegistry.containsKey(sep.getUniqueServiceEndpointName())){
            //already exists no need to reach for this one
            return false;
        }
        int maxLimitToUse = getMaxSEPTypeLimitToUse(sep.getServiceEndPointType());
        // With the default entry-point limit of 25, a checkCount of 25 makes this true and rejects
        // the new name, while 24 lets it through.
        boolean overlimit = sepCounter.checkCount() >= maxLimitToUse;
        if(overlimit){
            String message = String.format("Maximum of %s Service Endpoint per [%s] type reached.  " +
                    "No more new service endpoint for this type will be identified.", maxLimitToUse,sep.getServiceEndpointTypeString());
            logger.debugParams(message, new Object[0]);
            agentEventChannel.deDuplicateAndSendAgentEvent("Agent Limit Reached: " + message);
        }
        return overlimit;
    }

    private int getMaxSEPTypeLimitToUse(ServiceEndpointType type){
        // ASYNC uses the async limit (default 40); every other type uses the entry-point limit
        // (default 25).
        if(type.equals(ServiceEndpointType.ASYNC)){
            return maxServiceEndpointPerAsyncType;
        }
        return maxServiceEndpointPerEntryPointType;
    }

    /**
     * Checks only the per-type limit; registerServiceEndpoint checks the per-node limit afterwards
     * through the registrar.
     */
    private boolean hasAnyLimitBeenReached(ServiceEndpoint sep){
        if(isServiceEndpointPerTypeLimitReached(sep)){
            return true;
        }
        return false;
    }

    /**
     * Package-visible for tests; adds to the registry, the count, the type counter and, when an id
     * is set, the id index.
     */
    @VisibleForTesting
    void register(ServiceEndpoint sep){
        //This is guarded so concurrent threads don't increment currentServiceEndpointCount more than they are suppose to
        ServiceEndpoint sepValue = sepRegistry.putIfAbsent(sep.getUniqueServiceEndpointName(),
                                                           sep);
        // putIfAbsent returns null only to the thread that inserted the name, so the count and
        // type counter rise once per unique name even under concurrent calls.
        if(sepValue == null){
            currentServiceEndpointCount.incrementAndGet(); //Multiple threads can increment this
            incrementServiceEndpointPerTypeCount(sep);
        }
        // Runs even when the name was already present, so a later call that carries an id adds
        // that id to the index without counting the endpoint again.
        if(sep.getAddID() != null){
            addIDIndexer.put(sep.getAddID(), sep);
        }
        logger.debugParams("Register service endpoint: {}", sep);
    }

    private void incrementServiceEndpointPerTypeCount(ServiceEndpoint sep){
        //Create the per-type counter once, even across concurrent threads
        ADUniqueOccurrenceCounter<String> uniqueOccurrenceCounter = sepPerTypeCount.get(
                                                 NullableTypeUtil.getNonNullableValue(sep.getServiceEndPointType()));
        // Get first, so the common path avoids allocating a counter; putIfAbsent handles a race to
        // create the first one.
        if(uniqueOccurrenceCounter == null){
            uniqueOccurrenceCounter = sepPerTypeCount.
                                        putIfAbsent(NullableTypeUtil.getNonNullableValue(sep.getServiceEndPointType()),
                                                    new ADUniqueOccurrenceCounter<String>());
            // putIfAbsent returned null, meaning this thread's new counter was stored, so it is
            // read back from the map; otherwise the value returned is the counter another thread
            // stored first.
            if(uniqueOccurrenceCounter == null){
                uniqueOccurrenceCounter = sepPerTypeCount.get(NullableTypeUtil.
                                getNonNullableValue(sep.getServiceEndPointType()));
            }
        }
        // The counter tracks endpoints by unique name, the same key decrement uses.
        uniqueOccurrenceCounter.increment(sep.getUniqueServiceEndpointName());
        logger.debugParams("Incrementing SEP Type Count for {} id: {}",sep.getUniqueServiceEndpointName(),
                                                                 sep.getAddID());
    }

    /**
     * Returns the endpoint indexed under this id after decrementing its type counter, or null when
     * the id is not indexed.
     */
    private ServiceEndpoint decrementServiceEndpointPerTypeCount(Long sepAddId){
        ServiceEndpoint sep = addIDIndexer.get(sepAddId);
        if(sep != null){
            ADUniqueOccurrenceCounter<String> uniqueSEPAddIds = sepPerTypeCount.
                                               get(NullableTypeUtil.getNonNullableValue(sep.getServiceEndPointType()));
            uniqueSEPAddIds.decrement(sep.getUniqueServiceEndpointName());
        }
        logger.debugParams("Decrementing SEP Type Count for id: {} SEP: {}",sepAddId, sep);
        return sep;
    }
}
