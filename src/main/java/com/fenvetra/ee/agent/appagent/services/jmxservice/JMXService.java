package com.fenvetra.ee.agent.appagent.services.jmxservice;

import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IMetricHandler;
import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentService;
import com.fenvetra.ee.agent.appagent.kernel.spi.IServiceContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfig;
import com.fenvetra.ee.agent.appagent.services.jmxservice.jvm.MemoryMetricGenerator;
import com.fenvetra.ee.agent.appagent.services.jmxservice.spi.IJMXServiceConstants;
import com.fenvetra.ee.agent.appagent.services.management.memory.MemoryUsageProvider;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentScheduledFuture;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Reports the JVM's memory and garbage collection metrics read over JMX, at the interval the JMX
 * configuration sets, while JMX data collection is on.
 */
@Singleton
public class JMXService implements IAgentService, IJMXServiceConstants, Observer {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.JMX.JMXService");

    /** Told by the configuration when the reporting schedule has to change. */
    public static final Object JMX_MBEAN_MANAGER_RESCHEDULE = new Object();

    private final IMetricHandler metricHandler;
    private final JMXServiceConfig jmxServiceConfig;
    private final IAgentSchedulerManager schedulerManager;
    private volatile MemoryMetricGenerator memoryMetricGenerator;
    private volatile IAgentScheduledFuture future;
    private volatile boolean started;
    /**
     * Replaced whole by configure; one that comes before start is still used when the generator is
     * built.
     */
    private Map<String, String> serviceProperties = new HashMap<String, String>();

    @Inject
    public JMXService(IMetricHandler metricHandler, JMXServiceConfig jmxServiceConfig, IAgentSchedulerManager schedulerManager) {
        this.metricHandler = metricHandler;
        this.jmxServiceConfig = jmxServiceConfig;
        this.schedulerManager = schedulerManager;
    }

    @Override
    public String getName() {
        return JMX_SERVICE_NAME;
    }

    @Override
    public void setServiceContext(IServiceContext serviceContext) {
    }

    @Override
    public void configure(IServiceConfig serviceConfig) {
        Map<String, String> props = serviceConfig.getConfigProperties();
        // Copied so that later changes to the configuration's map do not reach the generator.
        serviceProperties = props == null ? new HashMap<String, String>() : new HashMap<String, String>(props);
        // The generator exists only after start; until then the properties wait here.
        if (memoryMetricGenerator != null) {
            memoryMetricGenerator.refreshConfig(serviceProperties);
        }
    }

    @Override
    public synchronized void start() {
        // Built only once, so a start after stop reuses the same generator.
        if (memoryMetricGenerator == null) {
            memoryMetricGenerator = new MemoryMetricGenerator(metricHandler, serviceProperties, new JMXMetricReporter(),
                    jmxServiceConfig, new MemoryUsageProvider());
        }
        jmxServiceConfig.addObserver(this);
        started = true;
        schedule();
    }

    private synchronized void schedule() {
        // Cancelling first keeps at most one task running when the interval changes or collection
        // is switched off.
        cancel();
        if (!started || !jmxServiceConfig.isJmxDataEnabled()) {
            return;
        }
        // Clamped so that a zero or negative configured interval still gives a reading every
        // second.
        int interval = Math.max(1, jmxServiceConfig.getJmxJVMMetricsUpdateIntervalInSeconds());
        future = schedulerManager.getAgentGlobalScheduler().scheduleAtFixedRate(new IAgentRunnable() {
            @Override
            public void run() {
                // Caught and logged so that a failed reading never escapes into the scheduler.
                try {
                    memoryMetricGenerator.updateValues();
                } catch (RuntimeException e) {
                    logger.error("Could not read the JVM metrics", e);
                }
            }
        }, interval, interval, AgentTimeUnit.SECONDS);
        logger.info("Reporting JVM metrics every " + interval + " seconds");
    }

    private synchronized void cancel() {
        if (future != null) {
            future.cancel(false);
            future = null;
        }
    }

    /**
     * @return true while the JVM metrics are being read
     */
    public boolean isReporting() {
        // Read without the lock, so the result may be briefly stale while a reschedule is running.
        return future != null;
    }

    @Override
    public void update(Observable o, Object arg) {
        // Compared by identity, so only this marker object reschedules and any other notification
        // is ignored.
        if (arg == JMX_MBEAN_MANAGER_RESCHEDULE) {
            schedule();
        }
    }

    @Override
    public void allServicesStarted() {
    }

    @Override
    public synchronized void stop() {
        // Cleared before cancelling so that a reschedule notification arriving after stop does not
        // schedule again.
        started = false;
        cancel();
        jmxServiceConfig.deleteObserver(this);
    }

    @Override
    public void hotDisable() {
        // Leaves started set, so hotEnable or a reschedule notification resumes reporting.
        cancel();
    }

    @Override
    public void hotEnable() {
        schedule();
    }
}
