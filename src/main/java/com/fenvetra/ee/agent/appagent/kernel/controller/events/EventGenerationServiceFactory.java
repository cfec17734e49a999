/*
 * Lazily builds one shared EventGenerationService configured with a per-timeslice event cap and a
 * publish interval. The interval defaults to 60000 ms. A system property read in the constructor
 * can replace it with a value given in seconds. The constructor also registers the object with the
 * config manager, so the node-property setter can change the cap at runtime. The cap is copied
 * into the service only when getEventGenerationService first builds it, and this class passes no
 * later change on to a service that already exists.
 */
package com.fenvetra.ee.agent.appagent.kernel.controller.events;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.commonservices.eventgeneration.EventGenerationService;
import com.fenvetra.ee.agent.commonservices.timeskewhandling.spi.IControllerTimeSkewHandler;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.spi.IAgentScheduledThreadPoolExecutor;
import com.fenvetra.ee.util.system.SystemUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * AgentClass used to construct the EventGenerationService instance.
 * Allow configurations of events per time slice throughout lifetime of agent to
 * be set remotely, should that ever be needed.
 *
 */
@Singleton
@NodePropertyListener(id = "EventGenerationServiceFactory")
public class EventGenerationServiceFactory {
    public static final String KEY_MAX_EVENT_SIZE = "max-event-size-per-timeslice";
    /**
     * The same logger is handed to the EventGenerationService, so the service logs under this
     * name.
     */
    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.event.EventGenerationService");
    private static final int DEFAULT_MAX_EVENT_SIZE = 100;

    private final IAgentScheduledThreadPoolExecutor agentGlobalScheduler;
    private final IControllerTimeSkewHandler skewHandler;
    /**
     * In milliseconds: 60000 ms is one minute.
     */
    private int publishFrequency = 60000; //published every minute
	/**
	 * Starts at 100, matching the defaultValue declared on the setter annotation.
	 */
	private int maxEventSize = DEFAULT_MAX_EVENT_SIZE;
    /**
     * Volatile so the double-checked locking in getEventGenerationService publishes a fully
     * constructed service to other threads.
     */
    private volatile EventGenerationService instance;

    @Inject
    public EventGenerationServiceFactory(final IAgentSchedulerManager schedulerManager, final IConfigurationChannel channel, final IConfigManager configManager) {
        this.agentGlobalScheduler = schedulerManager.getAgentGlobalScheduler();
        this.skewHandler = channel.getSkewHandler();
        String publishFrequencyOverride = SystemUtils.getProperty("appdynamics.event.publish.interval");
        if (publishFrequencyOverride != null) {
            try {
                // The property is in seconds; "30" becomes 30000 ms.
                publishFrequency = Integer.parseInt(publishFrequencyOverride) * 1000;
            } catch (NumberFormatException e) {
                // On a non-numeric value the 60000 ms default stays in place and construction
                // continues.
                logger.error(String.format("Invalid %s value: %s",
                        "appdynamics.event.publish.interval", publishFrequencyOverride));
            }
        }
        // Registration comes last, after every field is assigned, so the config manager sees a
        // fully set up listener.
        configManager.registerConfigPropertyChangeListener(this);
    }

    @NodeProperty(key = KEY_MAX_EVENT_SIZE, description="Maximum Event Size per timeslice", defaultValue="100")
    public void setMaxEventSize(final int newValue) {
        // Logs old and new values, e.g. "changed from [100] to [250]".
        logger.info(String.format("Max event size per timeslice changed from [%s] to [%s]", this.maxEventSize, newValue));
        this.maxEventSize = newValue;
    }

    public int getMaxEventSize() {
        return this.maxEventSize;
    }

    public EventGenerationService getEventGenerationService() {
        // The first check skips the lock once the service exists; the second check, inside the
        // lock, stops two racing threads from each building a service.
        if (this.instance == null) {
            synchronized (this) {
                if (this.instance == null) {
                    this.instance = new EventGenerationService(logger, maxEventSize, publishFrequency, agentGlobalScheduler, skewHandler);
                }
            }
        }
        return this.instance;
    }
}
