package com.fenvetra.ee.agent.commonservices.timeskewhandling;

import com.fenvetra.ee.agent.commonservices.timeskewhandling.spi.ControllerTimeSkewSnapshot;
import com.fenvetra.ee.agent.commonservices.timeskewhandling.spi.IControllerTimeSkewHandler;
import com.fenvetra.ee.rest.controller.request.AControllerRequest;
import com.fenvetra.ee.util.clock.ClockUtils;
import com.fenvetra.ee.util.httpclient.SimpleHttpClientWrapper;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.logging.ILogger;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Measures the skew between the agent's clock and the controller's each time it runs, and keeps
 * it when it is larger than the tolerance; subclasses say which controller and node to ask.
 */
public abstract class AControllerTimeSkewHandler implements IControllerTimeSkewHandler, IAgentRunnable {

    /** Skews up to this many milliseconds are taken as network delay and ignored. */
    public static final long DEFAULT_SKEW_TOLERANCE_MS = 1000;

    /**
     * Holds the size of the skew after the tolerance is applied. It is written apart from the
     * snapshot, so readers should prefer the snapshot.
     */
    private final AtomicLong skew = new AtomicLong();
    private volatile boolean agentLagging;
    /**
     * Starts as NO_SKEW, so times pass through unchanged until a measurement goes beyond the
     * tolerance.
     */
    private volatile ControllerTimeSkewSnapshot snapshot = ControllerTimeSkewSnapshot.NO_SKEW;
    private final long toleranceMs;

    protected AControllerTimeSkewHandler() {
        this(DEFAULT_SKEW_TOLERANCE_MS);
    }

    protected AControllerTimeSkewHandler(long toleranceMs) {
        this.toleranceMs = toleranceMs;
    }

    public abstract String getControllerHost();

    public abstract int getControllerPort();

    public abstract String getMachineID();

    /**
     * @return the node id to send, or null before the node is registered
     */
    public abstract String getComponentNodeId();

    /**
     * @return the client to send with, or null for the request's own
     */
    public abstract SimpleHttpClientWrapper getHttpClient();

    public abstract ILogger getLogger();

    /**
     * Asks the controller for its time once.
     */
    @Override
    public void run() {
        new ControllerTimeSkewCommunicator(this).invoke();
    }

    /**
     * Takes the controller's time against the local clock; a skew within the tolerance counts as
     * none.
     */
    public void calculateSkew(long controllerTimeStamp) {
        // Positive when the controller's clock is ahead, that is, when the agent lags. Example:
        // controller 10500 and agent 10000 give 500, which is within the default 1000 ms, so the
        // skew is 0.
        long diff = controllerTimeStamp - ClockUtils.getCurrentTime();
        boolean lagging = diff > 0;
        long abs = Math.abs(diff) <= toleranceMs ? 0 : Math.abs(diff);
        ControllerTimeSkewSnapshot next = new ControllerTimeSkewSnapshot(abs, lagging);
        // Snapshot equality ignores the direction when the skew is 0, so a direction flip inside
        // the tolerance neither logs nor calls onSkewChanged.
        if (!next.equals(snapshot)) {
            getLogger().info("Controller time skew changed to " + next);
            // These three writes happen one after another, not atomically. Only the snapshot gives
            // the skew and its direction as a matching pair.
            skew.set(abs);
            agentLagging = lagging;
            snapshot = next;
            onSkewChanged();
        }
    }

    /**
     * Called after the skew changed.
     */
    protected void onSkewChanged() {
    }

    public void logRequestResponse(AControllerRequest request, AControllerRequest response) {
        getLogger().info("Current time request " + request + " answered by " + response);
    }

    /**
     * Returns the live AtomicLong itself, so callers see later updates and could also set it.
     */
    public AtomicLong getSkew() {
        return skew;
    }

    public boolean isAgentLagging() {
        return agentLagging;
    }

    @Override
    public long adjustWithSkew(long agentTimeMillis) {
        // Reads the snapshot once, so the skew and its direction always belong together even while
        // calculateSkew runs.
        return snapshot.adjustForSkew(agentTimeMillis);
    }

    @Override
    public ControllerTimeSkewSnapshot getTimeSkewSnapshot() {
        return snapshot;
    }
}
