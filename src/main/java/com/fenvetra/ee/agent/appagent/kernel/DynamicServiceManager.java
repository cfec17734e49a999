package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.java9.IJava9Util;
import com.fenvetra.ee.agent.appagent.kernel.config.IAgentDisableManager;
import com.fenvetra.ee.agent.appagent.kernel.dynamicservice.services.DataPipelineConfiguration;
import com.fenvetra.ee.agent.appagent.kernel.spi.DoNotObfuscate;
import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentService;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IDynamicMBeanBase;
import com.fenvetra.ee.agent.appagent.kernel.spi.IDynamicService;
import com.fenvetra.ee.agent.appagent.kernel.spi.IDynamicServiceManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IServiceContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IDynamicServiceInfo;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfig;
import com.fenvetra.ee.agent.appagent.kernel.spi.exception.ConfigException;
import com.fenvetra.ee.agent.appagent.kernel.spi.exception.ServiceStartException;
import com.fenvetra.ee.agent.appagent.kernel.spi.exception.ServiceStopException;
import com.fenvetra.ee.agent.appagent.services.instrumentationsdk.signing.SignedJarValidator;
import com.fenvetra.ee.agent.appagent.services.instrumentationsdk.signing.TamperedException;
import com.fenvetra.ee.agent.appagent.services.jmxservice.JMXServiceConfig;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.util.JavaVersionUtil;
import com.fenvetra.ee.agent.util.bounded.collections.BoundedHashSet;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.util.clock.ClockUtils;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicDoubleImpl;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentScheduledFuture;
import com.fenvetra.ee.util.string.StringOperations;
import com.fenvetra.ee.util.system.SystemUtils;

import dagger.CustomImpl;
import dagger.IncludeDependency;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarFile;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

/**
 * Class responsible for monitoring the dynamic services directory at a predetermined time interval.
 * New services are registered as an MBean so that they can interact with the outside world.
 * Service state is also initialized at startup to ensure that only changed services are started/reset.
 * <p>
 * The default directory name is "external-services".
 * The base directory is either the installation directory, or the runtime directory.
 */
