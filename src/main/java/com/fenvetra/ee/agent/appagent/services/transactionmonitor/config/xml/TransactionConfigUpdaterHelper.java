/*
 * Creates the parent directory of a TransactionConfigUpdater's target file when it is missing, and
 * records a failure on TransactionMonitoringService.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.xml;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;

import java.io.File;

public class TransactionConfigUpdaterHelper {
    static void createFileIfNeeded(TransactionConfigUpdater configUpdater) {
        File file = new File(configUpdater.filePath);

        //try and create the node-conf directory if it doesn't exist
        if (!file.getParentFile().exists()) {
            // mkdirs also creates any missing ancestors; on failure the node-conf directory is
            // marked as absent, but nothing is thrown to the caller.
            if (!file.getParentFile().mkdirs()) {
                TransactionConfigUpdater.logger.info("Failed to create directory [" + file.getParentFile().getAbsolutePath() + "]");
                TransactionMonitoringService.setNodeConfDirectoryExist(false);
            } else
                TransactionConfigUpdater.logger.info("Directory [" + file.getParentFile().getAbsolutePath() + "] created");
        }
    }
}
