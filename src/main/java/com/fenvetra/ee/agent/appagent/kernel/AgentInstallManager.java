/*
 * Holds the agent's installation layout: install, base, conf and runtime directories, node name
 * state, version and a few flags. The constructor derives the fixed conf paths, then hands itself
 * to AgentInstallManagerHelper before the runtime conf directory is chosen, so values the helper
 * sets through the public setters are in place by then. After construction, callers read paths
 * through the IAgentInstallManager getters, and the log directory is rebuilt on each call from the
 * current runtime dir and the directory resolver.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.config.AgentDirectoryResolver;
import com.fenvetra.ee.agent.resolver.ISelfServiceNameProvider;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.controller.api.constants.AgentType;
import com.fenvetra.ee.util.logging.ILogger;

import java.io.File;

public class AgentInstallManager implements IAgentInstallManager
{
    /**
     * The logger for this class.
     */
    protected static ILogger logger = AgentInstallManagerHelper.getAgentInstallManagerLogger();
    
    private final AgentType agentType;

    private final String baseDir;
    private final String installDir;
    private String nodeDirName;
    private String agentRuntimeDir;
    private boolean nodeNameSet;
    private String agentVersion;
    private final AgentDirectoryResolver directoryResolver;
    private boolean dataPipelineEnabled;
    private final String confDirectory;
    private final String baseConfDirectory;
    private final String agentRuntimeConfDirectory;
    private boolean agentRuntimeDirConfigured;
    /**
     * Static, so isUnableToRegister on any instance reports the value stored by the most recent
     * constructor.
     */
    private static boolean unableToRegister;
    
    public AgentInstallManager(final String version, final String agentInstallDir, final AgentType agentType,
                               final ISelfServiceNameProvider selfServiceNameResolver,
                               final AgentDirectoryResolver directoryResolver, final String baseDir)
    {
        this.agentVersion = version;
        this.installDir = agentInstallDir;
        this.agentType = agentType;
        this.baseDir = baseDir;
        // Example: baseDir "/opt/agent" gives "/opt/agent/conf" with a "/" separator; unlike
        // confDirectory, this path is not passed through the directory resolver.
        this.baseConfDirectory = this.baseDir + File.separator + "conf";
        // The install dir's conf path goes through the resolver, and the resolver's result, not
        // the raw path, is what getConfDirectory returns.
        this.confDirectory = directoryResolver.getConfDir(agentInstallDir + File.separator + "conf");
        this.directoryResolver = directoryResolver;

        // Must run before the runtime conf directory is computed: the helper receives this, and
        // any runtime dir or configured flag it sets through the setters is read in the next step.
        this.unableToRegister = AgentInstallManagerHelper.setupJavaSpecificInfo(this, agentInstallDir,
                selfServiceNameResolver, baseDir);

        // When the runtime dir is marked configured, conf sits under it, e.g. "/var/agent" gives
        // "/var/agent/conf"; otherwise the resolved install conf directory is reused. The result
        // is fixed here, so later calls to the setters do not change it.
        this.agentRuntimeConfDirectory = (agentRuntimeDirConfigured ? agentRuntimeDir + File.separator + "conf" : confDirectory);
        logger.info("Agent runtime conf directory set to " + agentRuntimeConfDirectory);
    }

    @Override
    public AgentType getAgentType() {
        return this.agentType;
    }

    /**
     *
     * @return string that describes the agent delegate
     */
    public String getAgentDescription(){
        return AgentDelegateFactory.getAgentDelegate().getAgentDescription();
    }

    public void setNodeDirName(String nodeDirName){
        this.nodeDirName = nodeDirName;
    }

    @Override
    public String getNodeDirName() {
        return nodeDirName;
    }

    public void setAgentRuntimeDir(final String agentRuntimeDir){
        this.agentRuntimeDir = agentRuntimeDir;
    }

    @Override
    public String getAgentRuntimeDir() {
        return agentRuntimeDir;
    }

    @Override
    public String getInstallDir()
    {
        return installDir;
    }

    @Override
    public String getBaseDir()
    {
        return baseDir;
    }

    @Override
    public String getBaseConfDirectory()
    {
        return baseConfDirectory;
    }

    @Override
    public String getConfDirectory()
    {
        return confDirectory;
    }

    @Override
    public boolean isDataPipelineEnabled()
    {
        return dataPipelineEnabled;
    }

    public void setDataPipelineEnabled(final boolean dataPipelineEnabled)
    {
        this.dataPipelineEnabled = dataPipelineEnabled;
    }
    
    @Override
    public String getAgentLogDirectory(String mopNodeName)
    {
        // Example: runtime dir "/opt/a" and node "n1" give "/opt/a/logs"; if the resolver returns
        // that unchanged, the node name is appended below to give "/opt/a/logs/n1".
        String logDir = agentRuntimeDir + File.separator + "logs";

        logDir = this.directoryResolver.getLogDir(logDir);
        // A plain string suffix test: a resolved path already ending in the node name is returned
        // as is, so the name is not appended twice.
        if (!logDir.endsWith(mopNodeName))
        {
            logDir = logDir + File.separator + mopNodeName;
        }

        return logDir;
    }
    
    public void setNodeNameSet(boolean nodeNameSet){
        this.nodeNameSet = nodeNameSet;
    }

    @Override
    public boolean isNodeNameSet()
    {
        return nodeNameSet;
    }
    
    @Override
    public void setNodeName(String nodeName)
    {
        // Node directory setup is left to the helper, which receives this and so can update the
        // node fields through the setters.
        AgentInstallManagerHelper.initNodeDir(this,nodeName);
    }   
    
    /**
     * The current version of the agent (ie. the version of the installed bits).
     */
    @Override
    public String getVersion()
    {
        return this.agentVersion;
    }
    
    @Override
    public synchronized void resetLoggerToLog4jLogger()
    {
        logger = ADLoggerFactory.getLogger("com.fenvetra.AgentInstallManager");
    }
    
    @Override
    public boolean isUnableToRegister()
    {
        return this.unableToRegister;
    }

    @Override
    public IAgentDirectoryResolver getAgentDirectoryResolver() {
        return this.directoryResolver;
    }

    @Override
    public void setAgentRuntimeDirConfigured(boolean agentRuntimeDirConfigured) {
        this.agentRuntimeDirConfigured = agentRuntimeDirConfigured;
    }

    @Override
    public String getRuntimeConfDirectory() {
        return agentRuntimeConfDirectory;
    }
}
