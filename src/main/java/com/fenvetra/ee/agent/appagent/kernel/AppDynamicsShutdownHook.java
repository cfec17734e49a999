/*
 * Runs at JVM shutdown and does up to two jobs, chosen by flags fixed at construction. It first
 * flushes metrics, snapshots and events and waits for metrics to be reported, then has the
 * configuration channel mark the node historical. The constructor prints which jobs will happen.
 * Each job catches and prints its own failures, so one failing job does not stop the next job or
 * the final message.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.config.xml.ConfigurationChannel;
import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IMetricHandler;
import com.fenvetra.ee.agent.appagent.kernel.spi.ILifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.Service;
import com.fenvetra.ee.agent.commonservices.IShutdownHook;
import com.fenvetra.ee.agent.util.io.Console;
import com.fenvetra.ee.agent.util.thread.ThreadUtil;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class AppDynamicsShutdownHook implements IAgentRunnable {

	/**
	 * Upper bound on how long run blocks waiting for the metric report; once it passes, a warning
	 * is printed and shutdown goes on.
	 */
	private static final long VM_CRON_WAIT_FOR_METRIC_SYNC_IN_SEC = 75L;
	private static final int VM_CRON_PAUSE_AFTER_METRIC_SYNC_IN_MILLIS = 2000;

	private final boolean isCronVmEnabled;
	private final boolean isNodeNameReuseEnabled;
	private final ConfigurationChannel configChannel;
	
	
	public AppDynamicsShutdownHook(final ConfigurationChannel configChannel, final boolean isCronVmFlagEnabled, final boolean isNodeNameReuseFlagEnabled) {
		this.configChannel = configChannel;
		this.isCronVmEnabled = isCronVmFlagEnabled;
		this.isNodeNameReuseEnabled = isNodeNameReuseFlagEnabled;

		this.initialize();
	}
	
	public void initialize() {
		if(isCronVmEnabled) {
			Console.out().println("Agent will flush metrics at normal shutdown of JVM");	
		}
		
		if(configChannel.shouldMarkNodeAsHistorical(isNodeNameReuseEnabled)) {
			Console.out().println("Agent will mark node historical at normal shutdown of JVM");	
		}
	}
		
	@Override
	public void run() {		
		
		// The metric flush and its wait finish, or time out, before the node is marked historical.
		triggerVMCronShutdownTask();
		triggerMarkNodeHistoricalShutdownTask();

		Console.out().println("Shutting down AppDynamics Agent");
	}
	
	private void triggerMarkNodeHistoricalShutdownTask() {
		
		if(configChannel.shouldMarkNodeAsHistorical(isNodeNameReuseEnabled)) {
			try {
				configChannel.markNodeHistorical();
			} catch (Throwable t) {
		    	Console.out().println("ReuseNodeName: Error marking node historical");
				ThreadUtil.printStackTrace(t);
	        }
		}
	}	
	
	private void triggerVMCronShutdownTask() {
		if(isCronVmEnabled) {
			
        	try {
        		ILifeCycleManager lifeCycleManager = configChannel.getConfigurationContext().getLifeCycleManager();
				// The observer is registered before snapshots and events are flushed, so it is
				// already listening while those flushes run.
				CountDownLatch latch = flushMetrics(lifeCycleManager);
				
				flushEventsAndSnaps(lifeCycleManager);
				
				Console.out().println("Waiting for AppDynamics Agent Metrics to be flushed..");
				// Only the observer created in flushMetrics holds this local latch, so await
				// returns true only after that observer counts it down; otherwise it gives up
				// after 75 seconds.
				if (latch.await(VM_CRON_WAIT_FOR_METRIC_SYNC_IN_SEC, TimeUnit.SECONDS)){
					try {
						// Short pause after the metrics have been flushed
						Thread.sleep(VM_CRON_PAUSE_AFTER_METRIC_SYNC_IN_MILLIS);
					} catch (InterruptedException e) {
						ThreadUtil.printStackTrace(e);
					}
				}else{
					Console.out().println("AppDynamics agent was not able to report metrics before shutdown!");
				}
        	}catch(Throwable e){
        		ThreadUtil.printStackTrace(e);
        	}
		
		}
	}
	
	private CountDownLatch flushMetrics(ILifeCycleManager lifeCycleManager) {
		// A count of one means a single countdown by the observer releases the waiting shutdown
		// thread.
		CountDownLatch latch = new CountDownLatch(1);
		// Casts to the concrete LifeCycleManager. Any other ILifeCycleManager throws
		// ClassCastException, which triggerVMCronShutdownTask catches and prints, skipping the
		// wait.
		IMetricHandler metricHandler = ((LifeCycleManager) lifeCycleManager).getMetricHandler();
		Date nextTimeslice = metricHandler.getMetricService().getNextTimeslice();
		FlushMetricsObserver metricsObserver = new FlushMetricsObserver(latch,nextTimeslice,2);
		
		metricHandler.getMetricService().getMetricReporter().addObserver(metricsObserver);
		return latch;
	}
	
	private void flushEventsAndSnaps(ILifeCycleManager lifeCycleManager){
		Map<String, Service> services = lifeCycleManager.getRunningServices();
		IShutdownHook shutdownHook;
		
		try {
			// If the service is missing, get returns null and flush throws NullPointerException.
			// That is caught here, like a failed cast, so the event flush below still runs.
			shutdownHook = (IShutdownHook)services.get("SnapshotService");
			shutdownHook.flush();
		} catch (Exception e) {
			Console.out().println("Unable to send snaps before shutting down.");
			ThreadUtil.printStackTrace(e);
		}

		try {
			lifeCycleManager.getEventHandler().getEventService().flush();
		} catch (Throwable t) {
			Console.out().println("Unable to send events before shutting down.");
			ThreadUtil.printStackTrace(t);
		}
	}
	
	
	
}
