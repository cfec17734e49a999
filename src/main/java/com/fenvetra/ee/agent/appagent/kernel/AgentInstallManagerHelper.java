package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.resolver.AgentRegistrationInfo;
import com.fenvetra.ee.agent.resolver.FullAgentRegistrationInfoResolver;
import com.fenvetra.ee.agent.resolver.ISelfServiceNameProvider;
import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.logging.SysOutLogger;

import java.io.File;

/**
 * The Java agent's part of setting up the install manager: it resolves the node's names from the
 * system properties and the controller-info.xml files, and from them the node's runtime and
 * node directories.
 */
public final class AgentInstallManagerHelper {

    public static final String CONTROLLER_INFO_FILE = "controller-info.xml";
    public static final String GLOBAL_CONTROLLER_INFO_FILE = "global-controller-info.xml";

    private AgentInstallManagerHelper() {
    }

    /**
     * The install manager logs to the console until logging is set up.
     */
    public static ILogger getAgentInstallManagerLogger() {
        return new SysOutLogger("com.fenvetra.AgentInstallManager");
    }

    /**
     * Resolves the node's names and sets the install manager's runtime directory (the configured
     * one, else the base directory), node directory and data pipeline flag.
     *
     * @return true when the names are not enough to register with the controller
     */
    public static boolean setupJavaSpecificInfo(AgentInstallManager installManager, String agentInstallDir,
                                                ISelfServiceNameProvider selfServiceNameProvider, String baseDir) {
        ILogger logger = getAgentInstallManagerLogger();
        // Both paths are built as strings, so only textually equal paths count as the same file.
        String baseConf = baseDir + File.separator + "conf" + File.separator + CONTROLLER_INFO_FILE;
        String installConf = installManager.getConfDirectory() + File.separator + CONTROLLER_INFO_FILE;
        // When the two paths are equal, the file is handed over only once. Otherwise both are
        // passed, the install one first.
        FullAgentRegistrationInfoResolver resolver = baseConf.equals(installConf)
                ? new FullAgentRegistrationInfoResolver(logger, selfServiceNameProvider, installConf)
                : new FullAgentRegistrationInfoResolver(logger, selfServiceNameProvider, installConf, baseConf);
        resolver.run();
        AgentRegistrationInfo info = resolver.getAgentRegistrationInfo();

        String runtimeDir = info == null ? null : info.getAgentRuntimeDir();
        // A blank value counts as unset. The trimmed value is stored, and only then is the
        // directory marked configured.
        if (runtimeDir != null && runtimeDir.trim().length() > 0) {
            installManager.setAgentRuntimeDir(runtimeDir.trim());
            installManager.setAgentRuntimeDirConfigured(true);
        } else {
            // The base directory is used, and the configured flag is left unchanged.
            installManager.setAgentRuntimeDir(baseDir);
        }
        // Set even when no registration info was resolved.
        installManager.setDataPipelineEnabled(resolver.isDataPipelineEnabled());

        String nodeName = info == null ? null : info.getApplicationComponentNodeName();
        // "unknown" counts as no name, and the node directory and the node-name flag are left
        // unset.
        if (nodeName != null && nodeName.length() > 0 && !"unknown".equals(nodeName)) {
            initNodeDir(installManager, nodeName);
        }
        return resolver.isUnableToRegister();
    }

    /**
     * Names the node's directory after the node, with the characters a file name cannot hold
     * replaced, and marks the node name as set.
     */
    public static void initNodeDir(AgentInstallManager installManager, String nodeName) {
        installManager.setNodeDirName(toDirName(nodeName));
        installManager.setNodeNameSet(true);
    }

    static String toDirName(String nodeName) {
        // Trimmed first, so outer spaces vanish instead of becoming underscores. For example, "
        // web node:1 " becomes "web_node_1".
        return nodeName.trim().replaceAll("[\\\\/:*?\"<>|\\s]", "_");
    }

    /**
     * @return the controller-info file shared by every agent under the base directory, or null when
     * there is none
     */
    public static String getAdGlobalControllerConfigFileName(String baseDir) {
        if (baseDir == null) {
            return null;
        }
        File global = new File(baseDir + File.separator + "conf" + File.separator + GLOBAL_CONTROLLER_INFO_FILE);
        // Only a regular file counts; a directory with that name gives null.
        return global.isFile() ? global.getAbsolutePath() : null;
    }
}
