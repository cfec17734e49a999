package com.fenvetra.ee.agent.appagent.services.snapshot.policy;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IServicePropertyListener;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotPolicy;
import com.fenvetra.ee.rest.controller.request.BTConfigurations;
import com.fenvetra.ee.util.string.StringOperations;

/**
 * When enabled, snapshots every request of the first seconds after the application (the agent)
 * started, so that slow start-up work is seen. Switched by the "enable-startup-snapshot-policy"
 * property.
 */
public class ApplicationStartupPolicy implements ISnapshotPolicy, IServicePropertyListener
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.snapshot.ApplicationStartupPolicy");

    /**
     * The window counts from when this policy object is built.
     */
    private final long startTime;
    private final int durationSeconds;
    private volatile boolean enabled;

    public ApplicationStartupPolicy(IConfigManager configManager, boolean enabled, int durationSeconds)
    {
        this.startTime = System.currentTimeMillis();
        this.enabled = enabled;
        this.durationSeconds = durationSeconds;
    }

    @Override
    public void configure(BTConfigurations globalSnapshotConfig)
    {
        // applies to every BT alike
    }

    @Override
    public SnapshotPolicy getName()
    {
        return SnapshotPolicy.APPLICATION_STARTUP;
    }

    boolean isWithinStartup(long now)
    {
        // For example, a duration of 300 gives 300000 ms. Multiplying as long avoids int overflow
        // for large durations. A duration of zero or below never matches.
        return now - startTime < durationSeconds * 1000L;
    }

    @Override
    public SnapshotTrigger startSnapshot(ICurrentTransactionContext currentTransactionContext, long transactionId)
    {
        long now = System.currentTimeMillis();
        // Once the window has passed, enabling the policy has no further effect.
        if (!enabled || !isWithinStartup(now))
        {
            return SnapshotTrigger.EMPTY_TRIGGER;
        }
        // Elapsed time is in whole seconds, truncated, so 2.9 s is reported as 2.
        return new SnapshotTrigger(true, SnapshotMessageGenerator.getMessageForApplicationStartup((int) ((now - startTime) / 1000)));
    }

    @Override
    public void servicePropertyChanged(String serviceName, String propertyName, String newPropertyValue)
    {
        // The property name is not checked, so any property sent to this listener switches the
        // policy. A value that does not parse keeps the current setting.
        enabled = StringOperations.safeParseBoolean(newPropertyValue, enabled);
        logger.info("Startup snapshot policy enabled set to " + enabled);
    }
}
