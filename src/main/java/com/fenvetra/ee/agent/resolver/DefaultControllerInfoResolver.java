/*
 * Reads the controller host, port, SSL flag, keystore file name and keystore password through the
 * inherited getProperty lookups and stores them as a ControllerInfo memento rather than a full
 * ControllerInfo. run fills the memento, and getControllerInfoMemento and
 * resolutionPartiallyCompleted reflect it only after run has been called. An exception while
 * building the memento is logged as a warning and leaves the field unchanged, which on a first run
 * means null.
 */
package com.fenvetra.ee.agent.resolver;

import com.fenvetra.ee.util.httpclient.TrustManagerShouldDoDefaultValidation;
import com.fenvetra.ee.util.logging.ILogger;

/**
 * Controller info resolver that only records the controller settings read from the environment
 * and system properties; it never provides a complete ControllerInfo.
 * @see IControllerInfoResolver
 */
public class DefaultControllerInfoResolver extends ADefaultResolver implements IControllerInfoResolver {

    /**
     * Null until saveToMemento succeeds inside run; resolutionPartiallyCompleted is true exactly
     * when this is set.
     */
    private ControllerInfo.ControllerInfoMemento controllerInfoMemento;

    public DefaultControllerInfoResolver(ILogger logger) {
        super(logger);
    }

    @Override
    public ControllerInfo getControllerHostInfo() {
        // No full ControllerInfo is ever built here, so callers have to read the memento instead.
        return null;
    }

    @Override
    public ControllerInfo.ControllerInfoMemento getControllerInfoMemento() {
        return controllerInfoMemento;
    }

    @Override
    public String getName() {
        return "Default Controller Info Resolver";
    }

    @Override
    public boolean resolutionSucceeded() {
        // Stays false even after the memento is filled, so this resolver on its own never counts
        // as a complete resolution; resolutionPartiallyCompleted is the only signal of its output.
        return false;
    }

    @Override
    public boolean resolutionPartiallyCompleted() {
        return controllerInfoMemento != null;
    }

    @Override
    public boolean resolveAsync() {
        return false;
    }

    public void run() {
        logger.debug(getName() + " is running");
        // Any of these values that come back null are stored as null in the memento; nothing is
        // parsed or validated here.
        String controllerHostName = getProperty("APPDYNAMICS_CONTROLLER_HOST_NAME", "appdynamics.controller.hostName", "controller host name");
        String controllerPort = getProperty("APPDYNAMICS_CONTROLLER_PORT", "appdynamics.controller.port", "controller port");
        String sslEnabled = getProperty("APPDYNAMICS_CONTROLLER_SSL_ENABLED", "appdynamics.controller.ssl.enabled", "controller ssl enabled");
        String controllerKeystoreFileName = getProperty("APPDYNAMICS_CONTROLLER_KEYSTORE_FILENAME", "appdynamics.controller.keystoreFileName", "controller keystore filename");
        String controllerKeystorePassword = getProperty("APPDYNAMICS_CONTROLLER_KEYSTORE_PASSWORD", "appdynamics.controller.keystorePassword", "controller keystore password");

        // The try stops a failure while building the memento from escaping run, and the finally
        // still logs what was read.
        try {
            saveToMemento(controllerHostName, controllerPort,
                    sslEnabled, controllerKeystoreFileName, controllerKeystorePassword);
        }
        catch(Exception e) {
            logger.warn("Error in " + getName() + " resolving controller info", e);
        } finally {
            // The guard skips building the concatenated message when debug is off; the keystore
            // password is not part of the message.
            if (logger.isDebugEnabled()) {
                logger.debug(getName() + " finished running. Read: " +
                        " hostName: " + controllerHostName + " portNo: " + controllerPort
                        + " SSL-Enabled: " + sslEnabled
                        + " Controller keystore filename" + controllerKeystoreFileName);
            }
        }
    }

    /**
     * Only the first five constructor arguments come from the values read in run; the next nine
     * are null and the trust-manager choice is UNSPECIFIED.
     */
    private void saveToMemento(String hostName, String port, String sslEnabled,
                               String controllerKeystoreFileName, String controllerKeystorePassword) {
        controllerInfoMemento = new ControllerInfo.ControllerInfoMemento(hostName,
                                                          port,
                                                          sslEnabled,
                                                          controllerKeystoreFileName,
                                                          controllerKeystorePassword,
                                                          null,
                                                          null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        TrustManagerShouldDoDefaultValidation.UNSPECIFIED);
    }
}
