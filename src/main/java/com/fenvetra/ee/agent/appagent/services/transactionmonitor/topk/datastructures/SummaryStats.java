package com.fenvetra.ee.agent.appagent.services.transactionmonitor.topk.datastructures;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TopSummaryStatsItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The calls made to one backend in one reporting interval, aggregated by detail (query, URL...).
 * getTopKByTime returns the TOP_K details with the most total time.
 */
public class SummaryStats
{
    public static final int TOP_K = 10;

    private final String toComponentId;
    private final String exitCallName;
    private final int maxDetails;
    /**
     * LinkedHashMap keeps details in first-seen order. Collections.sort is stable, so details with
     * equal total time stay in that order.
     */
    private final Map<String, Tuple> tuples = new LinkedHashMap<String, Tuple>();

    public SummaryStats(String toComponentId, String exitCallName, int maxDetails)
    {
        this.toComponentId = toComponentId;
        this.exitCallName = exitCallName;
        this.maxDetails = maxDetails;
    }

    /**
     * Adds calls for one detail. A max or min of -1 means not measured: the per-call average is
     * used instead.
     */
    public void add(String detail, String snapshotGuid, int count, int timeTaken, int maxTimeTaken, int minTimeTaken)
    {
        Tuple t = tuples.get(detail);
        if (t == null)
        {
            // Once maxDetails details are tracked, a new detail is dropped whole; details already
            // tracked still accumulate.
            if (tuples.size() >= maxDetails)
            {
                return;
            }
            t = new Tuple(detail);
            tuples.put(detail, t);
        }
        // count must be positive. Example: 3 calls totalling 10 give an average of 3 (integer
        // division), which stands in for an unmeasured max or min.
        int average = timeTaken / count;
        int max = maxTimeTaken < 0 ? average : maxTimeTaken;
        int min = minTimeTaken < 0 ? average : minTimeTaken;
        t.count += count;
        t.totalTime += timeTaken;
        t.maxTime = Math.max(t.maxTime, max);
        // minTime starts at -1, meaning nothing seen yet, so the first batch sets it instead of
        // taking min(-1, x).
        t.minTime = t.minTime < 0 ? min : Math.min(t.minTime, min);
        if (snapshotGuid != null)
        {
            // The latest non-null snapshot wins; a null one keeps the earlier snapshot.
            t.snapshotGuid = snapshotGuid;
        }
    }

    public int size()
    {
        return tuples.size();
    }

    public List<TopSummaryStatsItem> getTopKByTime(long startTime)
    {
        List<Tuple> sorted = new ArrayList<Tuple>(tuples.values());
        Collections.sort(sorted, new Comparator<Tuple>()
        {
            @Override
            public int compare(Tuple a, Tuple b)
            {
                // Descending by total time. Long.compare avoids the overflow a subtraction of two
                // long totals could cause.
                return Long.compare(b.totalTime, a.totalTime);
            }
        });
        List<TopSummaryStatsItem> items = new ArrayList<TopSummaryStatsItem>();
        // At most TOP_K items, fewer when fewer details were seen.
        for (int i = 0; i < sorted.size() && i < TOP_K; i++)
        {
            Tuple t = sorted.get(i);
            TopSummaryStatsItem item = new TopSummaryStatsItem();
            item.setToComponentId(toComponentId);
            item.setExitCallName(exitCallName);
            item.setDetail(t.detail);
            item.setSnapshotGuid(t.snapshotGuid);
            item.setCount(t.count);
            item.setTotalTime(t.totalTime);
            item.setMaxTime(t.maxTime);
            item.setMinTime(t.minTime);
            // Every item carries the interval start the caller passes in.
            item.setStartTime(startTime);
            items.add(item);
        }
        return items;
    }

    private static final class Tuple
    {
        final String detail;
        String snapshotGuid;
        int count;
        long totalTime;
        int maxTime;
        int minTime = -1;

        Tuple(String detail)
        {
            this.detail = detail;
        }
    }
}
