/*
 * An entry-point interceptor whose first argument is a Mule message or event; it links work on
 * both sides of a thread hand-off through the correlation key stored as a message property. On
 * begin it reads or creates that key. On the producing side it caches, under the key, the
 * correlation header and, when propagation is on, the trace context of the running transaction. On
 * a later call with no current transaction, the cached header for the same key is restored into
 * the BT context, and the superclass starts a transaction. An end reaches the superclass only when
 * the begin returned a non-null state.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.correlation;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CorrelationHeaders;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContextConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.config.APOJOEntryPointInterceptor;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.util.cache.StrongLRUCache;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.enums.EnumHelper;
import com.fenvetra.ee.util.string.StringOperations;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class MuleMessageADGUIDCorrelationInterceptor extends APOJOEntryPointInterceptor
{

    private static final String NAME = "com.fenvetra.MuleMessageADGUIDCorrelationInterceptor";

    private static final String DESC = "entry.MuleMessageADGUIDCorrelationInterceptor";

    /**
     * The ordinal of this interceptor's entry in the registry's Id enum, so the id follows that
     * enum's declaration order.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.MuleMessageADGUIDCorrelationInterceptor.ordinal();

    /**
     * Both caches are built with this size, FREE_PCT_IF_MAX_REACHED and the agent's global
     * scheduler. Nothing in this class removes entries, so any eviction is left to StrongLRUCache.
     */
    private static final int MAX_SIZE = 5000;

    private static final int FREE_PCT_IF_MAX_REACHED = 1;

    /**
     * The correlation key maps to the header built or found on the producing thread, and the
     * consuming thread reads it back to join the same flow.
     */
    private final StrongLRUCache<String, String> correlationKeyVsCorrelationHeader;
    
    /**
     * Written and read only while trace-context propagation is enabled.
     */
    private final StrongLRUCache<String, TraceContext> correlationKeyVsTraceContext;

    private final IConfigurationChannel configurationChannel;
    
    private final ThreadLocalManager threadLocalManager;
    
    private final TraceContextConfiguration traceContextConfiguration;
    
    @Inject
    public MuleMessageADGUIDCorrelationInterceptor(IAgentSchedulerManager schedulerManager,
    		                                      IConfigManager configManager,
                                                  ThreadLocalManager threadLocalManager,
                                                  TraceContextConfiguration traceContextConfiguration)
    {
        this.correlationKeyVsCorrelationHeader =
            new StrongLRUCache<String, String>(MAX_SIZE, FREE_PCT_IF_MAX_REACHED, schedulerManager.getAgentGlobalScheduler());
        this.correlationKeyVsTraceContext =
                new StrongLRUCache<String, TraceContext>(MAX_SIZE, FREE_PCT_IF_MAX_REACHED, schedulerManager.getAgentGlobalScheduler());
        this.configurationChannel = configManager.getIConfigChannel();
        this.threadLocalManager = threadLocalManager;
        this.traceContextConfiguration = traceContextConfiguration;
    }

    /**
     * Returns a non-null state only when the superclass began a transaction: either an incoming
     * correlation header was present, or a cached header for the key was restored on a handed-off
     * thread. Every other path returns null, so onMethodEndTracked does nothing for that call.
     */
    @Override
    public Object onMethodBeginTracked(Object oInvoked, String className, String methodName, Object[] paramValues,
                                       int transformationId)
    {
        try
        {
            // When the argument is neither a message nor an event, oMessage is null. The key read
            // then yields null, the key write throws, and the outer catch logs it and returns
            // null.
            Object oMessage = MuleESBUtil.getMuleMessage(paramValues[0], logger);

            String correlationKey;
            correlationKey = MuleESBUtil.getADMuleCorrelationId(oMessage, logger);
            logger.debugParams("Existing Mule correlation id found: {}", new Object[]{correlationKey});
            
            // The new key is written to the outbound scope, so it travels with the message to
            // whatever thread processes it next.
            if (correlationKey == null)
            {
                // new correlation key
                correlationKey = MuleESBUtil.setNewADMuleCorrelationId(oMessage);
                logger.debugParams("Generated new correlation id: {}", new Object[]{correlationKey});
            }

            // May create a BT context for this thread; the current transaction can still be null
            // at this point.
            IBTContext btContext = threadLocalManager.heavyDutyExtractOrCreateBTContext();
            ICurrentTransactionContext transactionContext = btContext.getCurrentTransaction();            
            
            // use an incoming HTTP header value, if present
            if (traceContextConfiguration.isPropagationEnabled()) {
                // The BT context's trace context is cached before any branch, so it is recorded
                // whether or not a correlation header follows.
                TraceContext traceContext = btContext.getTraceContext();
                if (traceContext != null) {
                    logger.debugParams("Using trace context found in BT Context: {}", new Object[]{traceContext});
                    correlationKeyVsTraceContext.insert(correlationKey, traceContext);
                }
            }
            
            // use an incoming HTTP header value, if present
            String correlationHeader = btContext.getCorrelationHeaders().getSingularityHeader();
            // An incoming header makes this call an entry point, so the superclass begins the
            // transaction first.
            if (correlationHeader != null)
            {
                if (logger.isDebugEnabled())
                {
                    logger.debug("Using correlation header found in BT Context: " + correlationHeader);
                }
                Object state = super.onMethodBeginTracked(oInvoked, className, methodName, paramValues, transformationId);

                // The transaction is fetched again because the superclass call may just have
                // created it. The exit counter is raised before the header is built, so the header
                // carries the new count.
                transactionContext = btContext.getCurrentTransaction();
                if (transactionContext != null) {
                    transactionContext.incrementAndGetExitCallCounter();
                    correlationHeader = createAsyncCorrelationHeader(transactionContext);
                    correlationKeyVsCorrelationHeader.insert(correlationKey, correlationHeader);
                }

                // The state is returned even when no transaction came into being, and the
                // superclass then handles the end.
                return state;
            }

            // Check for thread should be handed off
            if (transactionContext == null)
            {
                if (traceContextConfiguration.isPropagationEnabled()) {
                    // Retrieve the trace context from cache
                    TraceContext traceContext = correlationKeyVsTraceContext.get(correlationKey);
                    logger.debugParams("Thread handed off, retrieved trace context: {}", new Object[]{traceContext});
                    if (traceContext != null) {
                        btContext.setTraceContext(traceContext);
                    }
                }

                String handedOffCorrelationHeader = correlationKeyVsCorrelationHeader.get(correlationKey);
                logger.debugParams("Thread handed off, retrieved correlation header: {}",
                        new Object[]{handedOffCorrelationHeader});
                // An empty or missing cached header leaves the thread untracked. Control then
                // falls through the next block, skipped because the transaction is null, and
                // returns null.
                if (!StringOperations.isEmpty(handedOffCorrelationHeader))
                {
                    // if we have a previous header in the cache, it means that we have a handed off thread
                    btContext.setCorrelationHeaders(CorrelationHeaders.create(handedOffCorrelationHeader));
                    return super.onMethodBeginTracked(oInvoked, className, methodName, paramValues, transformationId);
                }
            }
            
            // if there is an existing transaction, we create an async exit call
            if (transactionContext != null)
            {
                if (traceContextConfiguration.isPropagationEnabled()) {
                    TraceContext traceContext = transactionContext.getTraceContext();
                    if (traceContext == null) {
                        logger.debug("Not creating a new trace context");
                    } else {
                        logger.debugParams("Existing transaction detected with trace context: {}",
                                new Object[]{traceContext});
                        correlationKeyVsTraceContext.insert(correlationKey, traceContext);
                    }
                }

                String correlationHeader2 = transactionContext.getCorrelationHeader();
                // Without a header of its own, the transaction gets an async one, built after
                // raising the exit counter. Otherwise its existing header is cached unchanged, and
                // both branches store the header under the same key.
                if (correlationHeader2 == null)
                {
                    transactionContext.incrementAndGetExitCallCounter();
                    correlationHeader2 = createAsyncCorrelationHeader(transactionContext);
                    logger.debugParams("Existing transaction detected, created correlation header: {}",
                            new Object[]{correlationHeader2});
                    correlationKeyVsCorrelationHeader.insert(correlationKey, correlationHeader2);
                }
                else
                {
                    logger.debugParams("Existing transaction detected with correlation header: {}",
                            new Object[]{correlationHeader2});
                    correlationKeyVsCorrelationHeader.insert(correlationKey, correlationHeader2);
                }
            }
        } catch (Throwable t){
            logger.error("Error occurred in mule http entry interceptor", t);
        }
        return null;
    }

    /**
     * Builds a CUSTOM_ASYNC exit-call header from this agent's component id and the transaction's
     * current exit-call counter. Callers raise the counter just before, so each header carries a
     * fresh count.
     */
    private String createAsyncCorrelationHeader(ICurrentTransactionContext transactionContext)
    {
        return TransactionCorrelator.getCorrelationHeader(transactionContext,
                TransactionExitPointType.CUSTOM_ASYNC,
                EnumHelper.getName(TransactionExitPointType.CUSTOM_ASYNC, TransactionExitPointType.CUSTOM_ASYNC),
                this.configurationChannel.getComponentIDString(),
                transactionContext.getCorrelatedExitCallCounter(),
                false, false, null, false, TransactionMonitoringService.getTransactionMonitor(), configurationChannel);
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
                                   Object[] paramValues, Throwable thrownException, Object returnValue,
                                   int transformationId)
    {
        // A null state means the matching begin started no transaction, so there is nothing for
        // the superclass to end.
        if (state == null)
        {
            return;
        }
        super.onMethodEndTracked(state, invokedObject, className, methodName, paramValues, thrownException, returnValue,
                                 transformationId);
    }

    /**
     * The registry ordinal held in ID, so the value follows the Id enum's order.
     */
    public int getInterceptorId()
    {
        return ID;
    }

    @Override
    public String getName()
    {
        return NAME;
    }

    public String getDescription()
    {
        return DESC;
    }

    /**
     * The logger name reuses NAME, so log output for this interceptor appears under its full name.
     */
    @Override
    public String getLoggerName()
    {
        return NAME;
    }

}
