package com.fenvetra.ee.agent.commonservices.metricgeneration;

import com.fenvetra.ee.agent.commonservices.IPropertyChangeListener;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.AMetricAggregatorFactory;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.IMetricAggregatorFactory;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.IMetricSubscriber;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.MetricRegistrationException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.MetricsForTimeslice;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.AgentRawMetricData;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.IMetricReporterFactory;
import com.fenvetra.ee.agent.commonservices.timeskewhandling.spi.ControllerTimeSkewSnapshot;
import com.fenvetra.ee.agent.commonservices.timeskewhandling.spi.IControllerTimeSkewHandler;
import com.fenvetra.ee.agent.configuration.impl.AgentSchedulerManager;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.controller.api.constants.AgentType;
import com.fenvetra.ee.util.clock.ClockUtils;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicIntegerImpl;
import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentAtomicInteger;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;
import com.fenvetra.ee.util.spi.IAgentScheduledFuture;
import com.fenvetra.ee.util.string.StringOperations;
import com.fenvetra.ee.util.system.SystemUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Observer;

/**
 * The service that orchestrates the collection and reporting of metrics
 * 
 */
public class MetricGenerationService implements IPropertyChangeListener,
		IMetricGenerationService {
	
	/**
	 * System property holding the reporting interval in whole seconds; it is multiplied by 1000
	 * when read, so a value of 30 gives 30000 ms.
	 */
	private static final String METRIC_INTERVAL_PROP_NAME = "appdynamics.metric.reporting.interval";

	// marker objects for notifying our subscribers
	public static final Object METRIC_AGGREGATOR_RUN_END = new Object();
	public static final Object METRIC_AGGREGATOR_RUN_BEGIN = new Object();

	public static final String METRIC_DATA_REQUEST = "metric-data-request";
	public static final String METRIC_DATA_AGGREGATION = "metric-data-aggregation";

	private static final long MILLISECONDS_PER_MINUTE = 60 * 1000;

	private final AMetricAggregatorFactory metricAggregatorFactory;

	private MetricAggregator metricAggregator;
	private final int aggregationFrequencyInMillis;

	static public int defaultReporterIntervalMs = 10 * 1000;

	public int reporterIntervalMs;

	private ILogger logger;
	private final MetricReporter metricReporter;
	private final IControllerTimeSkewHandler skewHandler;

	private final IAgentAtomicInteger maxPublishQueueLength;

	/**
	 * Retain a handle to the scheduled future so we can cancel it
	 */
	private final IAgentScheduledFuture metricsReporterScheduledFuture;
	private IAgentScheduledFuture metricAggregatorScheduledFuture;

	private boolean testMode;
	private long testModeMetricIDSequence;


	// State variables that will be set from the outside. Both default to true
	private volatile boolean metricDataRequest = true;

	private volatile boolean metricDataAggregation = true;

	private volatile boolean blockMetricDataAggregation = false;

	/**
	 * Receives the published metrics and registers metrics that have no ID yet.
	 */
	private IMetricSubscriber subscriber;

	private final IAgentSchedulerManager schedulerManager;

	private final AgentType agentType;
	
	public int getMaxPublishQueueLength() {
		return this.maxPublishQueueLength.get();
	}

	public IMetricSubscriber getSubscriber() {
		return this.subscriber;
	}

	public IControllerTimeSkewHandler getSkewHandler() {
		return this.skewHandler;
	}

	public ILogger getLogger() {
		return this.logger;
	}

	/**
	 * @param maxPublishQueueLength
	 *            the maximum length of the queue for metrics waiting to be
	 *            published to the consumer of this service. Once the queue
	 *            length has been reached, the eldest queued metrics are
	 *            dropped to make room for new ones.
	 * @param aggregatorFactory
	 *            the factory used to create metric aggregators
	 */
	public MetricGenerationService(IAgentAtomicInteger maxPublishQueueLength,
			int aggregationFrequencyInMillis, ILogger logger,
			IControllerTimeSkewHandler skewHandler, AgentType agentType,
			AMetricAggregatorFactory aggregatorFactory,
			boolean isServiceDisabled,
			IAgentSchedulerManager schedulerManager) {
		this.logger = logger;
		this.skewHandler = skewHandler;
		this.metricAggregatorFactory = aggregatorFactory;
		this.aggregationFrequencyInMillis = aggregationFrequencyInMillis;
		this.schedulerManager = schedulerManager;
		this.agentType = agentType;

		this.maxPublishQueueLength = maxPublishQueueLength;

		logger.info("Initialized with maxPublishQueueLength ["
				+ maxPublishQueueLength
				+ "], aggregationFrequencyInMillis ["
				+ aggregationFrequencyInMillis + "]");

		this.metricReporter = new MetricReporter(this, agentType);

		this.reporterIntervalMs = getReportingIntervalMs();

		IAgentScheduledExecutorService metricsReporterScheduler = schedulerManager
				.getAgentMetricReporter();
		this.metricsReporterScheduledFuture = metricsReporterScheduler
				.scheduleAtFixedRate(metricReporter, reporterIntervalMs,
						reporterIntervalMs, AgentTimeUnit.MILLISECONDS);

		IAgentScheduledExecutorService metricAggregatorScheduler = schedulerManager
				.getAgentMetricAggregator();

		this.metricAggregator = new MetricAggregator(this);

		/*
		 * schedule the first run of the aggregator to happen at the next
		 * minute, and subsequent runs to happen after the specified
		 * aggregationFrequencyinMillis interval.
		 */
		long aggregatorDelay = Math.min(this.timeToNextMinuteBoundary(false,
				null), this.aggregationFrequencyInMillis);

		this.metricAggregatorScheduledFuture = metricAggregatorScheduler
				.scheduleAtFixedRate(metricAggregator,
						aggregatorDelay,
						aggregationFrequencyInMillis,
						AgentTimeUnit.MILLISECONDS);

		// Runs after both tasks are scheduled. A disabled service therefore still has live
		// scheduled tasks, and only the block flag and the cleared queues stop work.
		this.switchMetricServiceDisabled(isServiceDisabled);
	}

	public MetricGenerationService(int maxInactiveTimeSlicesAllowed,
			int maxPublishQueueLength, int aggregationFrequencyInMillis,
			ILogger logger, IControllerTimeSkewHandler skewHandler,
			AgentType agentType, AMetricAggregatorFactory aggregatorFactory,
			boolean isServiceDisabled) {
		// maxInactiveTimeSlicesAllowed is not passed on or used.
		this(new AgentAtomicIntegerImpl(maxPublishQueueLength),
				aggregationFrequencyInMillis, logger, skewHandler, agentType,
				aggregatorFactory, isServiceDisabled, AgentSchedulerManager
						.getInstance());
	}

	/**
	 * Returns defaultReporterIntervalMs when the property is absent or not an integer. Negative or
	 * zero values are accepted as parsed.
	 */
	private int getReportingIntervalMs() {

		int returnValue = defaultReporterIntervalMs;
		String overrideReportingValue = SystemUtils
				.getProperty(METRIC_INTERVAL_PROP_NAME);

		if (overrideReportingValue != null) {

			try {
				returnValue = Integer.parseInt(overrideReportingValue) * 1000;
			} catch (NumberFormatException e) {
				// The logger may be null here, because this method runs from the constructor with
				// whatever logger was passed in.
				if (logger != null)
					logger.error(String.format("Invalid %s property value: %s",
							METRIC_INTERVAL_PROP_NAME, overrideReportingValue));
			}
		}

		return returnValue;
	}

	@Override
	public IMetricReporterFactory getMetricReporterFactory() {
		return this.metricAggregatorFactory;
	}

	public void addObserverForMetricAggregator(Observer listener) {
		this.metricAggregator.addObserver(listener);
	}

	public void removeObserverForMetricAggregator(Observer listener) {
		this.metricAggregator.deleteObserver(listener);
	}

	public void setMetricSubscriber(IMetricSubscriber subscriber) {
		this.subscriber = subscriber;
	}

	/**
	 * To be notified of this information by a property service. Expects values
	 * as Strings (true or false will map to the equivalent boolean)
	 */
	public void propertyChanged(String propertyName, String newPropertyValue) {
		// Unknown property names are ignored. An unparsable value falls back to true, which
		// re-enables the feature.
		if (propertyName.equals(METRIC_DATA_REQUEST)) {
			metricDataRequest = StringOperations.safeParseBoolean(
					newPropertyValue, true);

		} else if (propertyName.equals(METRIC_DATA_AGGREGATION)) {
			metricDataAggregation = StringOperations.safeParseBoolean(
					newPropertyValue, true);
		}
	}

	/**
	 * Hot disable of metrics service. Will stop future runs of the aggregator
	 * and subscriber and drain the queues that hold existing data.
	 */
	public void hotDisable() {
		if (this.subscriber != null) {
			this.subscriber.hotDisable();
		}
		// The block flag is set before the queues are cleared, so a collection running at the same
		// time sees the block as early as possible.
		this.blockMetricDataAggregation = true;
		// Metrics already queued are discarded, not sent. hotEnable does not restore them.
		this.metricReporter.clearQueue();
		this.metricAggregatorFactory.clearAllAggregators();
	}

	public void hotEnable() {
		if (this.subscriber != null) {
			this.subscriber.hotEnable();
		}
		this.blockMetricDataAggregation = false;
	}

	public void switchMetricServiceDisabled(boolean isDisabled) {
		logger
				.info("Metric Service is : [" + (isDisabled ? "disabled" : "enabled") + "].");
		if (isDisabled) {
			this.hotDisable();
		} else {
			this.hotEnable();
		}
	}

	/**
	 * Returns only the metrics with ID 0. An empty unregistered array yields an empty list and
	 * leaves registeredMetrics untouched.
	 */
	public List<AgentRawMetricData> separateUnregisteredMetrics(
			MetricsForTimeslice metricsForTimeslice,
			List<AgentRawMetricData> registeredMetrics) {
		AgentRawMetricData[] unregisteredMetrics = metricsForTimeslice
				.getMetrics().getUnregisteredMetrics();

		List<AgentRawMetricData> verifiedUnregisteredMetrics = new ArrayList<AgentRawMetricData>();

		if (unregisteredMetrics.length > 0) {
			// separate the metrics that are unregistered from the ones that are
			// not
			for (AgentRawMetricData unregisteredMetric : unregisteredMetrics) {
				// An ID of 0 marks a metric that still needs registration. Any metric in the
				// unregistered array that already has an ID is moved into the caller's
				// registeredMetrics list as a side effect.
				if (unregisteredMetric.getMetricIdentifier().getId() == 0L) {
					if (logger.isDebugEnabled()) {
						logger.debug("adding unregistered metric "
								+ unregisteredMetric.getMetricIdentifier()
										.getName());
					}
					verifiedUnregisteredMetrics.add(unregisteredMetric);
				} else {
					if (logger.isDebugEnabled()) {
						logger.debug("adding registered metric "
								+ unregisteredMetric.getMetricIdentifier()
										.getName());
					}
					registeredMetrics.add(unregisteredMetric);

				}
			}
		}
		return verifiedUnregisteredMetrics;
	}

	/**
	 * In test mode, metric IDs are fabricated and the metric subscriber is
	 * <b>not</b> invoked
	 */
	public boolean isTestMode() {
		return this.testMode;
	}

	/**
	 * @see #isTestMode()
	 */
	public void setTestMode(boolean testMode) {
		this.testMode = testMode;
	}

	public boolean isMetricDataRequest() {
		return metricDataRequest;
	}

	public IMetricAggregatorFactory getMetricAggregatorFactory() {
		return metricAggregatorFactory;
	}

	public MetricReporter getMetricReporter() {
		return this.metricReporter;
	}

	public boolean isBlockMetricDataAggregation() {
		return blockMetricDataAggregation;
	}

	public boolean isMetricDataAggregation() {
		return metricDataAggregation;
	}

	public Date getNextTimeslice() {
		return metricAggregator.nextTimeslice();
	}

	public List<AgentRawMetricData> registerMetrics(
			List<AgentRawMetricData> verifiedUnregisteredMetrics)
			throws MetricRegistrationException {

		// Test mode assigns IDs from a counter starting at 1 and never calls the subscriber, even
		// for an empty list. The counter is not synchronized.
		if (testMode) {
			// just add a fabricated metric ID to each metric
			for (AgentRawMetricData metric : verifiedUnregisteredMetrics) {
				metric.getMetricIdentifier().setId(
						++testModeMetricIDSequence);
			}

			return verifiedUnregisteredMetrics;

		} else if (verifiedUnregisteredMetrics != null
				&& verifiedUnregisteredMetrics.size() > 0) {

			return subscriber.registerMetrics(verifiedUnregisteredMetrics,
					metricAggregatorFactory);
		}

		// Reached for a null or empty list outside test mode, so the subscriber is never called
		// with nothing to register.
		return CollectionHelper.emptySerializableList();
	}

	/**
	 * Called when the object is finalized
	 */
	protected void finalize() throws Throwable {
		// The first Throwable is kept, but it is never rethrown. Cancellation is always attempted,
		// even if super.finalize fails.
		Throwable ignored = null;
		try {
			super.finalize();
		} catch (Throwable t) {
			ignored = t;
		} finally {
			try {
				// cancel these references here as they may prevent proper GC of
				// parent MetricGenerationService
				if (metricAggregatorScheduledFuture != null) {
					this.metricAggregatorScheduledFuture.cancel(true);
				}

				if (metricsReporterScheduledFuture != null) {
					this.metricsReporterScheduledFuture.cancel(true);
				}

			} catch (Throwable t) {
				if (ignored == null) {
					ignored = t;
				}
			}
		}
	}

	/**
	 * Calculate amount of time in msec left before the next minute boundary
	 * arrives. If applicable, adjust the time for skew with the controller.
	 * 
	 * @param useSkew
	 *            boolean set to true if we should adjust the calulation for
	 *            skew. If true, controllerTimeSkew will be used.
	 * @param controllerTimeSkew
	 *            if useSkew is true, controllerTimeSkew will be subtracted from
	 *            so the time alignes with the controller's.
	 * @return long time in millis left before the next minute boundary.
	 */
	private long timeToNextMinuteBoundary(boolean useSkew,
			ControllerTimeSkewSnapshot controllerTimeSkew) {
		long currentTime = ClockUtils.getCurrentTime();
		// controllerTimeSkew must be non-null when useSkew is true. The constructor passes false
		// with null, before any skew is known.
		currentTime = useSkew ? controllerTimeSkew.adjustForSkew(currentTime)
				: currentTime;

		long roundedUpTime = ClockUtils
				.roundUpTimestampToNextMinute(currentTime);
		return roundedUpTime - currentTime;
	}
	
	/**
	 * Reschedules the metric aggregator task. If the time to the next minute is not more than 30 seconds, an extra
	 * minute is added to make sure the aggregation happens on a minute boundary.
	 * @param controllerTimeSkew if applicable, the time skew with the controller. Required to adjust the offset.
	 */
	public void rescheduleAggregatorTask(final ControllerTimeSkewSnapshot controllerTimeSkew) {
		// Cancels without interrupting, so an aggregation already running finishes before the new
		// schedule takes over.
		this.metricAggregatorScheduledFuture.cancel(false);

		long timeToNextMinute = this.timeToNextMinuteBoundary(true, controllerTimeSkew);
		
		// Any gap of 30 s or less gets one more minute. With 12000 ms left, the first run waits
		// 72000 ms, so the new schedule starts no earlier than 30 s after the old one is
		// cancelled.
		long adjustedTimeToNextMinute = timeToNextMinute > 30000 ? timeToNextMinute : timeToNextMinute + 60000;

		// The rescheduled aggregator runs on the reporter's executor, not the aggregator executor
		// used in the constructor. After this call, reporting and aggregation share one scheduler.
		this.metricAggregatorScheduledFuture = schedulerManager.getAgentMetricReporter()
				.scheduleAtFixedRate(metricAggregator,
						adjustedTimeToNextMinute,
						aggregationFrequencyInMillis,
						AgentTimeUnit.MILLISECONDS);

		logger.info("MetricAggregation re-scheduled at " + adjustedTimeToNextMinute + " every " + aggregationFrequencyInMillis);
	}

	protected IAgentScheduledFuture getMetricsReporterScheduledFuture() {
		return this.metricsReporterScheduledFuture;
	}

	protected IAgentScheduledFuture getMetricAggregatorScheduledFuture() {
		return this.metricAggregatorScheduledFuture;
	}

	@Override
	public void shutdown() {
		if(logger.isInfoEnabled()){
			logger.info("shutdown metric generation service.");
		}
		// Clears queued data before cancelling, and interrupts any task run that is in progress.
		this.hotDisable();
		if(this.metricAggregatorScheduledFuture != null){
			this.metricAggregatorScheduledFuture.cancel(true);
		}
		if(this.metricsReporterScheduledFuture != null){
			this.metricsReporterScheduledFuture.cancel(true);
		}
	}

}
