package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.AgentEntryPoint;
import com.fenvetra.ee.agent.appagent.kernel.config.AgentDirectoryResolver;
import com.fenvetra.ee.agent.appagent.kernel.selfservice.SelfServiceNameResolver;
import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.spi.IJavaAgent;
import com.fenvetra.ee.agent.resolver.ISelfServiceNameProvider;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import com.fenvetra.ee.controller.api.constants.AgentType;
import com.fenvetra.ee.util.logging.SysOutLogger;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.util.Collections;
import java.util.Map;

/**
 * The agent of this process: it sets up the install manager, the agent properties and logging,
 * then creates the kernel and starts it. The Java agent's entry point and each of the proxy's
 * nodes create one.
 */
public class JavaAgent implements IJavaAgent, IAgentEnvironment {

    /** How many old log directories of a node are kept across restarts. */
    public static final int MAX_RESTART_BACKUPS = 5;

    /**
     * Set at the start of initialize, so getInstance can return an agent whose initialize later
     * threw.
     */
    private static volatile JavaAgent instance;
    /**
     * True only after a kernel started; shutdown sets it back to false.
     */
    private static volatile boolean initialized;

    private volatile AgentKernel kernel;
    private Instrumentation instrumentation;
    private AgentInstallManager installManager;
    private BootServiceProvider bootServiceProvider;
    private ISelfServiceNameProvider selfServiceNameResolver;
    private String version;
    private String logsDir;

    public static JavaAgent getInstance() {
        return instance;
    }

    /**
     * @return true once an agent's kernel has started
     */
    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * The boot classes whose missing methods are generated before the agent is loaded, by class
     * name, with the interface each implements. The Java agent in this build defines all its boot
     * classes itself.
     */
    public static Map<String, Class<?>> getMapOfBootImplClassNames() {
        return Collections.emptyMap();
    }

    /**
     * Starts the agent.
     *
     * @param agentInstallDir the install directory, which holds conf/ (and lib/)
     * @param agentArgs       the -javaagent arguments, or null
     * @param instrumentation the JVM's instrumentation (the proxy passes a NoOpInstrumentation)
     * @param agentType       what kind of agent this process is
     */
    public void initialize(String agentInstallDir, String agentArgs, Instrumentation instrumentation, AgentType agentType)
            throws Exception {
        if (agentInstallDir == null) {
            throw new IllegalArgumentException("The agent install directory is not known");
        }
        // Published before any setup step. If a later step throws, getInstance still returns this
        // agent while isInitialized stays false.
        instance = this;
        this.instrumentation = instrumentation;
        this.version = AgentEntryPoint.getJavaAgentVersion();

        AgentProperties agentProperties = AgentProperties.getInstance();
        agentProperties.setVersion(version);
        // Whether the agent started at JVM init; cleared again once the kernel has started.
        agentProperties.setInPreMain(AgentEntryPoint.isRunningAtJVMInit());

        selfServiceNameResolver = new SelfServiceNameResolver();
        AgentDirectoryResolver directoryResolver = new AgentDirectoryResolver(new SysOutLogger("com.fenvetra.kernel.AgentDirectoryResolver"));
        // Made absolute so later directory lookups do not depend on the working directory. The
        // same path is passed as both the install and the base directory.
        String baseDir = new File(agentInstallDir).getAbsolutePath();
        installManager = new AgentInstallManager(version, baseDir, agentType, selfServiceNameResolver, directoryResolver, baseDir);
        agentProperties.setInstallManager(installManager);

        // Runs after the install manager is built and set on the properties, since it is handed
        // both.
        new Log4J2SetupHelper(agentProperties, installManager, this, new SysOutLogger("com.fenvetra.JavaAgent")).setup();
        // Until a node name is known, logs go under a node directory named "unknown".
        logsDir = installManager.getAgentLogDirectory(installManager.isNodeNameSet() ? installManager.getNodeDirName() : "unknown");

        bootServiceProvider = new BootServiceProvider(this);
        // the scheduler factory reads Thread's private fields: open java.lang to the agent first
        new com.fenvetra.ee.agent.appagent.java9.Java9Util(instrumentation).addOpensToAgent(Thread.class);

        kernel = new AgentKernel(installManager, new SensitiveDataScrubber(), agentProperties, version,
                selfServiceNameResolver, logsDir, instrumentation);
        kernel.start();
        // Reached only when start returns. A throwing start leaves in-premain set and initialized
        // false.
        agentProperties.setInPreMain(false);
        initialized = true;
    }

    /**
     * Stops the agent's threads; the multi-agent manager calls it when a node goes away.
     */
    public void shutdown() {
        // The volatile field is read once, so both checks below use the same kernel.
        AgentKernel k = kernel;
        if (k != null && k.getLifeCycleManager() instanceof LifeCycleManager) {
            ((LifeCycleManager) k.getLifeCycleManager()).stopServices();
        }
        if (k != null && k.getConfigManager() != null) {
            k.getConfigManager().shutdown();
        }
        // The static scheduler is shut down even when no kernel was ever created.
        com.fenvetra.ee.agent.configuration.impl.AgentSchedulerManager.shutdownNow();
        initialized = false;
    }

    @Override
    public IAgentKernel getKernel() {
        return kernel;
    }

    @Override
    public Instrumentation getInstrumentation() {
        return instrumentation;
    }

    public BootServiceProvider getBootServiceProvider() {
        return bootServiceProvider;
    }

    public ISelfServiceNameProvider getSelfServiceNameResolver() {
        return selfServiceNameResolver;
    }

    public IAgentInstallManager getInstallManager() {
        return installManager;
    }

    @Override
    public String getAgentInstallDir() {
        // Null until initialize has built the install manager; the same holds for the conf
        // directory.
        return installManager == null ? null : installManager.getInstallDir();
    }

    @Override
    public String getConfDir() {
        return installManager == null ? null : installManager.getConfDirectory();
    }

    @Override
    public String getLogsDir() {
        // Null until initialize has set it.
        return logsDir;
    }

    @Override
    public String getVersion() {
        return version;
    }
}
