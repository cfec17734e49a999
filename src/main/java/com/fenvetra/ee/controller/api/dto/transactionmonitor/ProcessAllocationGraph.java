package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.AllocationElement;
import java.util.List;

/**
 * The allocation graph of a process snapshot: its root elements and the flat element queue.
 */
public class ProcessAllocationGraph implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    private AllocationElement[] roots;

    /**
     * Set on its own. Nothing here keeps it equal to roots.length, so readers should not assume
     * the two agree.
     */
    private int numRoots;

    /**
     * Also set by hand, not taken from the size of allocationElementQueue.
     */
    private int totalElementCount;

    /**
     * Null until set, as roots are. toString then prints "null" for both.
     */
    private List<AllocationElement> allocationElementQueue;

    public ProcessAllocationGraph() {
    }

    public AllocationElement[] getRoots() {
        return roots;
    }

    public void setRoots(AllocationElement[] roots) {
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

    public List<AllocationElement> getAllocationElementQueue() {
        return allocationElementQueue;
    }

    public void setAllocationElementQueue(List<AllocationElement> allocationElementQueue) {
        this.allocationElementQueue = allocationElementQueue;
    }

    @Override
    public String toString() {
        // Prints the whole roots array and queue, so the string grows with the graph.
        return "ProcessAllocationGraph[" + "roots=" + java.util.Arrays.toString(roots) + ", " + "numRoots=" + numRoots + ", " + "totalElementCount=" + totalElementCount + ", " + "allocationElementQueue=" + allocationElementQueue + "]";
    }
}
