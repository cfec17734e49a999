package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akka;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Node properties of the Akka actor instrumentation: whether messages between local actors continue the sending transaction
 * (enable-akka-local-actor-correlation, on by default) and whether messages to remote actors are reported as exits and
 * received remote messages as entry points (enable-akka-remote-monitoring, on by default).
 */
@Singleton
@NodePropertyListener(id = "AkkaConfiguration")
public class AkkaConfiguration {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.scala.akka.AkkaConfiguration");

    static final String LOCALACTORCORRELATIONENABLED_PROPERTY = "enable-akka-local-actor-correlation";
    static final String REMOTEMONITORINGENABLED_PROPERTY = "enable-akka-remote-monitoring";

    /**
     * Both flags may be written and read on different threads; volatile makes a new value visible
     * to readers without locking. They start true to match the declared defaults before any value
     * is applied.
     */
    private volatile boolean localActorCorrelationEnabled = true;
    private volatile boolean remoteMonitoringEnabled = true;

    @Inject
    public AkkaConfiguration(IConfigManager configManager) {
        // This instance is handed to the config manager from its own constructor, so both fields
        // are already initialized when that happens.
        configManager.registerConfigPropertyChangeListener(this);
    }

    @NodeProperty(key = LOCALACTORCORRELATIONENABLED_PROPERTY, defaultValue = "true", description = "Continue transactions across local Akka actor messages")
    public void setLocalActorCorrelationEnabled(boolean value) {
        // Logs only on an actual change, so repeated pushes of the same value stay quiet and
        // applying the default true logs nothing.
        if (this.localActorCorrelationEnabled != value) {
            logger.info(LOCALACTORCORRELATIONENABLED_PROPERTY + " = " + value);
        }
        this.localActorCorrelationEnabled = value;
    }

    public boolean isLocalActorCorrelationEnabled() {
        return localActorCorrelationEnabled;
    }

    @NodeProperty(key = REMOTEMONITORINGENABLED_PROPERTY, defaultValue = "true", description = "Report remote Akka actor messages as exits and entry points")
    public void setRemoteMonitoringEnabled(boolean value) {
        // As for the local flag: only a real change is logged.
        if (this.remoteMonitoringEnabled != value) {
            logger.info(REMOTEMONITORINGENABLED_PROPERTY + " = " + value);
        }
        this.remoteMonitoringEnabled = value;
    }

    public boolean isRemoteMonitoringEnabled() {
        return remoteMonitoringEnabled;
    }
}
