package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.util.javaspecific.mutable.ADBoolean;

import java.util.Observable;
import java.util.Observer;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Development mode: while on, the agent collects everything it can (all exit calls kept, no
 * sampling) for troubleshooting. It is switched off automatically when the load of the node
 * reaches the suspend value (calls per minute). Observers are told of every change with the new
 * state as an {@link ADBoolean}.
 */
@Singleton
public class DevModeConfig extends Observable
{
    /**
     * The load, in calls per minute, at which development mode is switched off.
     */
    public static final int DEFAULT_DEV_MODE_SUSPEND_CPM = 500;

    private volatile boolean devModeEnabled;
    private volatile int devModeSuspendCPMValue = DEFAULT_DEV_MODE_SUSPEND_CPM;

    @Inject
    public DevModeConfig()
    {
    }

    public void registerDevModeChangeObserver(Observer observer)
    {
        addObserver(observer);
    }

    public int getDevModeSuspendCPMValue()
    {
        return devModeSuspendCPMValue;
    }

    public void setDevModeSuspendCPMValue(int devModeSuspendCPMValue)
    {
        // Zero or a negative value falls back to the default of 500.
        this.devModeSuspendCPMValue = devModeSuspendCPMValue > 0 ? devModeSuspendCPMValue : DEFAULT_DEV_MODE_SUSPEND_CPM;
    }

    public boolean isDevModeEnabled()
    {
        return devModeEnabled;
    }

    /**
     * Switches development mode on or off; observers are told only of an actual change.
     */
    public void updateDevModeSetting(boolean enabled)
    {
        // The compare and set happen under the lock, so only one of two concurrent identical
        // updates marks a change.
        synchronized (this)
        {
            if (devModeEnabled == enabled)
            {
                return;
            }
            devModeEnabled = enabled;
            setChanged();
        }
        // Called outside the lock so observers do not run while holding it. Observable notifies
        // only when setChanged was called, and then clears the flag.
        notifyObservers(new ADBoolean(enabled));
    }
}
