package com.fenvetra.ee.agent.appagent.services.transactionmonitor.diagnostics.userdata;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentSegmentData;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IRequestDataGatherer;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestSegmentData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ADataGathererConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * The database calls of a segment (by connection, then by query), put into the request segment
 * data as its exit calls, after those already there.
 */
public class SQLDataGatherer implements IRequestDataGatherer
{
    private final List<Map<String, SnapshotExitCall>> queries;
    private final Collection<? extends ADataGathererConfig> sqlGatherers;

    public SQLDataGatherer(List<Map<String, SnapshotExitCall>> queries, Collection<? extends ADataGathererConfig> sqlGatherers)
    {
        this.queries = queries;
        this.sqlGatherers = sqlGatherers;
    }

    /**
     * Flattens every connection's map into one list: list order first, then each map's own
     * iteration order. A null list or null map adds nothing, so the result is empty, never null.
     */
    public List<SnapshotExitCall> getExitCalls()
    {
        List<SnapshotExitCall> calls = new ArrayList<SnapshotExitCall>();
        if (queries != null)
        {
            for (Map<String, SnapshotExitCall> byQuery : queries)
            {
                if (byQuery != null)
                {
                    calls.addAll(byQuery.values());
                }
            }
        }
        return calls;
    }

    public void fillRsd(CurrentSegmentData csd, RequestSegmentData rsd)
    {
        List<SnapshotExitCall> calls = getExitCalls();
        // With nothing to add, the segment data is left untouched, even when its exit call array
        // is null.
        if (calls.isEmpty())
        {
            return;
        }
        // Existing calls are copied first so they keep their place ahead of this segment's
        // database calls. The array is replaced, not changed in place.
        List<SnapshotExitCall> all = new ArrayList<SnapshotExitCall>();
        if (rsd.getSnapshotExitCalls() != null)
        {
            for (SnapshotExitCall call : rsd.getSnapshotExitCalls())
            {
                all.add(call);
            }
        }
        all.addAll(calls);
        rsd.setSnapshotExitCalls(all.toArray(new SnapshotExitCall[all.size()]));
    }
}
