/*
 * Routes reported error objects into the error pipeline. queueIfPossible first checks the
 * processor's queue. It then attaches non-internal errors to the given or current transaction and
 * its service endpoint. Next it applies the agent registration limit, the controller registration
 * limit and the controller connection state before queueing the object in ErrorProcessor. The
 * constructor schedules the processor to publish every 10 seconds, and a ResetCounterTask every 60
 * seconds that resets the processor's counters and re-arms the three one-shot log flags used by
 * the drop handlers. Ignore rules and lifecycle events are passed through to ErrorObjectFactory
 * and the processors.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety.AgentErrorProcessor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.IBTDataLifecycleListener;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.ErrorType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.HttpErrorCodeKey;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndPointADD;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentScheduledThreadPoolExecutor;

import dagger.Lazy;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ErrorRegistry implements IBTDataLifecycleListener
{
    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.error.ErrorRegistry");

    /**
     * Period in seconds of the ErrorProcessor task, also used as its initial delay.
     */
    private static long errorPublishIntervalInSeconds = 10;

    /**
     * Period in seconds of ResetCounterTask, also used as its initial delay; each kind of drop is
     * logged again only after such a reset.
     */
    private static long counterResetIntervalInSeconds = 60;

    private final ErrorProcessor errorProcessor;

    private final LoggerMessageProcessor loggerMessageProcessor;

    private final AgentErrorProcessor agentErrorProcessor;

    /**
     * Resolved on the first tms.get(), which happens only when an error is reported without a
     * transaction context.
     */
    private final Lazy<TransactionMonitoringService> tms;
    
    private final IConfigurationChannel configChannel;

    /**
     * Each flag stays true until its drop message has been logged; the drop handlers clear it and
     * ResetCounterTask sets it back from a scheduler thread, which is why they are volatile.
     */
    volatile boolean queueLimitNotLogged = true;
    volatile boolean aDDLimitNotLogged = true;
    volatile boolean communicationInactiveNotLogged = true;

    @Inject
    ErrorRegistry(
            IConfigManager configManager,IAgentSchedulerManager schedulerManager, ErrorProcessor errorProcessor,
            		AgentErrorProcessor agentErrorProcessor, LoggerMessageProcessor loggerMessageProcessor,
            		Lazy<TransactionMonitoringService> tms) {
        // The instance is not kept; only its construction with the config manager takes effect
        // here.
        new ErrorRegistryConfig(configManager);

        this.errorProcessor = errorProcessor;
        this.loggerMessageProcessor = loggerMessageProcessor;
        this.tms = tms;
        this.configChannel = configManager.getIConfigChannel();
        IAgentScheduledThreadPoolExecutor scheduler = schedulerManager.getAgentGlobalScheduler();
        this.agentErrorProcessor = agentErrorProcessor;
        // ErrorProcessor itself is the scheduled task, run on the agent's global scheduler first
        // after 10 seconds and then every 10 seconds.
        scheduler.scheduleAtFixedRate(errorProcessor, errorPublishIntervalInSeconds, errorPublishIntervalInSeconds,
                AgentTimeUnit.SECONDS);
        // Given this registry so that its run can re-arm the log flags after clearing the
        // processor's counters.
        ResetCounterTask resetCounterTask = new ResetCounterTask(this,errorProcessor);
        scheduler.scheduleAtFixedRate(resetCounterTask, counterResetIntervalInSeconds, counterResetIntervalInSeconds,
                AgentTimeUnit.SECONDS);
        logger.info("Error Registry initialized");
    }

    public AgentErrorProcessor getAgentErrorProcessor() {
        return agentErrorProcessor;
    }
    
    /**
     * this method returns the ErrorProcessor
     * @return  ErrorProcessor
     */
    public ErrorProcessor getErrorProcessor() {
		return errorProcessor;
	}

	// ------------------ Implementation of IBTDataLifecycleListener
	// interface------------

    @Override
    public void onTransactionMonitorHotDisable()
    {
        // Hot disable reaches all three processors, while hot enable below reaches only the agent
        // error processor.
        errorProcessor.onTransactionMonitorHotDisable();
        loggerMessageProcessor.onTransactionMonitorHotDisable();
        agentErrorProcessor.onTransactionMonitorHotDisable();
    }
    
    @Override
    public void onTransactionMonitorHotEnable(){
    	agentErrorProcessor.onTransactionMonitorHotEnable();
    }
    // ------------------- End implementation of IBTDataLifecycleListener
    // interface------------

    void setIgnoreExceptions(String[] ignoreExceptions, StringMatch ignoreMsgPatterns[])
    {
    	// Delegates to a static method of ErrorObjectFactory; this registry keeps no copy of the
    	// rules.
    	ErrorObjectFactory.setIgnoreExceptions(ignoreExceptions, ignoreMsgPatterns);
    }
    
    public IgnoreExceptionsConfiguration createEntityIgnoreExceptions(String[] ignoreExceptions, StringMatch ignoreMsgPatterns[],
    		Long entityId){
    	return ErrorObjectFactory.createEntityIgnoreExceptions(ignoreExceptions, ignoreMsgPatterns, entityId);
    }
    
    public void setEntityIgnoreExceptionMapping(ConcurrentHashMap<Long,IgnoreExceptionsConfiguration> entityIdIgnoreExceptionMap){
    	// The map, keyed by entity id, is passed straight to ErrorObjectFactory without being
    	// copied here.
    	ErrorObjectFactory.setEntityIgnoreExceptionMapping(entityIdIgnoreExceptionMap);
    }

    protected void setIgnoreLoggerMsgPatterns(StringMatch[] ignoreLoggerMsgPatterns)
    {
    	ErrorObjectFactory.setIgnoreLoggerMsgPatterns(ignoreLoggerMsgPatterns);
    }
    
    public void setEntityIgnoreLoggerMsgPatterns(ConcurrentHashMap<Long,StringMatch[]> entityIgnoreLoggerMap){
    	ErrorObjectFactory.setEntityIgnoreLoggerMsgPatterns(entityIgnoreLoggerMap);
    }

    /**
     * Reports the error to the transaction context and queues it for
     * processing when the limits allow it.
     * 
     * @param errorObject
     * @param ctc
     */
    boolean report(IErrorObject errorObject, ICurrentTransactionContext ctc) {
        // Returns true only when the object was queued; false can still mean it was reported to
        // the transaction.
        return queueIfPossible(errorObject, ctc);
    }

    public boolean queueForLogErrorProcessing(IErrorObject errorObject) {
        // Logger messages go to their own processor and skip every limit and transaction step of
        // queueIfPossible.
        return loggerMessageProcessor.queue(errorObject); 
        
    }
    
    protected final boolean queueIfPossible(IErrorObject errorObject, ICurrentTransactionContext ctc) {
        // Checked before anything else, so an error dropped for a full queue is not reported to
        // the transaction either.
        if (errorProcessor.isErrorsToProcessQueueFull()) {
            dropErrorObjectDueToQueueLimit(errorObject);
            return false;
        }

        // Agent internal errors are never attached to a transaction or service endpoint; they only
        // go through the limit checks and the queue.
        if (errorObject.getType() != ErrorType.AGENT_INTERNAL_ERROR) {
				if (ctc != null)
					ctc.reportError(errorObject);
				else {
					// Without an explicit context, the current thread's transaction and BT context
					// are looked up through the monitoring service.
					ICurrentTransactionContext currentThreadCTC = tms.get()
							.getTransactionMonitorInstance()
							.getCurrentTransaction();
					IBTContext btContext = tms.get()
							.getTransactionMonitorInstance().getBTContext();
					reportCTCAndSEPError(currentThreadCTC, btContext, errorObject);
				}
		}

        

        // These checks run after the transaction report, so a limited error still reaches its
        // transaction; when several limits apply at once, this order decides which handler sees
        // the error.
        if (isAgentErrorRegistrationLimitReached()) {
            dropErrorObjectDueToADDLimitReached(errorObject);
            return false;
        }

        if (isControllerErrorRegistrationLimitReached()) {
            // Not queued, but its id may still be set to -3; see
            // processControllerLimitedErrorObject.
            processControllerLimitedErrorObject(errorObject);
            return false;
        }

        if (isControllerCommunicationInactive()) {
            processControllerCommunicationInactive(errorObject);
            return false;
        }

        // The queue can fill between the first check and this call, so a failed queue call is
        // handled as a capacity drop too.
        boolean success = errorProcessor.queue(errorObject);
        if (!success) {
            dropErrorObjectDueToQueueLimit(errorObject);
        } else if (errorObject.getId() == -1L) {
            errorObject.setId(errorProcessor.getErrorId(errorObject));
        }

        return success;
    }

    
    private void reportCTCAndSEPError(ICurrentTransactionContext ctc, IBTContext btContext,
			IErrorObject errorObject) {
		// Without a current transaction nothing is reported, not even to the service endpoint.
		if (ctc == null)
			return;

		// btContext is read only when ctc is non-null; the endpoint it peeks, if any, gets the
		// error before the transaction does.
		ServiceEndPointADD serviceEndPointADD = btContext
				.peekServiceEndPoint();
		if (serviceEndPointADD != null)
			serviceEndPointADD.reportServiceEndpointError(errorObject);

		ctc.reportError(errorObject);
	}

	public boolean isAgentErrorRegistrationLimitReached() {
	    return errorProcessor.isAgentErrorRegistrationLimitReached();
	}
	
	public boolean isControllerErrorRegistrationLimitReached() {
	    return errorProcessor.isControllerErrorRegistrationLimitReached();
	}
	
	public boolean isControllerCommunicationInactive() {
	    // Inverts the channel's active flag, so true means errors are not queued.
	    return !configChannel.isControllerCommunicationActive();
	}

	private void dropErrorObjectDueToQueueLimit(IErrorObject errorObject) {
		// Logs only the first queue drop after each reset by ResetCounterTask; later drops in the
		// same window are silent.
		if (queueLimitNotLogged) {
			queueLimitNotLogged = false;
			logger.info(
					"ErrorRegistry queue has reached its capacity, current queue size "
							+ CollectionHelper
									.queueSize(errorProcessor
											.getErrorsToProcessQueue())
							+ ", dropping error object " + errorObject);
		}
    }

    private void processControllerCommunicationInactive(IErrorObject errorObject) {
        if (communicationInactiveNotLogged) {
            communicationInactiveNotLogged = false;
            logger.info(
                    "Communication with controller is inactive, "
                        + "current queue size "
                        + CollectionHelper
                                .queueSize(errorProcessor
                                        .getErrorsToProcessQueue())
                        + ", dropping error object " + errorObject);
        }
    }

    private void processControllerLimitedErrorObject(IErrorObject errorObject) {
        // When the processor returns a negative id for this object, the id is set to -3, a value
        // set only on this controller-limit path; otherwise the id is left as it was.
        if (errorProcessor.getErrorId(errorObject) < 0) {
            errorObject.setId(-3L);
        }
    }

    private void dropErrorObjectDueToADDLimitReached(IErrorObject errorObject) {
		// Logged once per reset window; the error was already reported to its transaction, since
		// that step runs first.
		if (aDDLimitNotLogged) {
			aDDLimitNotLogged = false;
			logger.info(
					"ErrorRegistry ADD registration limit has been reached, dropping error object "
							+ errorObject);
		}
	}

	public Map<String, Long> getErrorsDiscovered() {
        return errorProcessor.listErrors();
    }

    public void queueErrorObjectForStackTraceRegistration(IErrorObject errorObject) {
    	
    	errorProcessor.queueErrorObjectForStackTraceRegistration(errorObject);  	
    }
    
    long getADDIdForErrorCode(int errorCode) {
        return errorProcessor.getADDIdForErrorCode(errorCode);
    }
    
    HttpErrorCodeKey getHttpErrorCodeKey(int errorCode) {
        return errorProcessor.getHttpErrorCodeKey(errorCode);
    }
    
    /**
     * Scheduled every 60 seconds; a static class holding explicit references to the registry and
     * processor it is given.
     */
    static class ResetCounterTask implements IAgentRunnable {
		private final ErrorProcessor errorProcessor;
		private final ErrorRegistry errorRegistry;
		
		ResetCounterTask(ErrorRegistry errorRegistry, ErrorProcessor errorProcessor){
			this.errorRegistry = errorRegistry;
			this.errorProcessor = errorProcessor;
		}
		
		@Override
		public void run() {			
			// Counters are reset first, then the flags are re-armed so that the next drop of each
			// kind is logged again.
			errorProcessor.resetCounters();
			errorRegistry.queueLimitNotLogged = true;
			errorRegistry.aDDLimitNotLogged = true;
			errorRegistry.communicationInactiveNotLogged = true;
		}
	}
    

}
