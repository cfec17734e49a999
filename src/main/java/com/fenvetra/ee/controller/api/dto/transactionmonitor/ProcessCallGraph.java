package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import java.util.List;

/**
 * The call graph of a process snapshot: its root elements and the flat element queue they were built from.
 */
public class ProcessCallGraph implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    private CallElement[] roots;

    /**
     * Set on its own. Nothing here keeps it equal to roots.length.
     */
    private int numRoots;

    /**
     * Set by hand, not taken from callElementQueue.size().
     */
    private int totalElementCount;

    /**
     * Null until set. toString prints every queued element, so the string grows with the graph.
     */
    private List<CallElement> callElementQueue;

    public ProcessCallGraph() {
    }

    public CallElement[] getRoots() {
        return roots;
    }

    public void setRoots(CallElement[] roots) {
        this.roots = roots;
    }

    public int getNumRoots() {
        return numRoots;
    }

    public void setNumRoots(int numRoots) {
        this.numRoots = numRoots;
    }

    public int getTotalElementCount() {
        return totalElementCount;
    }

    public void setTotalElementCount(int totalElementCount) {
        this.totalElementCount = totalElementCount;
    }

    public List<CallElement> getCallElementQueue() {
        return callElementQueue;
    }

    public void setCallElementQueue(List<CallElement> callElementQueue) {
        this.callElementQueue = callElementQueue;
    }

    @Override
    public String toString() {
        return "ProcessCallGraph[" + "roots=" + java.util.Arrays.toString(roots) + ", " + "numRoots=" + numRoots + ", " + "totalElementCount=" + totalElementCount + ", " + "callElementQueue=" + callElementQueue + "]";
    }
}
