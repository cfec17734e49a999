package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Whether transactions that go on asynchronously after their entry method returns are followed to
 * their completion ("enable-async-entry-tracking"), and how long an unfinished one is waited for
 * ("async-transaction-timeout-in-ms").
 */
@Singleton
@NodePropertyListener(id = "AsyncConfiguration")
public class AsyncConfiguration
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.async2.AsyncConfiguration");

    /**
     * Volatile because config-change callbacks write these while request threads read them without
     * locking.
     */
    private volatile boolean enabled = true;
    /**
     * 5 * 60 * 1000 = 300000 ms (five minutes), the same as the property's defaultValue.
     */
    private volatile long timeoutInMillis = 5L * 60 * 1000;

    @Inject
    public AsyncConfiguration(IConfigManager configManager)
    {
        // Without a config manager no listener is registered, and the defaults above stay in
        // force.
        if (configManager != null)
        {
            configManager.registerConfigPropertyChangeListener(this);
        }
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    @NodeProperty(key = "enable-async-entry-tracking", description = "Follow transactions that continue asynchronously after their entry method returns", defaultValue = "true")
    public void setEnabled(boolean enabled)
    {
        // Logs only on an actual change, so repeated pushes of the same value stay quiet.
        if (this.enabled != enabled)
        {
            logger.info("Setting enable-async-entry-tracking to " + enabled);
            this.enabled = enabled;
        }
    }

    public long getTimeoutInMillis()
    {
        return timeoutInMillis;
    }

    @NodeProperty(key = "async-transaction-timeout-in-ms", description = "How long an asynchronous transaction is waited for", defaultValue = "300000")
    public void setTimeoutInMillis(long timeoutInMillis)
    {
        // Zero or negative values are ignored, and the previous timeout stays in force.
        if (timeoutInMillis > 0)
        {
            this.timeoutInMillis = timeoutInMillis;
        }
    }
}
