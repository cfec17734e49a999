/*
 * Counts logger messages under fixed diagnostic-data names and registers the names it has seen
 * with the controller. On a five-second schedule it reports the counts collected since the last
 * run under their controller ids. Callers use the static increment methods, which mark a name as
 * seen in registerLoggerMap and add to its counter in addToCounterMap. run() reads both maps,
 * stores the controller ids it gets back in registeredLoggerMessagesFromController, and that map
 * decides which counters reportMetrics sends and resets. Error objects handed to queue() are
 * drained on the same run, and only those with a positive id produce a business-transaction error
 * metric.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.IBTDataLifecycleListener;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ADDs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.add.ADDRegistrationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.ApplicationMetricReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.util.bounded.collections.BoundedConcurrentLinkedQueue;
import com.fenvetra.ee.agent.util.javalang.ADLong;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.constants.ApplicationDiagnosticDataType;
import com.fenvetra.ee.controller.api.dto.ApplicationDiagnosticData;
import com.fenvetra.ee.util.clock.ClockUtils;
import com.fenvetra.ee.util.collections.ADDRegistrationResponse;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicIntegerImpl;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;
import com.fenvetra.ee.util.javaspecific.collections.ADIterator;
import com.fenvetra.ee.util.javaspecific.mutable.ADBoolean;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentAtomicInteger;
import com.fenvetra.ee.util.spi.IAgentScheduledFuture;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class LoggerMessageProcessor implements IAgentRunnable, IBTDataLifecycleListener {

	/**
	 * Logs under a fixed category name rather than the class, so log configuration keyed on that
	 * name applies here.
	 */
	private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.error.LoggerMessageProcessor");
	
	public static final String LOG4J_LOGGER_ERROR_MESSAGE_ADD = "Log4J Error Messages";
	public static final String LOG4J_LOGGER_FATAL_MESSAGE_ADD = "Log4J Fatal Messages";
	public static final String JDK_LOGGER_SEVERE_MESSAGE_ADD = "JDK Severe Messages";
    public static final String JDK_LOGGER_WARNING_MESSAGE_ADD = "JDK Warning Messages";
	public static final String DOTNET_LOGGER_ERROR_MESSAGE_ADD = ".NET Logger Error Messages";
	public static final String DOTNET_LOGGER_FATAL_MESSAGE_ADD = ".NET Logger Fatal Messages";
	public static final String CUSTOM_LOGGER_ERROR_MESSAGE_ADD = "Custom Error Messages";
    public static final String PHP_ERROR_MESSAGE_ADD = "PHP Errors";
    public static final String PHP_WARNING_MESSAGE_ADD = "PHP Warnings";
    public static final String PHP_NOTICE_MESSAGE_ADD = "PHP Notices";
    public static final String NATIVE_ERROR_MESSAGE_ADD = "C++ Errors";
    public static final String NATIVE_WARNING_MESSAGE_ADD = "C++ Warnings";
    public static final String NATIVE_NOTICE_MESSAGE_ADD = "C++ Notices";
    public static final String NATIVE_WEB_ERROR_MESSAGE_ADD = "Web Server Errors";
    public static final String NATIVE_WEB_WARNING_MESSAGE_ADD = "Web Server Warnings";
    public static final String NATIVE_WEB_NOTICE_MESSAGE_ADD = "Web Server Notices";
    public static final String ERROR_MESSAGE_ADD = "Errors";
    public static final String WARNING_MESSAGE_ADD = "Warnings";
    public static final String NOTICE_MESSAGE_ADD = "Notices";
    public static final String PYTHON_ERROR_MESSAGE_ADD = "Python Error Messages";
    public static final String PYTHON_WARNING_MESSAGE_ADD = "Python Warning Messages";
    public static final String PYTHON_INFO_MESSAGE_ADD = "Python Info Messages";
    public static final String PYTHON_HTTP_ERROR_ADD = "Python HTTP Error Codes";
	public static final String SLF4J_LOGGER_ERROR_MESSAGE_ADD = "SLF4J Error Messages";
	public static final String LOGBACK_LOGGER_ERROR_MESSAGE_ADD = "Logback Error Messages";

    /**
     * Holds 22 names, the only ones run() ever tries to register. Once this many names hold
     * controller ids, run() skips the registration step.
     */
    private static final String[] errorMessageADDs = new String[] {LOG4J_LOGGER_ERROR_MESSAGE_ADD,
                                                                   LOG4J_LOGGER_FATAL_MESSAGE_ADD,
                                                                   JDK_LOGGER_SEVERE_MESSAGE_ADD,
                                                                   JDK_LOGGER_WARNING_MESSAGE_ADD,
                                                                   DOTNET_LOGGER_ERROR_MESSAGE_ADD,
                                                                   DOTNET_LOGGER_FATAL_MESSAGE_ADD,
                                                                   CUSTOM_LOGGER_ERROR_MESSAGE_ADD,
                                                                   PHP_ERROR_MESSAGE_ADD,
                                                                   PHP_WARNING_MESSAGE_ADD,
                                                                   PHP_NOTICE_MESSAGE_ADD,
                                                                   SLF4J_LOGGER_ERROR_MESSAGE_ADD,
                                                                   PYTHON_ERROR_MESSAGE_ADD,
                                                                   PYTHON_WARNING_MESSAGE_ADD,
                                                                   PYTHON_INFO_MESSAGE_ADD,
                                                                   PYTHON_HTTP_ERROR_ADD,
                                                                   NATIVE_ERROR_MESSAGE_ADD,
                                                                   NATIVE_WARNING_MESSAGE_ADD,
                                                                   NATIVE_NOTICE_MESSAGE_ADD,
                                                                   NATIVE_WEB_ERROR_MESSAGE_ADD,
                                                                   NATIVE_WEB_WARNING_MESSAGE_ADD,
                                                                   NATIVE_WEB_NOTICE_MESSAGE_ADD, 
																   LOGBACK_LOGGER_ERROR_MESSAGE_ADD };

    // Marks which logger message ADDs have been seen and should be registered with the controller.
    private static final ADConcurrentHashMap<String, ADBoolean> registerLoggerMap = new ADConcurrentHashMap<String, ADBoolean>();

    /**
     * Returns the live shared map, not a copy, so entries added or reset through it affect what
     * reportMetrics sends.
     */
    public static ADConcurrentHashMap<String, IAgentAtomicInteger> getAddToCounterMap() {
        return addToCounterMap;
    }

    public static ADConcurrentHashMap<String, ADBoolean> getRegisterLoggerMap() {
        return registerLoggerMap;
    }

    static {
        // Every registrable name starts as unseen, so registerLoggerMap.get(name) in run() is
        // never null for these names.
        for (String errorMsg : errorMessageADDs) {
            registerLoggerMap.put(errorMsg, new ADBoolean(false));
        }
    }


    // Map to retrieve the controller ADD id for a registered ADD string.
    static ADConcurrentHashMap<String, ADLong> registeredLoggerMessagesFromController = new ADConcurrentHashMap<String, ADLong>();

    // Map to keep track of all errors that have happened between metric reports.
	static ADConcurrentHashMap<String, IAgentAtomicInteger> addToCounterMap = new ADConcurrentHashMap<String, IAgentAtomicInteger>();

	/**
	 * Tells run() whether the controller is reachable, carries registration requests, and is
	 * hot-disabled together with this processor.
	 */
	private final ADDRegistrationChannel addRegistrationChannel;
    private final ErrorProcessor errorProcessor;
	/**
	 * Handle to the fixed-delay task started in the constructor.
	 */
	private IAgentScheduledFuture future;

	/**
	 * Holds at most 500 pending error objects; with the silent-fail policy an offer past that
	 * bound fails without an exception.
	 */
	private final BoundedConcurrentLinkedQueue<IErrorObject> errorLogsToProcessQueue;


    @Inject
	public LoggerMessageProcessor(ADDRegistrationChannel addRegistrationChannel
                                  , ErrorProcessor errorProcessor
                                  , IAgentSchedulerManager schedulerManager) {
    	this.addRegistrationChannel = addRegistrationChannel;
        this.errorProcessor = errorProcessor;
        // Gives each registrable name a local string key in the error processor before any
        // controller id exists; run() later passes the controller ids to
        // updateErrorKeyFromControllerToLocalMap.
        for(int i =0; i < errorMessageADDs.length; i++) {
            String errorMessageADD = errorMessageADDs[i];
            this.errorProcessor.addKeyToErrorMapping(errorMessageADD, new StringErrorKey(errorMessageADD));
        }
		// Periodically wake up to process requests to ADDs
		future = schedulerManager.getAgentGlobalScheduler().scheduleWithFixedDelay(this
				, 5L
				, 5L
				, AgentTimeUnit.SECONDS);
		// Built after the task is scheduled, which lets the first run come five seconds after
		// construction.
		errorLogsToProcessQueue = new BoundedConcurrentLinkedQueue<IErrorObject>(500, BoundsPolicy.SILENT_FAIL_BOUND_EXCEEDED, "TransactionMonitoringService", "LoggerMessageProcessor-errorLogsToProcessQueue-limit");
		logger.info("LoggerMessageProcessor is scheduled to run: " + future);
	}

	@Override
	public void run() {
		// Stays 0 unless debug logging is on; the finally block subtracts it from the current
		// time.
		long startTime = 0;
		try {
            // Only process data while the agent is communicating with the controller.
            if(!addRegistrationChannel.isControllerCommunicationActive()) {
                return;
            }

    		if(logger.isDebugEnabled()) {
                startTime = ClockUtils.getCurrentTime();
            }

    		// Registration work stops once every name holds a controller id. Until then each run
    		// retries the seen names that still lack one.
    		if(registeredLoggerMessagesFromController.size() != errorMessageADDs.length) {
    			
    			// Collect the seen ADDs that are not registered with the controller yet
    			List<ApplicationDiagnosticData> loggerMessageADDs = new ArrayList<ApplicationDiagnosticData>();
				for(String errorMsg : errorMessageADDs) {
					// A name is sent only when it has been seen at least once and has no
					// controller id yet. For example, if "PHP Errors" was counted but never
					// registered, it goes into this batch.
					if(!registeredLoggerMessagesFromController.containsKey(errorMsg) && registerLoggerMap.get(errorMsg).get()) {
						loggerMessageADDs.add(ADDs.createAppDiagnosticData(errorMsg, errorMsg, errorMsg, ApplicationDiagnosticDataType.ERROR));
					}
				}
    			if(loggerMessageADDs.size() > 0) {
	    			ADDRegistrationResponse output = addRegistrationChannel.registerWithController(loggerMessageADDs, logger);
	    			
	    			// Process the output of the registration
	    			Map<String, Long> registeredAdds = output.getVerifiedRegisteredADDs();
	    			// Only names the controller verified get an id here. Names missing from the
	    			// response stay unregistered and are sent again on the next run.
	    			if(registeredAdds != null) {
	    				for(String key : registeredAdds.keySet()) {
		    				registeredLoggerMessagesFromController.put(key, new ADLong(registeredAdds.get(key)));
		    			}
	    				errorProcessor.updateErrorKeyFromControllerToLocalMap(registeredAdds);
	    			}
    			}
    		}
			// Reporting happens on every active run, even when nothing new was registered or
			// queued.
			reportMetrics();

            // Sizing the list from the current count keeps the drain to a single allocation;
            // entries queued after this point are picked up on a later run.
            int size = CollectionHelper.queueSize(errorLogsToProcessQueue);
            if (size == 0) {
                return;
            }
            List<IErrorObject> errorObjectsToProcess = new ArrayList<IErrorObject>(size);
            errorLogsToProcessQueue.drainTo(errorObjectsToProcess);
            reportMetricsForRegisteredErrors(errorObjectsToProcess);
                                              
		} catch (Throwable e) {

			// Catching Throwable keeps any failure inside the periodic task from reaching the
			// scheduler thread; the next run tries again.
			logger.error("Error in Processing logger messages", e);
		} finally {
			if(logger.isDebugEnabled()) {
				logger.debug("Total Time taken in processing error messages = "+(ClockUtils.getCurrentTime()-startTime));
			}
		}
	}

    /**
     * Every drained object is handled exactly once. Objects without a positive id are dropped
     * without a metric.
     */
    private void reportMetricsForRegisteredErrors(List<IErrorObject> errorObjectsToProcess) {
        for (IErrorObject errorObject : errorObjectsToProcess) {
            long errorId = errorObject.getId();
            // Only errors registered with the controller get a metric
            if (errorId > 0) {
                errorProcessor.reportBTErrorMetricForRegisteredError(errorObject);
            }
        }
    }

    /**
     * Counters are created lazily and never replaced, so counts keep building until reportMetrics
     * swaps them back to 0.
     */
    private static void incrementMessageCounter(String messageAddKey, int count) {
        IAgentAtomicInteger counter = addToCounterMap.get(messageAddKey);
        if(counter == null) {
            // Try putIfAbsent only once; if another thread won the race, use its counter.
            IAgentAtomicInteger newValue = new AgentAtomicIntegerImpl(0);
            counter = addToCounterMap.putIfAbsent(messageAddKey, newValue);
            if(counter == null) {
                counter = newValue;
            }
        }
        counter.getAndAdd(count);
    }

    /**
     * Empty names are ignored. Any other name is marked seen and counted, but only names in
     * errorMessageADDs can later be registered and reported.
     */
    public static void incrementLoggerMessageCounter(String loggerMessageADD, int count) {
        if(StringOperations.isEmpty(loggerMessageADD)) {
            return;
        }
        // Puts a fresh true flag instead of setting the old one, so a concurrent reader sees
        // either false or true.
        registerLoggerMap.put(loggerMessageADD, new ADBoolean(true));
        incrementMessageCounter(loggerMessageADD, count);
    }

    public static void incrementLoggerMessageCounter(String loggerMessageADD) {
        incrementLoggerMessageCounter(loggerMessageADD, 1);
    }

	public static void incrementDotNetLoggerErrorMessageCounter() {
        incrementLoggerMessageCounter(DOTNET_LOGGER_ERROR_MESSAGE_ADD);
	}
	
	public static void incrementDotNetLoggerFatalMessageCounter() {
        incrementLoggerMessageCounter(DOTNET_LOGGER_FATAL_MESSAGE_ADD);
	}

    /**
     * Sends each registered name's count with its controller id, then resets the counter to 0 in
     * the same getAndSet. Three increments of "Log4J Error Messages" between runs give
     * reportError(id, 3), and the next run starts from 0, so no increment is counted twice.
     */
    private void reportMetrics() {
        ApplicationMetricReporter reporter = TransactionMonitoringService.getTransactionMonitor().getApplicationMetricReporter();
        ADIterator<String> it = registeredLoggerMessagesFromController.keySetIterator();
        while(it.hasNext()) {
            String key = it.next();
            reporter.reportError(registeredLoggerMessagesFromController.get(key).get(), addToCounterMap.get(key).getAndSet(0));
        }

    }

    /**
     * Returns the result of offer, which is false when the 500-entry bound rejects the object.
     */
    public boolean queue(IErrorObject errorObject) {
        return errorLogsToProcessQueue.offer(errorObject);
    }

    @Override
    public void onTransactionMonitorHotDisable() {
        // Pending error objects are discarded, not reported, when monitoring is hot-disabled.
        errorLogsToProcessQueue.clear();
        addRegistrationChannel.hotDisable();
    }

    /**
     * Needs no work here because nothing in this class stops the scheduled task; new objects
     * arrive through queue() again.
     */
    @Override
    public void onTransactionMonitorHotEnable() {
    }
}
