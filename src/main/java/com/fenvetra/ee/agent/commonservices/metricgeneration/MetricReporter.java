package com.fenvetra.ee.agent.commonservices.metricgeneration;

import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.MetricRegistrationException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.MetricSendException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.MetricsForTimeslice;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.AgentRawMetricData;
import com.fenvetra.ee.agent.debug.AgentDebugEventSenderProxy;
import com.fenvetra.ee.controller.api.constants.AgentType;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.collections.bounded.SharedBoundedConcurrentLinkedQueue;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Queues the collected metrics and, when run, registers unregistered metrics
 * and publishes the queued metrics to the metric subscriber.
 * 
 */
public class MetricReporter extends Observable implements IAgentRunnable
{
	// A queue for storing unprocessed metrics
	private final ConcurrentLinkedQueue<MetricsForTimeslice> unprocessedMetrics =new SharedBoundedConcurrentLinkedQueue<MetricsForTimeslice>(500);
	private final AgentType agentType;
	private final IMetricGenerationService mgs;
	private IMetricPostProcessor metricPostProcessor = null;
	
	public MetricReporter(final IMetricGenerationService mgs, final AgentType agentType)
	{
		this.mgs = mgs;
		this.agentType = agentType;
	}
	
	public void setMetricPostProcessor(IMetricPostProcessor IMetricPostProcessor)
	{
		this.metricPostProcessor = IMetricPostProcessor;
	}
		
	
	/**
	 * Add a new batch / slice of metrics to the list of metrics waiting to be sent
	 * to the remote metric subscriber.
	 * 
	 */
	public void collectMetrics(MetricsForTimeslice metrics)
	{
		if (mgs.getLogger().isTraceEnabled()) {
			mgs.getLogger().trace("collecting metrics");
		}
		
		if (metricPostProcessor != null) {
			// The post-processor's result replaces the slice that is queued.
			metrics = metricPostProcessor.process(metrics);
		}
		
		// if the queue has overflowed
		while (CollectionHelper.queueSize(this.unprocessedMetrics) >= mgs.getMaxPublishQueueLength()) {
			// remove the eldest element in the queue to make room for
			// the new metric
			MetricsForTimeslice removed = this.unprocessedMetrics.remove();
			mgs.getLogger().warn("Metric Reporter Queue full. Dropping metrics.");
			switch (agentType) {
				case APP_AGENT: 
					// Only app agents report each dropped slice as a debug event. Other agent
					// types drop slices silently.
					AgentDebugEventSenderProxy.getInstance().sendMetricDebugEventDropped(removed);
					break;
				default:
					break;
			} 
		}
		
		// add the new metric to the queue
		this.unprocessedMetrics.add(metrics);
	}
	
	
	void clearQueue(){
		this.unprocessedMetrics.clear();
	}

	public void run() 
	{	
		List<AgentRawMetricData> registeredMetrics; 
		MetricsForTimeslice metricsForTimeslice;
		
		try {
			// getSubscriber() is dereferenced before the null check further down. A null
			// subscriber ends up in the Throwable handler, and the queue stays as it is.
			if (!mgs.getSubscriber().isInitialized()) {
				// do nothing if the subscriber hasn't been initialized yet. 
				return;
			}
			metricsForTimeslice = this.unprocessedMetrics.peek();
			while (metricsForTimeslice != null) {
				if (!mgs.isMetricDataRequest()) {
					// drop the metric without sending it
					if (mgs.getLogger().isDebugEnabled()) {
						mgs.getLogger().debug("Metrics request disabled, unprocessed metric queue is drained but will not be sent to controller");
					}
					// Only the head slice is dropped per run while requests are disabled, so
					// draining a backlog takes one run per slice.
					this.unprocessedMetrics.poll();
					return;
				}
			
				// if there is a metric consumer registered
				if (mgs.getSubscriber() != null) {
					try {
						registeredMetrics = new ArrayList<AgentRawMetricData>();
						// check for metrics that have been registered previously, in case we
						// need to register new metrics that the collectors have encountered
						// since the last time this loop was run
						List<AgentRawMetricData> verifiedUnregisteredMetrics = mgs.separateUnregisteredMetrics(metricsForTimeslice, registeredMetrics);
						
						// register previously unregistered metrics
						List<AgentRawMetricData> successfullyRegisteredMetric = mgs.registerMetrics(verifiedUnregisteredMetrics);
						// combine the metrics that were registered previously with the metrics 
						// that were just registered
						CollectionHelper.addAll(registeredMetrics, CollectionHelper
								.asList(metricsForTimeslice.getMetrics().getRegisteredMetrics()));
						CollectionHelper.addAll(registeredMetrics, successfullyRegisteredMetric);
						// reset the list of registered and unregistered metrics in the MetricsForTimeslice object
						metricsForTimeslice.getMetrics().setRegisteredMetrics((AgentRawMetricData[]) CollectionHelper.collectionToArray(registeredMetrics, new AgentRawMetricData[registeredMetrics.size()]));
						metricsForTimeslice.getMetrics().setUnregisteredMetrics(AgentRawMetricData.EMPTY_ARRAY);
					}
					catch(MetricRegistrationException e){
						// A registration failure still publishes the slice, with whatever changes
						// were made before the exception.
						mgs.getLogger().error("Error registering metrics", e);
					}
				
					mgs.getSubscriber().publish(metricsForTimeslice);
					setChanged();
					notifyObservers(metricsForTimeslice);
					
					// Polling happens only after publish returns. A MetricSendException therefore
					// leaves the slice at the head of the queue, to be retried on the next run.
					this.unprocessedMetrics.poll();
				}
				else {
					// subscriber null, ignore the metric by polling unprocessedMetricQueue so that next metric can be processed.
					this.unprocessedMetrics.poll();
				}
				metricsForTimeslice = this.unprocessedMetrics.peek();
			}
		} catch (MetricSendException mse) {
			// The remaining slices wait for the next scheduled run, and the failed slice is
			// retried first.
			mgs.getLogger().error("Error sending metrics - will requeue for later transmission", mse);
			return;
		}
		catch (Throwable e) {
			 mgs.getLogger().error("Error reporting metrics", e);
		}
	}
}
