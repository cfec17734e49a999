package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Whether Play requests are monitored (the enable-play-monitoring node property, on by default),
 * and whether Play was seen running on an Akka or Pekko HTTP server rather than Netty.
 */
@Singleton
@NodePropertyListener(id = "PlayConfiguration")
public class PlayConfiguration {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.scala.PlayConfiguration");

    static final String ENABLE_PLAY_MONITORING = "enable-play-monitoring";

    /**
     * Volatile, so a value set by the property listener is seen by other threads without locking.
     * It starts true, like the property's default, so Play is monitored before any value arrives.
     */
    private volatile boolean playEnabled = true;
    private volatile boolean playWithAkkaServer;

    @Inject
    public PlayConfiguration() {
    }

    public void registerConfigProperties(IConfigManager configManager) {
        configManager.registerConfigPropertyChangeListener(this);
    }

    @NodeProperty(key = ENABLE_PLAY_MONITORING, defaultValue = "true", description = "Sets whether Play framework requests are monitored")
    public void setPlayEnabled(boolean playEnabled) {
        // Logs only on an actual change, but the value is stored either way.
        if (this.playEnabled != playEnabled) {
            logger.info("Play monitoring " + (playEnabled ? "enabled" : "disabled"));
        }
        this.playEnabled = playEnabled;
    }

    public boolean isPlayEnabled() {
        return playEnabled;
    }

    /**
     * Records, from a live request, that Play runs on an Akka/Pekko server.
     */
    public void markPlayWithAkkaServerEnabled() {
        // This is a check-then-set without a lock, so two first requests may both log; the flag
        // ends true either way. Nothing shown here ever resets it to false.
        if (!playWithAkkaServer) {
            logger.info("Play is running on an Akka HTTP server");
            playWithAkkaServer = true;
        }
    }

    public boolean isPlayWithAkkaServerEnabled() {
        return playWithAkkaServer;
    }
}
