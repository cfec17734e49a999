package com.fenvetra.ee.agent.appagent.services.java17;

import com.fenvetra.ee.agent.appagent.kernel.AgentServiceContext;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IMetricHandler;
import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentService;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IServiceContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.IServicePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfig;
import com.fenvetra.ee.agent.appagent.kernel.spi.exception.ConfigException;
import com.fenvetra.ee.agent.appagent.kernel.spi.exception.ServiceStartException;
import com.fenvetra.ee.agent.appagent.kernel.spi.exception.ServiceStopException;
import com.fenvetra.ee.agent.appagent.services.gcvisibility.GCUtility;
import com.fenvetra.ee.agent.appagent.services.gcvisibility.JvmType;
import com.fenvetra.ee.agent.appagent.services.java17.jmx.gc.GCVisibilityInitializer;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentScheduledFuture;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * JMX GC Service starts the GC visibility on JVMs (of v1.7 and above) using JMX based GC notification.
 * 
 * The Service is switched on or off through the {@link NodeProperty} <i>enable-jmx-gc-visibility</i>,
 * whose changes are received from the config manager.
 */
public class JmxGcService implements IAgentService,
        IServicePropertyListener
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.JmxGcService.");

    private static final String DEFAULT_IS_JMX_GCVISIBILITY_ACTIVE = "true";
    /**
     * Service Context for resources.
     */
    private IServiceContext serviceContext;

    /**
     * A handler to report metrics about Java 1.7 GC.
     */
    private volatile IMetricHandler metricHandler;

    /**
     * Used to register the gc visibility service property.
     */
    private volatile IConfigManager configManager;


    /**
     * Flags to maintain the GC Visibility Status.
     * Will be modified Enable/Disable through Node Property 
     * or hotEnable/hotDisable event.
     */
    private AtomicBoolean gcVisibilityActiveStatus = new AtomicBoolean(
            false);

    private IAgentScheduledFuture zingGCEventRegFuture;
    
    /**
     * Static flag to maintain user preference 
     * to Enable/Disable GC Visibility, set from the service configuration or Node Property.
     */
	private static volatile boolean serviceEnabledFlag = true;
    
    public String getName()
    {
        return "AgentJmxGcService";
    }

    @Override
    public void setServiceContext(
            final IServiceContext serviceContext)
    {
        this.serviceContext = serviceContext;
    }

    @Override
    public void configure(
            final IServiceConfig serviceConfig) throws ConfigException
    {
        if (serviceConfig.getConfigProperties() != null)
        {
        	boolean enabled = StringOperations.safeParseBoolean((String) serviceConfig.getConfigProperties().get("enable-jmx-gc-visibility"), Boolean.valueOf(DEFAULT_IS_JMX_GCVISIBILITY_ACTIVE));
        	setServiceEnabledFlag(enabled);
        	
        }
    }

    @Override
    public void start() throws ServiceStartException
    {
        metricHandler = ((AgentServiceContext) serviceContext).getMetricHandler();
        configManager = serviceContext.getKernel().getConfigManager();
        initialize();
    }

    @Override
    public void allServicesStarted()
    {
    	startOrStopJMXGCVisibilityBasedOnConfig();
    }

    public void stop() throws ServiceStopException
    {
        stopGCVisibilityJMX();
    }
    
    @Override
    public void hotDisable()
    {
    	stopGCVisibilityJMX();
        logger.info(" Service hot disabled. ");
    }

    @Override
    public void hotEnable()
    {
        startOrStopJMXGCVisibilityBasedOnConfig();
        logger.info(" Service hot enabled.  ");
    }

    @Override
    public void servicePropertyChanged(
            String serviceName,
            String propertyName,
            String newPropertyValue)
    {
        if (logger.isDebugEnabled())
            logger.debug("Service property " + propertyName + " changed, new value=" + newPropertyValue);

        if (propertyName.equals("enable-jmx-gc-visibility"))
        {
            setup(newPropertyValue);
        }
    }
    
    /**
     * Gets the current status of GC Visibility.
     * 
     * @return	<code>true</code> if GC Visibility is on otherwise <code>false</code> for OFF
     */
    public Boolean isGCVisibilityActive(){
    	return this.gcVisibilityActiveStatus.get();
    }

    /**
     * registers JmxGcService to config manager for {@link #servicePropertyChanged(String, String, String)}
     */
    private void initialize()
    {
        String[] propNames = { "enable-jmx-gc-visibility", 
        		};
        configManager.registerConfigPropertyChangeListener("AgentJmxGcService", propNames, this);
    }

    /**
     * Set up GC Visibility Service based on Node Property.
     * Service by default is enabled.
     * One can enable or disable GC visibility by setting <i>enable-jmx-gc-visibility</i> to <b>true</b> or <b>false</b>.
     * 
     * @param isEnable the new property value
     */
    @NodeProperty(description="Flag to switch ON/OFF JMX based GC Visibility for Java 1.7 and above", key="enable-jmx-gc-visibility",defaultValue= DEFAULT_IS_JMX_GCVISIBILITY_ACTIVE)
    // To run it on a single thread, we are keeping this setup method synchronized. 
    private synchronized void setup(String isEnable) {
    	// Trims before parsing; an unparseable value falls back to the default of true. A null
    	// value would throw on trim.
    	boolean enable = StringOperations.safeParseBoolean(isEnable.trim(), Boolean.valueOf(DEFAULT_IS_JMX_GCVISIBILITY_ACTIVE));
    	setServiceEnabledFlag(enable);
    	startOrStopJMXGCVisibilityBasedOnConfig();
    }

	private void startOrStopJMXGCVisibilityBasedOnConfig() {
		if (serviceEnabledFlag)
		{        	  
			  startGCVisibilityJMX();
		}
        else
        {
        	stopGCVisibilityJMX();
        }
	}
    
    /**
     * Start the GC Visibility service if not already started.
     */
    private void startGCVisibilityJMX() {
        // getAndSet makes registration happen once per transition from inactive to active, so
        // repeated enables do not register listeners twice.
        if(!gcVisibilityActiveStatus.getAndSet(true))
        {             
            logger.info("Starting the GC Visibility Service.");
            registerGCEventListener();
            if (GCUtility.isZingMXBeansEnabled())
            {
            	tryRegisterZingGCEventListener();
            }
        }
    }

    /**
     * Retries the Zing listener registration a limited number of times,
     * then cancels its own schedule.
     */
    protected class ZingGCEventRegistered implements IAgentRunnable
    {
    	int maxRetryCount = 10;
    	
		@Override
		public void run()
		{ 	
			// Reaching past this block means either registration succeeded or the retries ran out.
			if(--maxRetryCount >= 0)
			{
				boolean isRegistered = JmxGcService.this.registerZingGCEventListener();				
				if( !isRegistered )
				{
					if (logger.isDebugEnabled())
					{
						logger.debug("Zing GC events listener Not Registered, retrying");
					}
					return;
				}
			}
        	// The count is -1 only when all attempts were used up, so the success message is
        	// skipped in that case.
        	if(maxRetryCount != -1)
        	{
            	logger.info("Zing GC events listener Registered, GC metrics to be reported");	        		
        	}
			// The task cancels its own future so the ten-second schedule stops after success or
			// exhaustion.
			if(zingGCEventRegFuture != null)
			{
				zingGCEventRegFuture.cancel(false);
				zingGCEventRegFuture = null;
			}
            
		}
    }

    private void tryRegisterZingGCEventListener()
	{		
		// A non-null future means a retry schedule is already running, so no second one is
		// started.
		if(zingGCEventRegFuture == null)
		{
			// Runs at once, then every ten seconds until the task cancels itself.
			zingGCEventRegFuture = serviceContext.getAgentScheduler().scheduleAtFixedRate(new ZingGCEventRegistered(), 0, 10, AgentTimeUnit.SECONDS);
		}	
	}

	/**
     * Stop the GC Visibility service if already started.
     */
    private void stopGCVisibilityJMX() {
        // Listeners are unregistered only when the service was active, so stop, hotDisable and a
        // false property do not unregister twice.
        if(gcVisibilityActiveStatus.getAndSet(false))
        {             
            logger.info("Stopping the GC Visibility Service.");
            unregisterGCEventListener();            
        }
    }
    
    /**
     * Sets if the GC Visibility is enable.
     * @param status the user preference
     */
    private void setServiceEnabledFlag(boolean status) {
    	serviceEnabledFlag = status;
    }

    /**
     * Registers the GC notification listeners on the GC MBeans.
     */
    private void registerGCEventListener(){
    	
    	// register GC events listener
        JvmType jvmType = GCUtility.getJvmType();
        Double jvmVersion = GCUtility.getJvmMajorVersion();
        GCVisibilityInitializer.registerGCListenersPerMBean(metricHandler, jvmType, jvmVersion);
    }
    
    /**
     * Registers the Zing GC notification listeners on the
     * Zing specific MBeans having Zing specific GC information.
     * return true if registered
     */
    private boolean registerZingGCEventListener(){
    	// register Zing specific GC events listener
        JvmType jvmType = GCUtility.getJvmType();
        Double jvmVersion = GCUtility.getJvmMajorVersion();
        return GCVisibilityInitializer.registerZingGCListenersPerMBean(metricHandler, jvmType, jvmVersion);	              
    }

    /**
     * Unregisters the GC notification listeners from the GC MBeans,
     * including the Zing ones when enabled.
     */
    private void unregisterGCEventListener(){  

    	if (GCUtility.isZingMXBeansEnabled())
    	{
    		// unregister Zing specific GC events listener
    		GCVisibilityInitializer.unregisterZingGCListenersPerMBean();
    		// A pending retry schedule is cancelled so it cannot register Zing listeners after the
    		// service stopped.
    		if(zingGCEventRegFuture != null)
    		{
    			zingGCEventRegFuture.cancel(false);
    			zingGCEventRegFuture = null;
    		}
    	}
    	// unregister GC events listener
    	GCVisibilityInitializer.unregisterGCListenersPerMBean();    	    	
    }

}
