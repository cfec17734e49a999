package com.fenvetra.ee.agent.appagent.kernel.config.xml;

import com.fenvetra.ee.agent.appagent.kernel.IAgentInstallManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds the configuration files the kernel reads at start. A file in the node's own conf directory
 * (under the runtime directory) wins over one in the runtime conf directory, which wins over the
 * install's conf directory.
 */
public class ConfigFileLocator {

    public static final String APP_AGENT_CONFIG_FILE = "app-agent-config.xml";
    public static final String CONTROLLER_INFO_FILE = "controller-info.xml";

    private final IAgentInstallManager installManager;

    public ConfigFileLocator(IAgentInstallManager installManager) {
        this.installManager = installManager;
    }

    /**
     * @return the directories searched, most specific first, without repeats
     */
    public List<File> getConfDirectories() {
        List<File> dirs = new ArrayList<File>();
        String runtimeConf = installManager.getRuntimeConfDirectory();
        // The node directory is used only when a node name is set and it has a directory name; it
        // sits under the runtime conf directory.
        if (runtimeConf != null && installManager.isNodeNameSet() && installManager.getNodeDirName() != null) {
            add(dirs, new File(runtimeConf, installManager.getNodeDirName()));
        }
        if (runtimeConf != null) {
            add(dirs, new File(runtimeConf));
        }
        if (installManager.getConfDirectory() != null) {
            add(dirs, new File(installManager.getConfDirectory()));
        }
        return dirs;
    }

    private static void add(List<File> dirs, File dir) {
        // Comparing absolute files drops a directory given once relative and once absolute; paths
        // are not canonicalized, so links or ".." still count as different.
        File abs = dir.getAbsoluteFile();
        if (!dirs.contains(abs)) {
            dirs.add(abs);
        }
    }

    /**
     * @return the first readable file of that name in the searched directories, or null
     */
    public File locate(String fileName) {
        for (File dir : getConfDirectories()) {
            File f = new File(dir, fileName);
            // A missing, unreadable or non-file entry is skipped and the search goes on to the
            // next directory.
            if (f.isFile() && f.canRead()) {
                return f;
            }
        }
        return null;
    }

    public File getAppAgentConfigFile() {
        return locate(APP_AGENT_CONFIG_FILE);
    }

    /**
     * @return every readable controller-info.xml, most specific first
     */
    public List<File> getControllerInfoFiles() {
        // Unlike locate(), every match is kept; an empty list means none was readable.
        List<File> files = new ArrayList<File>();
        for (File dir : getConfDirectories()) {
            File f = new File(dir, CONTROLLER_INFO_FILE);
            if (f.isFile() && f.canRead()) {
                files.add(f);
            }
        }
        return files;
    }
}
