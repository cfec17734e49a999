/*
 * Writes a transaction definition XML element to the configured path, or, for a .NET agent, stores
 * its string form in an in-memory store instead of writing a file. Before saving a file,
 * TransactionConfigUpdaterHelper creates the missing parent directory. Afterwards, for a Python
 * agent, the permissions of the file and the two directories above it are changed.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.xml;

import org.w3c.dom.Element;
import com.fenvetra.ee.agent.appagent.kernel.AgentProperties;
import com.fenvetra.ee.agent.appagent.kernel.config.xml.InMemoryTransactionsXMLStore;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.transactiondefinition.config.xml.boot.TagNames;
import com.fenvetra.ee.util.FileUtils;
import com.fenvetra.ee.util.xml.XMLWriteException;
import com.fenvetra.ee.util.xml.XMLWriter;

import java.io.File;
import java.io.IOException;

public class TransactionConfigUpdater implements TagNames
{
    String filePath;

    public TransactionConfigUpdater(String file) {
        filePath = file;
    }

	/**
	 * Returns the element it was given in every case; an XMLWriteException is only logged as a
	 * warning, so the result does not show whether the file was saved.
	 */
	public Element updateConfiguration(Element transactionDefinitionElement) throws XMLWriteException, IOException {

		try{
			if(AgentProperties.getInstance().isDotNet()) {
				//If agent is a .NET agent then do not persist the configuration
				//but update the in memory copy
				InMemoryTransactionsXMLStore.setTransactionXML(XMLWriter.safeGetStringRepresentationForElement(transactionDefinitionElement));
			} else {
				logger.info("Updating transactions.xml to " + filePath);
				// Must run before saveToFile so the parent directory exists; if creating it fails,
				// the save is still attempted.
				TransactionConfigUpdaterHelper.createFileIfNeeded(this);
				XMLWriter.saveToFile(transactionDefinitionElement, filePath);
				setPythonFilePermissions();
			}
		}catch (XMLWriteException ex){
			logger.warn("Could not persist transactions configuration", ex);
		}

		return transactionDefinitionElement;
	}

    private void setPythonFilePermissions() {
        // For the Python agent, change permissions of the XML file, its directory and the runtime conf directory
        if (AgentProperties.getInstance().isPythonAgent()) {
            // The first getParent gives the file's directory, and the second gives the directory
            // holding that one, which is treated as the runtime conf directory.
            String parentFilePath = new File(filePath).getParent();
            String runtimeConfDir = new File(parentFilePath).getParent();
            FileUtils.changePermissionForFile(filePath,logger);
            FileUtils.changePermissionForFile(parentFilePath,logger);
            FileUtils.changePermissionForFile(runtimeConfDir,logger);
        }
    }

    static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.TransactionConfigUpdater");
}
