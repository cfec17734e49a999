package com.fenvetra.ee.rest.controller.request;

/**
 * Exit call information an app agent exchanges with the controller in its configuration request:
 * the compressed unresolved calls and the time of the resolution state it has.
 */
public class AppAgentExitCallInfo extends ExitCallInfo {

    private static final long serialVersionUID = 1L;

    /**
     * Time of the resolution state the agent holds. It is zero after the no-argument constructor
     * until setTimestamp runs.
     */
    private long timestamp;

    public AppAgentExitCallInfo() {
    }

    public AppAgentExitCallInfo(int originalLength, int compressedLength, byte[] compressedResolutionInfo, long timestamp) {
        super(originalLength, compressedLength, compressedResolutionInfo);
        this.timestamp = timestamp;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
