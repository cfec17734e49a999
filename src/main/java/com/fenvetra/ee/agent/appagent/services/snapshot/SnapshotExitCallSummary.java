package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotService;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

import java.util.ArrayList;
import java.util.List;

/**
 * The exit calls a snapshot reports, in the order they were made, up to the snapshot service's
 * maximum number of exit calls; calls beyond it are counted but dropped.
 */
public class SnapshotExitCallSummary
{
    private static final SnapshotExitCall[] EMPTY = new SnapshotExitCall[0];

    private final ITransactionSnapshotService snapshotService;
    private final List<SnapshotExitCall> exitCalls = new ArrayList<SnapshotExitCall>();
    private int droppedExitCalls;

    public SnapshotExitCallSummary(ITransactionSnapshotService snapshotService)
    {
        this.snapshotService = snapshotService;
    }

    private int getLimit()
    {
        // With no service there is no cap. Otherwise the limit is read on every add, so a changed
        // maximum applies from the next call on. A limit of 0 or less drops every call.
        return snapshotService == null ? Integer.MAX_VALUE : snapshotService.getMaxExitCalls();
    }

    public synchronized void addToExitCalls(SnapshotExitCall exitCall)
    {
        if (exitCall == null)
        {
            return;
        }
        // Once the list is full, later calls are only counted. The calls already kept stay, so the
        // list holds the first calls made.
        if (exitCalls.size() >= getLimit())
        {
            droppedExitCalls++;
            return;
        }
        exitCalls.add(exitCall);
    }

    public synchronized SnapshotExitCall[] getExitCalls()
    {
        // Every empty summary returns the one shared zero-length array. Otherwise callers get a
        // new array, so changing it leaves the list untouched.
        return exitCalls.isEmpty() ? EMPTY : exitCalls.toArray(new SnapshotExitCall[exitCalls.size()]);
    }

    public synchronized int getDroppedExitCalls()
    {
        return droppedExitCalls;
    }
}
