package com.fenvetra.ee.agent.appagent.kernel.boot;

/**
 * The agent-wide {@link IJavaAgentBootExtension}. The agent is taken to be in premain from its
 * start until the engine is told that premain is over (IBCIEngineService.pingForRetransformInPremain).
 */
public class JavaAgentBootExtension implements IJavaAgentBootExtension {

    private static final JavaAgentBootExtension INSTANCE = new JavaAgentBootExtension();

    /**
     * Starts true, so a caller asking before it is cleared sees premain. Volatile, so a write is
     * seen by other threads without locking.
     */
    private volatile boolean inPreMain = true;

    private JavaAgentBootExtension() {
    }

    public static IJavaAgentBootExtension getInstance() {
        return INSTANCE;
    }

    public boolean isInPreMain() {
        return inPreMain;
    }

    public void setInPreMain(boolean inPreMain) {
        this.inPreMain = inPreMain;
    }
}