@Singleton
@CustomImpl
public class DynamicServiceManager implements IAgentService, IAgentRunnable,
        IDynamicServiceManager, DynamicServiceManagerMBean, DoNotObfuscate {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.dynamicservice.DynamicServiceManager");
    private static final AgentAtomicDoubleImpl dummyReference = null;
    // Name of configurable property that contains directory name to scan for service jars.
    // If this isn't provided, the default is used:  the "external-services" directory under the install
    // root directory.
    public static final String EXTERNAL_SERVICE_DIRECTORY_PROP_NAME = "external-service-directory";
    // Name of file containing commands to execute, i.e. stop the service.  It is located under
    // the directory EXTERNAL_SERVICE_DIRECTORY_PROP_NAME, or the "external-services" directory
    // under the install root directory if EXTERNAL_SERVICE_DIRECTORY_PROP_NAME is not supplied.
    // Default is SERVICE_COMMANDS_FILE_DEFAULT.
    public static final String SERVICE_COMMANDS_FILE_PROP_NAME = "service-commands-file-name";
    // Name of the file to which command results are written.  Default is "serviceCommandsResults.txt".
    public static final String SERVICE_COMMANDS_RESULTS_FILE_PROP_NAME = "service-commands-results-file-name";
    // Default name of the directory to scan for service jars, under the install root directory.
    public static final String EXTERNAL_SERVICE_DIRECTORY_DEFAULT = "external-services";
    // Default name of the file containing commands to execute, i.e. stop the service.
    public static final String SERVICE_COMMANDS_FILE_DEFAULT = "serviceCommands.txt";
    // Default name of the file to which command results are written.
    public static final String SERVICE_COMMANDS_RESULTS_FILE_DEFAULT = "serviceCommandsResults.txt";
    // Signed Jar Certificate Filename
    public static final String SIGNED_JAR_CERTIFICATE_FILENAME = "signed-jar-certificate-filename";
    // This is a property for enabling jar signing feature on the agent level
    public static final String ENABLE_JAR_SIGNING = "enable-jar-signing";
    // Node property to disable dynamic services
    public static final String DISABLE_DYNAMIC_SERVICES = "disable-dynamic-services";
    // system property to disable dynamic service
    public static final String APPDYNAMICS_DISABLE_DYNAMIC_SERVICES = "appdynamics.disable.dynamic.services";
    // env var to disable dynamic service
    public static final String APPDYNAMICS_DISABLE_DYNAMIC_SERVICES_ENV_VAR = "APPDYNAMICS_DISABLE_DYNAMIC_SERVICES";

    public static final String disabledServicesUsingSystemProperty = SystemUtils.getProperty(APPDYNAMICS_DISABLE_DYNAMIC_SERVICES);

    public static final String disabledServicesUsingEnvVar = SystemUtils.getenv(APPDYNAMICS_DISABLE_DYNAMIC_SERVICES_ENV_VAR);

    /**
     * This is used as the MBean type and is settable rather than being marked final so tests can ensure isolation.
     * Standard usage should not alter this value.
     */
    public static String MBEAN_TYPE_VALUE = DynamicServiceManager.class.getSimpleName();

    // appdynamics.service.manager.mbean.name
    static {
        // The MBEAN_TYPE_VALUE can be overridden using the above system property.
        MBEAN_TYPE_VALUE = SystemUtils.getProperty("appdynamics.service.manager.mbean.name", MBEAN_TYPE_VALUE);
    }

    /**
     * Prefix for loggers used by dynamic services
     */
    private static final String LOGGER_PREFIX = "com.fenvetra.dynamicservice.";

    private static final String APPDYNAMICS_CER = "appdynamics.cer";

    /**
     * Initial delay in seconds, before polling mechanism should be started.
     */
    public static final int INITIAL_DELAY_IN_SECONDS = StringOperations.safeParseInteger(
            SystemUtils.getProperty("appdynamics.dynamic.service.manager.initial.delay"), 30);

    /**
     * How often (in seconds) to poll for new services
     */
    public static final int POLL_INTERVAL_IN_SECONDS = StringOperations.safeParseInteger(
            SystemUtils.getProperty("appdynamics.dynamic.service.manager.polling.interval"), 30);
    /**
     * Determines if the MBean of this manager is registered immediately rather than only after the
     * JMX server MBean finder delay has elapsed. Defaults to false.
     */
    public static final boolean REGISTER_MBEAN_IMMEDIATELY = StringOperations.safeParseBoolean(
            SystemUtils.getProperty("appdynamics.dynamic.service.manager.register.mbean.immediately"), false);

    /**
     * Name of properties file inside of external-services directory
     */
    public static final String SERVICE_PROPERTIES = "service.properties";
    /**
     * Empty list of files used for empty folders
     */
    private static final Collection<File> EMPTY_FILE_COLLECTION = Collections.EMPTY_LIST;

    /**
     * Key for property lookups (of the maps in servicePropertiesMap) indicating the last
     * modified time of the properties file inside the service directory
     */
    private static final String SERVICE_PROPERTIES_LAST_MODIFIED_TIME = "service.properties.last.modified.time";

    /**
     * Utility class used where required to parse contents of service jars
     */
    private final DynamicServiceJarParser dynamicServiceJarParser;

    /**
     * Name of file containing commands to execute, i.e. stop the service.  It is located under
     * the directory EXTERNAL_SERVICE_DIRECTORY_PROP_NAME, or the "external-services" directory
     * under the install root directory if EXTERNAL_SERVICE_DIRECTORY_PROP_NAME is not supplied.
     * Default is SERVICE_COMMANDS_FILE_DEFAULT.
     */
    private String serviceCommandsFileName = SERVICE_COMMANDS_FILE_DEFAULT;

    /**
     * Name of the file to which command results are written.  Default is "serviceCommandsResults.txt".
     */
    private String serviceCommandsResultsFileName = SERVICE_COMMANDS_RESULTS_FILE_DEFAULT;

    private String signedJarCertificateFilename = null;

    private boolean jarSigningEnabled = true;

    /**
     * Map storing last modified time of service command file.  Key is the parent directory name of
     * the file.
     */
    private final Map<String, Long> serviceCommandFileLastModifiedTimeMap = new HashMap<String, Long>();

    /**
     * Holds map of ALL dynamic services which are actually activated
     * The key is the service name which are just the name of the directory (not a full path)
     * The value is the dynamicservice instance
     */
    private final Map<String, IDynamicService> activatedDynamicServiceMap = new ConcurrentHashMap<String, IDynamicService>();

    /**
     * To keep track of internal service names and their directories. This map is used to perform
     * removal of dynamic services whose home directories have been removed
     * The key is the service name and the value is the directory corresponding to the
     * service (takes domain into account)
     */
    private final Map<String, String> activatedDynamicServiceHomeDirectoryMap = new ConcurrentHashMap<String, String>();

    /**
     * Holds the last modified time of each path visited by this manager.
     * Key is the path name, value is the last modified time (a long)
     */
    private final Map<String, Long> lastVisistedTimeForDs = new ConcurrentHashMap<String, Long>();

    /**
     * TO keep track of each dynamic service name and the properties of service.properties
     * in the service directory . The key is the service name and value is the
     * map of properties that are loaded via service.properties
     */
    private final Map<String, Map<String, String>> servicePropertiesMap = new ConcurrentHashMap<String, Map<String, String>>();

    /**
     * Holds a list of currently deactivated services, since we need the ability
     * to maintain this state even if the service has not yet been dynamically
     * loaded.
     */
    private final Set<String> deactivatedServices = new BoundedHashSet(
            500, "AgentOperationService", "DynamicServiceManager-deactivatedServices-limit");

    private final JMXServiceConfig jmxServiceConfig;
    private final IConfigManager configManager;
    // If MBean registration fails, this list holds the MBeans for registration at the next polling opportunity
    private final List<PendingMBeanRegistration> pendingMBeanRegistrations = new ArrayList<PendingMBeanRegistration>();

    /**
     * The dynamic service context passed down from the Agent Context
     * This context is required by the dynamic services
     *
     * This is configured during the setServiceContext() method call
     */
    private IServiceContext serviceContext;

    /**
     * Holds the install services directory
     */
    private File installServicesDir;
    /**
     * Holds the runtime services directory
     */
    private File runtimeServicesDir;
    /**
     * Indicates the current name of the node, if provided, else it's null.
     */
    private String nodeName;
    /**
     * Indicates whether MBean enablement was initially enabled
     */
    private volatile boolean isMBeanEnabled = true;
    /**
     * Indicates that the MBean for this class has been registered
     */
    private volatile boolean mbeanRegistered;

    /**
     * Holds the ObjectName registered for this class
     */
    private ObjectName on;

    /**
     * Instance enabling access to the MBeanContext to manage MBean registration
     */
    private DynamicServiceMBeanManager mbeanManager;

    /**
     * Used to ensure that we write a message to the log only once indicating the name of the directory
     * from which this service gets dynamic service jars.
     */
    private boolean usingMessageWritten;

    /**
     * Object to which processing of commands file is delegated.
     */
    private DynamicServiceManagerCommandFileProcessor commandFileProcessor;

    /**
     * The future returned by the schedule at fixed rate call
     */
    private IAgentScheduledFuture future;

    /**
     * Stores the time at which this service was started
     */
    private long serviceStartTime;

    private final IJava9Util java9Util;
    private final IAgentInstallManager installManager;
    private final DataPipelineConfiguration dataPipelineConfiguration;

    private static final String[] PACKAGES_TO_EXPORT_TO_ALL_UNNAMED = {IDynamicService.class.getPackage().getName()};
    private String disabledServicesString = null;

    private final IAgentDisableManager agentDisableManager;

    public DynamicServiceManager(
            DynamicServiceManagerCommandFileProcessor commFileProcessor,
            DynamicServiceJarParser dynamicServiceJarParser,
            DynamicServiceMBeanManager beanManager,
            IAgentSchedulerManager schedulerManager,
            JMXServiceConfig jmxServiceConfig,
            IConfigManager configManager,
            IJava9Util java9Util,
            IAgentInstallManager installManager,
            DataPipelineConfiguration dataPipelineConfiguration,
            IAgentDisableManager agentDisableManager,
            boolean enableJarSigning) {
        this(commFileProcessor, dynamicServiceJarParser, beanManager, schedulerManager, jmxServiceConfig, configManager,
                java9Util, installManager, dataPipelineConfiguration, agentDisableManager);
        // The flag is applied after the injected constructor has already scheduled polling. A
        // later configure can still turn signing off, but never back on.
        this.jarSigningEnabled = enableJarSigning;
    }


    @Inject
    public DynamicServiceManager(
            DynamicServiceManagerCommandFileProcessor commFileProcessor,
            DynamicServiceJarParser dynamicServiceJarParser,
            DynamicServiceMBeanManager beanManager,
            @IncludeDependency IAgentSchedulerManager schedulerManager,
            JMXServiceConfig jmxServiceConfig,
            @IncludeDependency IConfigManager configManager,
            IJava9Util java9Util,
            IAgentInstallManager installManager,
            DataPipelineConfiguration dataPipelineConfiguration,
            IAgentDisableManager agentDisableManager) {
        this.commandFileProcessor = commFileProcessor;
        this.dynamicServiceJarParser = dynamicServiceJarParser;
        this.serviceStartTime = System.currentTimeMillis();
        this.mbeanManager = beanManager;
        this.jmxServiceConfig = jmxServiceConfig;
        this.configManager = configManager;
        this.java9Util = java9Util;
        this.installManager = installManager;

        logger.info("Scheduling DynamicServiceManager at interval of " + POLL_INTERVAL_IN_SECONDS + " seconds");
        // Polling is scheduled at construction, before configure has set any directories. Early
        // runs find null directories and only try to register the MBean.
        this.future = schedulerManager.getAgentGlobalScheduler().scheduleAtFixedRate(this, INITIAL_DELAY_IN_SECONDS, POLL_INTERVAL_IN_SECONDS, AgentTimeUnit.SECONDS);

        if (JavaVersionUtil.isJava9orHigher()) {
            // The package that holds IDynamicService is exported to unnamed modules, so service
            // classes loaded by DynamicServiceClassLoader can reach its interfaces.
            java9Util.addExportsToAll(java9Util.getModuleForClass(this.getClass()),
                    PACKAGES_TO_EXPORT_TO_ALL_UNNAMED);
        }
        this.dataPipelineConfiguration = dataPipelineConfiguration;
        this.agentDisableManager = agentDisableManager;
    }


    /**
     * Attempt to cancel the future associated with this class.
     */
    private void cancelFuture() {
        try {
            future.cancel(false);
        } catch (Throwable t) {
            logger.error("Exception: " + t + " caught trying to cancel IAgentScheduledFuture", t);
        }
    }

    private boolean registerDynamicServiceManagerMBean() {
        if (mbeanRegistered)
            return true;

        boolean bReturn = false;
        long currentTime = System.currentTimeMillis();
        try {
            // Registration is held back until the JMX server finder delay has passed since
            // construction. For example, with a 60 second delay, polls in the first minute skip
            // registration unless REGISTER_MBEAN_IMMEDIATELY is set.
            boolean hasMBeanDelayElapsed = (serviceStartTime + (jmxServiceConfig.getJmxServerMBeanFinderDelayInSeconds() * 1000L)) < currentTime;

            // Do not use the JMXService to find the JMX Server, since the
            // JMXService itself is a DynamicService and is hence still loading while we are
            // attempting to register!
            if (REGISTER_MBEAN_IMMEDIATELY || hasMBeanDelayElapsed) {
                // registerMBean never returns null on failure because it queues and echoes the
                // name back. So a first attempt marks the manager registered even if the MBean is
                // only pending.
                bReturn = (mbeanRegistered = (registerMBean(this, getMBeanObjectName(), null) != null));
            }
        } catch (Throwable t) {
            logger.error("Unable to register MBean for DynamicServiceManager", t);
            // Do not retry the registration after a failure
            mbeanRegistered = true;
        }
        return bReturn;
    }

    private ObjectName getMBeanObjectName() throws MalformedObjectNameException {
        Hashtable<String, String> mbeanAttributes = new Hashtable<String, String>();
        mbeanAttributes.put("type", MBEAN_TYPE_VALUE);

        // Create the object name

        ObjectName returnON = new ObjectName("AppDynamics", mbeanAttributes);
        return returnON;
    }

    public void run() {
        try {
            pollForNewServices();
        } catch (Throwable t) {
            // Catch this here so we don't destroy the thread
            logger.error("Error occurred while polling for new services", t);
        }
    }

    /**
     * Do the work associated with stopping/starting new services, as well as detecting removed services
     */
    private void pollForNewServices() throws IOException, ConfigException {
        // While the MBean is disabled, polling does nothing at all: no starts, no command files,
        // and no removals.
        if (!isMBeanEnabled) {
            logger.debug("pollForNewServices - isMBeanEnabled == false");
            return;
        }

        logServiceDirectoryInfo();

        // This may not work the first time through at startup, but it will eventually.
        registerDynamicServiceManagerMBean();
        // Iterate through contents of directory and look for directories. Each
        // directory is expected to be a dynamic service.

        // The logic below does two things 1 loads the new services into the memory
        // 2 checks if any services got deleted and unloads them

        List<File> listOfAllServiceDirectories = new ArrayList<File>();
        if (installServicesDir != null) {
            Collection<File> installDirs = pollDirectoryForNewServices(installServicesDir, null);
            listOfAllServiceDirectories.addAll(installDirs);
        }
        if (runtimeServicesDir != null) {
            // The node folder is excluded from the runtime scan and then scanned separately below.
            // Services under it are keyed by their own folder name, like all other services.
            Collection<File> runtimeDirs = pollDirectoryForNewServices(runtimeServicesDir, nodeName);
            listOfAllServiceDirectories.addAll(runtimeDirs);

            if (nodeName != null) {
                File nodeSpecificServicesDir = new File(runtimeServicesDir, nodeName);
                Collection<File> nodeServiceDir = pollDirectoryForNewServices(nodeSpecificServicesDir, null);
                listOfAllServiceDirectories.addAll(nodeServiceDir);
            }
        }

        // deleteRemovedServices runs after all three scans so that it sees every directory still
        // present. A service whose home directory is missing from every list is stopped.
        deleteRemovedServices(listOfAllServiceDirectories);
        registerPendingMBeans();
    }

    private void logServiceDirectoryInfo() {
        if (!usingMessageWritten) {
            StringBuilder sb = new StringBuilder();
            if (installServicesDir != null)
                sb.append(installServicesDir.getAbsolutePath());
            if (runtimeServicesDir != null) {
                if (sb.length() > 0)
                    sb.append(", ");
                sb.append(runtimeServicesDir.getAbsolutePath());
                if (nodeName != null)
                    sb.append(", ").append(runtimeServicesDir.getAbsolutePath()).append(File.separator).append(nodeName);
            }
            logger.info("Using services directories [" + sb.toString() + "]");
            usingMessageWritten = true;
        }
    }

    private Collection<File> pollDirectoryForNewServices(File directory, String subDirectoryToIgnore)
            throws IOException, ConfigException {
        Collection<File> serviceFileDirectories = EMPTY_FILE_COLLECTION;
        // Get last modified time for service command file
        Long serviceCommandFileLastModifiedTimeObj = serviceCommandFileLastModifiedTimeMap.get(directory.getAbsolutePath());
        long serviceCommandFileLastModifiedTime = serviceCommandFileLastModifiedTimeObj != null ? serviceCommandFileLastModifiedTimeObj : 0L;
        long originalServiceCommandFileLastModifiedTime = serviceCommandFileLastModifiedTime;
        if (directory.isDirectory()) {
            File[] services = directory.listFiles();
            serviceFileDirectories = new ArrayList<File>();
            if (services != null) {
                for (File serviceDir : services) {
                    if (serviceDir.isDirectory()) {
                        File processDir = pollServiceDirectory(subDirectoryToIgnore, serviceDir);
                        if (processDir != null) {
                            serviceFileDirectories.add(serviceDir);
                        }
                    } else if (serviceDir.getName().equals(serviceCommandsFileName)) {
                        // Look at last modified date of this file and see if it is different from previous poll.
                        // If so, run it through the command processor.
                        serviceCommandFileLastModifiedTime = processServiceCommandsFile(directory,
                                serviceCommandFileLastModifiedTime, serviceDir);
                    }
                }
            }
        }
        // A directory seen for the first time, or with no commands file yet, is stored as 1 rather
        // than 0. This marks it as seen, so a commands file that appears later is processed on the
        // next poll.
        if (serviceCommandFileLastModifiedTime == 0)
            serviceCommandFileLastModifiedTime = 1;
        // No need to update the map if no change was made
        if (serviceCommandFileLastModifiedTime != originalServiceCommandFileLastModifiedTime)
            serviceCommandFileLastModifiedTimeMap.put(directory.getAbsolutePath(),
                    serviceCommandFileLastModifiedTime);
        return serviceFileDirectories;
    }

    private File pollServiceDirectory(String subDirectoryToIgnore, File serviceDir) throws IOException, ConfigException {
        if (logger.isDebugEnabled()) {
            logger.debug("Service directory " + serviceDir.getAbsolutePath());
        }
        // Inside the runtime directory, the folder named after the node is skipped here because
        // pollForNewServices polls it as a directory of services in its own right.
        if (subDirectoryToIgnore != null && subDirectoryToIgnore.equals(serviceDir.getName()))
            return null;

        // Make sure the service is started or reconfigured appropriately.
        processAndStartDynamicServiceDirectory(serviceDir);
        return serviceDir;
    }

    private long processServiceCommandsFile(File directory,
                                            long serviceCommandFileLastModifiedTime, File serviceDir) {
        // Look at last modified date of this file and see if it is different from previous poll.
        // If so, run it through the command processor; the first sighting only records the time.
        if (serviceDir.lastModified() > serviceCommandFileLastModifiedTime) {
            // A stored time of 0 means this directory was never polled. The first sighting of a
            // commands file only records its time, so a file already present at startup is not
            // executed.
            if (serviceCommandFileLastModifiedTime > 0) {
                if (commandFileProcessor == null)
                    commandFileProcessor = new DynamicServiceManagerCommandFileProcessor(mbeanManager);

                File resultsFile = new File(directory, serviceCommandsResultsFileName);
                int[] result = commandFileProcessor.processCommands(serviceDir, resultsFile);
                notifyControllerCommandFileProcessed(serviceDir, resultsFile, result);
            }
            // The stored time is updated whether or not commands were run. The same file is
            // therefore processed once per change of its timestamp.
            serviceCommandFileLastModifiedTime = serviceDir.lastModified();
        }
        return serviceCommandFileLastModifiedTime;
    }

    /**
     * Reads the sub-directory inside the external-services and starts up a dynamic service
     * by using the following logic. The jar file name present inside the sub-directory
     * is chosen and the jar is added to the classpath for class loading.
     * If there is a properties file present then those properties are loaded and the service is
     * configured with properties.
     *
     * @param serviceDir A sub-directory inside the external-services or custom folder
     * @throws IOException
     * @throws ConfigException
     */
    protected void processAndStartDynamicServiceDirectory(File serviceDir) throws IOException, ConfigException {
        // Deactivated directories are skipped, whether or not they were ever loaded as services
        synchronized (deactivatedServices) {
            // A deactivated name blocks the directory before any start or reconfiguration, even if
            // no service was ever loaded from it.
            if (deactivatedServices.contains(serviceDir.getName())) {
                if (logger.isDebugEnabled()) {
                    logger.debug(serviceDir.getName() + " is deactivated");
                }
                return;
            }
        }

        // If the agent is disabled, stop the service if it is running and don't start it
        if (agentDisableManager.isAgentDisabled()) {
            logger.debugParams("{} has been disabled because agent is disabled", serviceDir.getName());
            disableDynamicServiceIfActivated(serviceDir, serviceDir.getName());
            return;
        }

        // The disabled list is re-read on every directory visit. A node property change takes
        // effect on the next poll, but the system property and environment variable are read once
        // at class load and take precedence.
        checkForDisabledServices();
        // we have disabled this dynamic services via ENV Var/System/Node prop
        if (!StringOperations.isEmpty(disabledServicesString) && isListedAsDisabled(serviceDir.getName())) {
            disableDynamicServiceIfActivated(serviceDir, serviceDir.getName());
            logger.debugParams("{} has been disabled by system/node property. So will not start it.", serviceDir.getName());
            return;
        }

        // Check if datapipeline is enabled or not
        if (checkAndStopDataPipelineService(serviceDir)) {
            if (logger.isDebugEnabled()) {
                logger.debug(serviceDir.getName() + " is not enabled, Service will not be started");
            }
            return;
        }

        Long lastVisitedTime = lastVisistedTimeForDs.get(serviceDir.getAbsolutePath());
        long lastModifiedTime = serviceDir.lastModified();
        // A directory with no recorded visit time is treated as new. The time is recorded only
        // after a start attempt that should not be retried, so a false return makes every later
        // poll try again.
        if (lastVisitedTime == null) {
            boolean startedSuccessfully = startNewDynamicService(serviceDir);
            if (startedSuccessfully) {
                lastVisistedTimeForDs.put(serviceDir.getAbsolutePath(), lastModifiedTime);
            }
            return;
        }

        boolean isAlreadyStarted = activatedDynamicServiceMap.containsKey(serviceDir.getName());
        // Comparing against the stored directory time only catches changes to the directory entry
        // itself. An edit inside an existing file may not change it, so service.properties is
        // rechecked separately in processDynamicServiceConfigs.
        if (lastModifiedTime == lastVisitedTime.longValue()) {
            if (logger.isDebugEnabled()) {
                logger.debug(serviceDir.getName() + " directory is unchanged");
            }
            if (isAlreadyStarted) {
                processDynamicServiceConfigs(serviceDir);
            }
            return;
        }

        // Timestamp of directory has been changed which may mean new jar file, new configuration, new lib jar file, etc.
        lastVisistedTimeForDs.put(serviceDir.getAbsolutePath(), lastModifiedTime);
        // A service that is already running is only reconfigured, not restarted, even when the
        // directory changed. A replaced jar therefore does not take effect this way.
        if (isAlreadyStarted) {
            processDynamicServiceConfigs(serviceDir);
            return;
        }

        startNewDynamicService(serviceDir);
    }

    private void checkForDisabledServices() {
        // to check if any dynamic services is need to be disabled via env var/system property/Node property
        // Check it there is a property or List of service

        String disabledServices =
                disabledServicesUsingSystemProperty != null ? disabledServicesUsingSystemProperty :
                        disabledServicesUsingEnvVar != null ? disabledServicesUsingEnvVar :
                                configManager.getNodeProperty(DISABLE_DYNAMIC_SERVICES);

        disabledServicesString = disabledServices;

        if (StringOperations.isNotEmpty(disabledServicesString)) {
            logger.info("Will disable the dynamic services - " + disabledServices + " as per Env Var/ System/Node Property");
        }
    }

    private boolean isListedAsDisabled(String serviceName) {
        for (String entry : disabledServicesString.split(",")) {
            if (entry.trim().equals(serviceName)) {
                return true;
            }
        }
        return false;
    }

    private void processDynamicServiceConfigs(File serviceDir) throws IOException, ConfigException {
        // This assumes every started service has an entry in servicePropertiesMap.
        // startNewDynamicService adds the entry together with the activated-service entry.
        String servicePropsFilePath = servicePropertiesMap.get(serviceDir.getName()).get(SERVICE_PROPERTIES);
        if (servicePropsFilePath == null) {
            // There are no properties to configure the service
            return;
        }
        long servicePropsLastModifiedTime = StringOperations.safeParseLong(servicePropertiesMap.get(serviceDir.getName()).get(SERVICE_PROPERTIES_LAST_MODIFIED_TIME));
        File servicePropsFile = new File(servicePropsFilePath);
        long servicePropsFileLastModified = servicePropsFile.lastModified();
        // The stored time comes from the service properties map. If it is missing, safeParseLong
        // is relied on to give a value that any real file time exceeds.
        if (servicePropsFileLastModified > servicePropsLastModifiedTime) {
            // The service.properties file has been changed, need to reconfigure the service.
            IDynamicService service = activatedDynamicServiceMap.get(serviceDir.getName());
            IDynamicServiceInfo serviceInfo = dynamicServiceJarParser.parseServiceInfo(serviceDir.getAbsolutePath(), serviceDir
                    .getName());

            service.configure(serviceInfo.getConfiguration());
            // The stored map is replaced with the freshly parsed properties. That new map is where
            // the next comparison reads SERVICE_PROPERTIES_LAST_MODIFIED_TIME from.
            servicePropertiesMap.put(serviceDir.getName(), serviceInfo.getConfiguration().getConfigProperties());
        }
    }

    /**
     * Tries to start the dynamic service.  Returns false if this attempt did not get as far as
     * loading the service and should be retried; true otherwise, even if the startup failed.
     */
    private boolean startNewDynamicService(File serviceDir) {
        String serviceName = serviceDir.getName();
        try {
            IDynamicServiceInfo serviceInfo = dynamicServiceJarParser.parseServiceInfo(serviceDir
                    .getAbsolutePath(), serviceName);
            if (serviceInfo == null) {
                logger.debugParams("Could not get service info for {}", serviceName);
                return false;
            }
            boolean usesMBean = serviceInfo.isUsesMBeans();
            if (usesMBean) {
                // A service that needs MBeans is not started until this manager's MBean is
                // registered. Returning false leaves the directory without a visit time, so it is
                // retried on the next poll.
                if (!registerDynamicServiceManagerMBean()) {
                    return false;
                }
            }

            try {
                boolean isJarValid = isServiceJarSigned(serviceInfo, jarSigningEnabled);
                if (isJarValid == false) {
                    // A jar that fails verification puts the service name in the deactivated set.
                    // Later polls then skip the directory at the top of
                    // processAndStartDynamicServiceDirectory instead of re-verifying it.
                    deactivateForInvalidJar(serviceName, serviceInfo.getServiceJarFileName());
                    return false;
                }
            } catch (Exception e) {
                // Will not load the service, move on
                deactivateForInvalidJar(serviceName, serviceInfo.getServiceJarFileName(), e);
                return false;
            }

            Class<? extends IDynamicService> serviceClass = loadDynamicServiceClass(serviceDir, serviceInfo);
            IDynamicService service = (IDynamicService) ReflectionUtility.newInstance(serviceClass);
            try {
                service.setServiceContext(serviceContext);
                service.configure(serviceInfo.getConfiguration());
                service.setDynamicServiceManager(this);
                service.start();
                // The service is recorded only after start() returns. An exception in any earlier
                // step leaves no entry for deleteRemovedServices to purge.
                activatedDynamicServiceMap.put(serviceName, service);
                activatedDynamicServiceHomeDirectoryMap.put(serviceName, serviceDir.getAbsolutePath());
                servicePropertiesMap.put(serviceName,
                        serviceInfo.getConfiguration().getConfigProperties());
            } catch (Exception ex) {
                // The service is stopped but not added to the activated maps. Because true is
                // returned, the directory is marked visited and is not retried until its timestamp
                // changes.
                logger.error("Failed service startup for " + serviceName, ex);
                // If a service does not start up successfully, it should be shut down.
                service.stop();
                return true;
            }
            notifyControllerNewServiceStarted(serviceName, serviceInfo.getConfiguration()
                    .getServiceImplementationClassName());
            return true;
        } catch (Exception ex) {
            logger.error("Failed service initialization for " + serviceName, ex);
            return true;
        }
    }

    private Class<? extends IDynamicService> loadDynamicServiceClass(File serviceDir, IDynamicServiceInfo serviceInfo)
            throws IOException, ClassNotFoundException {
        String serviceClassName = serviceInfo.getConfiguration().getServiceImplementationClassName();
        logger.info("Dynamic Service jar file signature is verified and loaded for " + serviceInfo.getServiceName()
                + ".  Service class name " + serviceClassName);
        DynamicServiceClassLoader serviceClassLoader =
                new DynamicServiceClassLoader(getClass().getClassLoader(), logger, java9Util);
        serviceClassLoader.addJarFile(serviceInfo.getServiceJarFileName());

        // Jars in a "lib" subfolder of the service directory are added to the same class loader as
        // the service jar.
        if (new File(serviceDir + File.separator + "lib").exists()) {
            serviceClassLoader.addDirectoryContainingJars(serviceDir + File.separator + "lib");
        }
        //noinspection unchecked
        Class<? extends IDynamicService> serviceClass =
                (Class<? extends IDynamicService>) serviceClassLoader.loadClass(serviceClassName);
        logger.debugParams("Loaded class {}", serviceClass);

        if (JavaVersionUtil.isJava9orHigher()) {
            serviceClassLoader.setServiceModule(java9Util.getModuleForClass(serviceClass));
        }
        return serviceClass;
    }

    private void deactivateForInvalidJar(String serviceName, String jarFileName) {
        deactivateForInvalidJar(serviceName, jarFileName, null);
    }

    private void deactivateForInvalidJar(String serviceName, String jarFileName, Exception e) {
        if (e != null) {
            logger.warn("Dynamic Service jar file " + jarFileName
                    + " signing verification failed.  Refusing to load " + serviceName, e);
        } else {
            logger.warn("Dynamic Service jar file " + jarFileName
                    + " signing verification failed.  Refusing to load " + serviceName);
        }
        deactivateService(serviceName);
    }

    /**
     * Checks the signature for the jars
     *
     * @return true if and if only jar has not been tampered and has valid signature
     * @throws IOException
     * @throws CertificateException
     * @throws TamperedException
     */
    private boolean isServiceJarSigned(IDynamicServiceInfo serviceInfo,
                                        boolean jarSigningEnabled)
            throws IOException, CertificateException, TamperedException {
        // With signing disabled, every jar is accepted without opening it or loading the
        // certificate.
        if (!jarSigningEnabled) {
            return true;
        }
        final String serviceJarPath = serviceInfo.getServiceJarFileName();
        // The jar is opened with verification on, so reading its entries checks signatures. The
        // finally block closes it on every path.
        JarFile jarFile = new JarFile(serviceJarPath, true);
        try {
            SignedJarValidator signedJarValidator = new SignedJarValidator(jarSigningEnabled);

            final Certificate cert = loadCertificate(signedJarCertificateFilename);
            if (cert == null) {
                String err = "Certificate is not found during jar signature verification process.";
                logger.error(err);
                throw new CertificateException(err);
            }
            try {
                return signedJarValidator.isValid(Arrays.asList(cert), jarFile);
            } catch (TamperedException e) {
                final String err = "Jar file is tampered: " + serviceJarPath;
                logger.error(err, e);
                throw e;
            }
        } finally {
            jarFile.close();
        }
    }

    private Certificate loadCertificate(final String certificatePath) throws CertificateException, IOException {
        BufferedInputStream in = null;
        Certificate cert = null;
        try {
            // A missing certificate file makes FileInputStream throw. isServiceJarSigned
            // propagates that, and the caller deactivates the service.
            File file = new File(certificatePath);
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            in = new BufferedInputStream(new FileInputStream(file));
            // Each pass reads one certificate from the stream, so only the last certificate in the
            // file is kept and returned. An empty file returns null, which the caller reports as a
            // missing certificate.
            while (in.available() > 0) {
                cert = cf.generateCertificate(in);
            }
        } finally {
            if (in != null)
                in.close();
        }
        return cert;
    }

    /**
     * Loops through each service and verifies that the service is still within
     * the list of services as a sub directory. If the sub directory was deleted
     * then we purge the service
     */
    private void deleteRemovedServices(List<File> serviceDirectories) {
        // iterate through each service name and its home directory to determine
        // if that service should be purged
        Iterator<Map.Entry<String, String>> iter = activatedDynamicServiceHomeDirectoryMap.entrySet()
                .iterator();
        while (iter.hasNext()) {
            Map.Entry<String, String> nextServiceEntry = iter.next();
            final String serviceName = nextServiceEntry.getKey();
            final String serviceDirName = nextServiceEntry.getValue();

            boolean found = false;

            // Paths are compared with getAbsolutePath, which is the form stored when the service
            // started, so both sides use the same form.
            for (File nextFile : serviceDirectories) {
                if (nextFile.getAbsolutePath().equals(serviceDirName)) {
                    found = true;
                    break;
                }
            }

            if (!found) { // could not find the service directory with the name
                // given. The Dynamic service must be purged
                stopDynamicService(serviceName);
                // Removal goes through the iterator because the map is being walked. The service's
                // properties and visit time are left in place.
                iter.remove();
            }
        }
    }

    private void stopDynamicService(String serviceName) {
        // Removing the service first means it counts as stopped even if stop() throws below.
        IDynamicService serviceToDelete = activatedDynamicServiceMap.remove(serviceName);
        if (serviceToDelete != null) // could be null in the case of classes not found in jar
        {
            try {
                serviceToDelete.stop();

                logger.info("Dynamic service "
                        + serviceName
                        + " has been stopped and removed because directory no longer exists or agent is disabled");

                notifyControllerNewServiceStopped(serviceName);
            } catch (Throwable t) {
                logger.error("Unable to delete service: " + serviceName, t);
            }
        }
    }

    private void notifyControllerNewServiceStarted(String serviceName, String serviceClassName) {
        AgentEventData eventData = new AgentEventData(
                ClockUtils.getCurrentTime(),
                NotificationSeverity.INFO,
                EventType.AGENT_EVENT,
                null,
                "Started dynamic service: " + serviceName + ".  Startup class: " + serviceClassName);

        AgentEventChannel.sendAgentEvent(eventData);
    }


    private void notifyControllerNewServiceStopped(String serviceName) {
        AgentEventData eventData = new AgentEventData(
                ClockUtils.getCurrentTime(),
                NotificationSeverity.INFO,
                EventType.AGENT_EVENT,
                null,
                "Dynamic service: " + serviceName
                        + " was stopped because service directory was deleted");
        AgentEventChannel.sendAgentEvent(eventData);
    }

    private void notifyControllerCommandFileProcessed(File inputFile,
                                                      File resultsFile, int[] resultCounts) {
        AgentEventData eventData = new AgentEventData(
                ClockUtils.getCurrentTime(),
                NotificationSeverity.INFO,
                EventType.AGENT_EVENT,
                null,
                "Dynamic service command file: " + inputFile.toString() + " was processed.  "
                        + resultCounts[0] + " commands successfully processed.  "
                        + resultCounts[1] + " commands failed.  Results file: " + resultsFile.toString());
        AgentEventChannel.sendAgentEvent(eventData);
    }


    /**
     * Return a name used to identify this agent service.
     */
    public String getName() {
        return DynamicServiceManager.class.getSimpleName();
    }

    /**
     * Capture the service context that is passed on to the dynamic services.
     */
    public void setServiceContext(IServiceContext serviceContext) {
        this.serviceContext = serviceContext;
    }

    /**
     * Configure the service with configuration provided by the service context
     * The configuration includes application wide as well as service specific properties
     */
    public void configure(IServiceConfig serviceConfig) throws ConfigException {
        try {
            final String externalServiceDirPath = (String) serviceConfig.getConfigProperties().get(
                    EXTERNAL_SERVICE_DIRECTORY_PROP_NAME);
            if (externalServiceDirPath != null) {
                installServicesDir = new File(externalServiceDirPath);
                // the property is absolute path but not exists, fallback to installmanager for backward compatability
                if (!installServicesDir.exists() || !installServicesDir.isDirectory()) {
                    installServicesDir = null;
                }
            }
            if (installServicesDir == null) {
                String fullServiceDirPath = installManager.getInstallDir()
                        + File.separator
                        + (externalServiceDirPath != null ? externalServiceDirPath
                        : EXTERNAL_SERVICE_DIRECTORY_DEFAULT);

                installServicesDir = new File(fullServiceDirPath);
            }
            signedJarCertificateFilename = (String) serviceConfig.getConfigProperties().get(SIGNED_JAR_CERTIFICATE_FILENAME);
            if (signedJarCertificateFilename == null || signedJarCertificateFilename.isEmpty()) {
                signedJarCertificateFilename = installManager.getConfDirectory() + File.separator + APPDYNAMICS_CER;
            }
            if (serviceConfig.getConfigProperties().get(ENABLE_JAR_SIGNING) != null) {
                final boolean jarSigningEnabled = Boolean.parseBoolean((String) serviceConfig.getConfigProperties().get(ENABLE_JAR_SIGNING));
                if (!jarSigningEnabled) {
                    // Configuration can only turn signing off, never back on. A value of "true"
                    // leaves the current setting unchanged.
                    this.jarSigningEnabled = false;
                }
            }
            serviceCommandsFileName = (String) serviceConfig.getConfigProperties().get(SERVICE_COMMANDS_FILE_PROP_NAME);
            if (serviceCommandsFileName == null) {
                serviceCommandsFileName = SERVICE_COMMANDS_FILE_DEFAULT;
            }
            serviceCommandsResultsFileName = (String) serviceConfig.getConfigProperties().get(SERVICE_COMMANDS_RESULTS_FILE_PROP_NAME);
            if (serviceCommandsResultsFileName == null) {
                serviceCommandsResultsFileName = SERVICE_COMMANDS_RESULTS_FILE_DEFAULT;
            }

            AgentProperties agentProps = AgentProperties.getInstance();
            String runtimeServicesDirName = agentProps.getAgentRuntimeDir();
            if (runtimeServicesDirName != null) {
                runtimeServicesDir = new File(runtimeServicesDirName, externalServiceDirPath != null ? externalServiceDirPath : EXTERNAL_SERVICE_DIRECTORY_DEFAULT);
                // When the runtime and install directories are the same path, the install entry is
                // dropped so that each service directory is polled only once.
                if (runtimeServicesDir.getAbsolutePath().equals(installServicesDir.getAbsolutePath()))
                    installServicesDir = null;
            }

            nodeName = agentProps.getInstallManager().isNodeNameSet() ? agentProps.getInstallManager().getNodeDirName() : null;

            // Resetting the flag makes the next poll log the directories again, since they may
            // have changed.
            usingMessageWritten = false;
        } catch (Throwable t) {
            logger.error("Exception: " + t.toString() + " caught trying to configure DynamicServiceManager", t);
            // Stop the scheduled thread if an exception occurs
            if (future != null) {
                cancelFuture();
            }
        }
    }

    /**
     * Start the service.
     *
     * @throws ServiceStartException
     */
    public void start() throws ServiceStartException {
    }

    public void allServicesStarted() {
    }

    /**
     * Placeholder of the stop method must stop this service
     */
    public void stop() throws ServiceStopException {
    }

    /**
     * Inform the service that it is disabled, and it should not perform
     * any more actions that interact with the outside world (like call out to the network).
     * Method must operate quickly and potentially signal/interrupt other threads.
     */
    public void hotDisable() {
        // The deactivated set is locked across the loop so that a concurrent activate or
        // deactivate cannot interleave. Services that are individually deactivated stay disabled.
        synchronized (deactivatedServices) {
            // Hot disable the dynamic services that are not deactivated
            for (IDynamicService service : activatedDynamicServiceMap.values()) {
                if (!deactivatedServices.contains(service.getName())) {
                    service.hotDisable();
                }
            }
        }
    }

    /**
     * Enable this service and tell it to start interacting
     * again.  May be called on a service that is not hot disabled, in
     * which case the method is ignored.
     */
    public void hotEnable() {
        synchronized (deactivatedServices) {
            // Hot enable the dynamic services that are not deactivated
            for (IDynamicService service : activatedDynamicServiceMap.values()) {
                if (!deactivatedServices.contains(service.getName())) {
                    service.hotEnable();
                }
            }
        }
    }

    /**
     * Registers an MBean through the MBean manager. If the registration fails, it is queued and
     * retried at the next polling opportunity.
     *
     * @param mbean              an MBean that extends IDynamicMBeanBase that is to be registered.
     * @param on                 the ObjectName to use for the MBean being registered.
     * @param associatedService  service associated with the MBean being registered
     * @return the ObjectName under which the MBean was registered within MBeanServer, or
     *         {@code on} if unsuccessful.
     */
    public synchronized ObjectName registerMBean(IDynamicMBeanBase mbean, ObjectName on, IDynamicService associatedService) {
        // Queued registrations are retried before the new one, so MBeans keep the order in which
        // they were requested.
        registerPendingMBeans();
        ObjectName regObjectName = _registerMBean(mbean, on, associatedService);
        if (regObjectName == null) {
            pendingMBeanRegistrations.add(new PendingMBeanRegistration(mbean, on, associatedService));
            // A failed registration is queued and the caller still gets back the requested name,
            // so callers cannot tell a queued registration from a completed one.
            return on;
        }
        return regObjectName;
    }

    private synchronized void registerPendingMBeans() {
        for (Iterator iterator = pendingMBeanRegistrations.iterator(); iterator.hasNext(); ) {
            PendingMBeanRegistration reg = (PendingMBeanRegistration) iterator.next();
            if (_registerMBean(reg.mbean, reg.on, reg.associatedService) != null)
                iterator.remove();
        }
    }

    private ObjectName _registerMBean(IDynamicMBeanBase mbean, ObjectName on, IDynamicService associatedService) {
        return mbeanManager.registerMBean(mbean, on, associatedService);
    }

    /**
     * Deregisters an MBean through the MBean manager.
     *
     * @param on the ObjectName of the MBean that is to be deregistered.
     */
    public void deregisterMBean(ObjectName on) {
        mbeanManager.deregisterMBean(on);
    }

    /**
     * Obtains the domain names of the MBeanServers known to the MBean manager.
     *
     * @return a String array containing the domain names of the MBeanServers.
     */
    public String[] getMBeanServerDomainNames() {
        return mbeanManager.getMBeanServerDomainNames();
    }

    /**
     * returns the objectname of the DynamicServiceManagerMBean
     */
    public ObjectName getObjectName() {
        return on;
    }

    /**
     * Returns the node-specific property associated with the given key.
     *
     * @return String property value.
     */
    public String getNodeProperty(String key) {
        return configManager.getNodeProperty(key);
    }

    /**
     * Indicates whether MBean enablement was initially enabled
     */
    public boolean isEnabled() {
        return isMBeanEnabled;
    }

    /**
     * Sets the enabled state associated with this dynamicservicemanager instance.
     */
    public void setEnabled(boolean enabled) {
        this.isMBeanEnabled = enabled;
    }

    public String getDynamicServiceMBeanObjectNames() {
        return mbeanManager.getDynamicServiceMBeanObjectNames();
    }

    /**
     * Returns a comma-delimited list of all registered dynamic services.
     */
    public String getRegisteredDynamicServices() {
        StringBuilder returnString = new StringBuilder();
        for (String nextService : servicePropertiesMap.keySet()) {
            if (returnString.length() > 0) {
                returnString.append(",");
            }
            returnString.append(nextService);
        }
        return returnString.toString();
    }

    public void deactivateService(String serviceName) {
        synchronized (deactivatedServices) {
            // Deactivation only hot-disables the service; it stays in the activated map and is not
            // stopped.
            deactivatedServices.add(serviceName);
        }
        IDynamicService service = activatedDynamicServiceMap.get(serviceName);
        if (service != null) {
            service.hotDisable();
        }
    }

    public void activateService(String serviceName) {
        boolean reEnable = false;
        synchronized (deactivatedServices) {
            // The service is hot-enabled only if it was actually in the deactivated set, so
            // reactivating an active service does nothing.
            reEnable = deactivatedServices.remove(serviceName);
        }
        if (reEnable) {
            IDynamicService service = activatedDynamicServiceMap.get(serviceName);
            if (service != null) {
                service.hotEnable();
            }
        }
    }

    public void setObjectName(ObjectName on) {
        this.on = on;
    }

    public IADLogger createLogger(String name) {
        return ADLoggerFactory.getLogger(LOGGER_PREFIX + name);
    }


    private class PendingMBeanRegistration {
        private final IDynamicMBeanBase mbean;
        private final ObjectName on;
        private final IDynamicService associatedService;

        public PendingMBeanRegistration(IDynamicMBeanBase mbean, ObjectName on, IDynamicService associatedService) {
            this.mbean = mbean;
            this.on = on;
            this.associatedService = associatedService;
        }
    }

    public String getExternalServiceDirectory() {
        String externalServiceDir = null;
        if (installServicesDir != null) {
            externalServiceDir = installServicesDir.toString();
        } else {
            // This throws if both directories are null, which is the case before configure has
            // run.
            externalServiceDir = runtimeServicesDir.toString();
        }
        return externalServiceDir;
    }

    public void setExternalServiceDirectory(String dirName) {
        installServicesDir = new File(dirName);
        usingMessageWritten = false;
    }

    boolean checkAndStopDataPipelineService(File serviceDir) {
        // we need to disable datapipeline if either of the property is turned off
        // Datapipeline will be enabled only when both the properties are ON
        String serviceName = serviceDir.getName();
        // The service is kept only while both the install manager and the pipeline configuration
        // enable it. Either flag turning off stops a running instance on the next poll.
        if (serviceName.equals("datapipeline") && (!installManager.isDataPipelineEnabled() || !dataPipelineConfiguration.isDataPipelineEnabled())) {
            disableDynamicServiceIfActivated(serviceDir, serviceName);
            return true;
        }
        return false;
    }

    private void disableDynamicServiceIfActivated(File serviceDir, String serviceName) {
        if (activatedDynamicServiceMap.containsKey(serviceName)) {
            stopDynamicService(serviceName);
            // Besides stopping the service, all of its tracking state is cleared. If it is enabled
            // again, it is treated as a new directory and started fresh.
            activatedDynamicServiceHomeDirectoryMap.remove(serviceName);
            servicePropertiesMap.remove(serviceName);
            lastVisistedTimeForDs.remove(serviceDir.getAbsolutePath());
        }
    }
}
