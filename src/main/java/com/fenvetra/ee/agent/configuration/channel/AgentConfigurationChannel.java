package com.fenvetra.ee.agent.configuration.channel;

import com.fenvetra.ee.config.IConfigurationListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A configuration channel for one agent on one machine. Subclasses choose the first state; each
 * refresh runs the current state's transition.
 */
public abstract class AgentConfigurationChannel implements IConfigurationChannel {

    private final String controllerHost;
    private final int controllerPort;
    private final String machineId;
    private final String agentId;
    /**
     * Copy-on-write, so listeners can be added or removed while another thread iterates over the
     * list.
     */
    private final List<IConfigurationListener> listeners = new CopyOnWriteArrayList<IConfigurationListener>();
    /**
     * Atomic, so failures counted from different threads are not lost.
     */
    private final AtomicInteger consecutiveFailureCount = new AtomicInteger();
    /**
     * Created lazily under the channel's lock, so each channel has exactly one context.
     */
    private IConfigurationContext context;

    protected AgentConfigurationChannel(String controllerHost, int controllerPort, String machineId, String agentId) {
        this.controllerHost = controllerHost;
        this.controllerPort = controllerPort;
        this.machineId = machineId;
        this.agentId = agentId;
    }

    /**
     * @return the state a new channel starts in
     */
    protected abstract IConfigurationState createInitialState();

    @Override
    public synchronized IConfigurationContext getConfigurationContext() {
        if (context == null) {
            // createInitialState runs only once, inside the lock, on first access.
            context = new AgentConfigurationContext(this, createInitialState());
        }
        return context;
    }

    @Override
    public void refreshConfiguration() {
        IConfigurationContext ctx = getConfigurationContext();
        // Once the context says to stop polling, a refresh does nothing.
        if (!ctx.shouldStopPolling()) {
            ctx.getCurrentState().nextTransition(ctx);
        }
    }

    @Override
    public String getControllerHost() {
        return controllerHost;
    }

    @Override
    public int getControllerPort() {
        return controllerPort;
    }

    @Override
    public String getMachineId() {
        return machineId;
    }

    @Override
    public String getAgentId() {
        return agentId;
    }

    @Override
    public List<IConfigurationListener> getConfigListeners() {
        // Returns the live list, not a copy.
        return listeners;
    }

    @Override
    public void registerPropertyListener(IConfigurationListener listener) {
        listeners.add(listener);
    }

    @Override
    public void unRegisterPropertyListener(IConfigurationListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void resetConsecutiveFailureCount() {
        consecutiveFailureCount.set(0);
    }

    @Override
    public void incrementConsecutiveFailureCount() {
        consecutiveFailureCount.incrementAndGet();
    }

    @Override
    public int getConsecutiveFailureCount() {
        return consecutiveFailureCount.get();
    }
}
