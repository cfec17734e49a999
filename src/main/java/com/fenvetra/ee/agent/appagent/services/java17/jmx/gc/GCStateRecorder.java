/*
 * Turns GC notifications into per-pool before and after used-memory figures that are stored
 * through the superclass. Each notification goes through a sequencer keyed by its sequence number.
 * For every event the sequencer returns, before-GC pools are matched by name against after-GC
 * pools, and each match goes to updateGCPoolDetail and has its pool name classified as young or
 * old generation. record returns whether at least one pool was updated.
 */
package com.fenvetra.ee.agent.appagent.services.java17.jmx.gc;

import com.fenvetra.ee.agent.appagent.services.gcvisibility.AbstractGCStateRecorder;
import com.fenvetra.ee.agent.appagent.services.gcvisibility.GCUtility;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.sun.management.GarbageCollectionNotificationInfo;
import com.sun.management.GcInfo;

import java.lang.management.MemoryUsage;
import java.util.List;
import java.util.Map;

@SuppressWarnings("restriction")
public class GCStateRecorder extends AbstractGCStateRecorder<GarbageCollectionNotificationInfo>
{
    private final static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.JmxGcService.GCStateRecorder");

    /**
     * The list returned by updateAndPull decides which events get processed, and it can hold none,
     * one or several.
     */
    private final EventSequencer<GarbageCollectionNotificationInfo> sequencer =
        new LatestEntrySequencer<GarbageCollectionNotificationInfo>();

    GCStateRecorder()
    {
        super();

    }

    @SuppressWarnings("restriction")
    public boolean record(long id,long ts,GarbageCollectionNotificationInfo receivedgcInfo)
    {
        // Turns true once any pool in any returned event has both before and after usage; it stays
        // false for null input, an empty sequencer result, a null GcInfo, or pools missing after
        // GC.
        boolean isAnUpdate=false;
        if (receivedgcInfo != null)
        {
             List<SequencedEvent<GarbageCollectionNotificationInfo>> infos=sequencer.updateAndPull(id, receivedgcInfo);
             // An empty result is only logged; the loop below then runs zero times and false is
             // returned.
             if(infos.size()==0)
             {
                 logger.warn("Out of sequence GarbageCollectionNotificationInfo received - Hence filtered by the sequencer. id= "+id);
             }
             for(SequencedEvent<GarbageCollectionNotificationInfo> info:infos)
             {
                 GarbageCollectionNotificationInfo gcNotificationInfo=info.event;
                 GcInfo gcInfo = gcNotificationInfo.getGcInfo();
                 if (gcInfo != null)
                 {
                     Map<String, MemoryUsage> beforeMemoryUsage = gcInfo.getMemoryUsageBeforeGc();
                     Map<String, MemoryUsage> afterMemoryUsage = gcInfo.getMemoryUsageAfterGc();

                     // Driven by the before-GC names, so a pool present only in the after-GC map
                     // is never visited.
                     for (String key : beforeMemoryUsage.keySet()) {
                         MemoryUsage before = beforeMemoryUsage.get(key);
                         MemoryUsage after = afterMemoryUsage.get(key);
                         if (after != null) {
                             long used_beforegc = before.getUsed ();
                             long used_aftergc = after.getUsed ();
                             updateGCPoolDetail(key, used_beforegc, used_aftergc);
                             categorizePoolkey(key);
                             isAnUpdate=true;
                         } else
                             logger.warn(" Inconsistent GarbageCollectionNotificationInfo observered a"+
                             		"nd hence failed to extract gc event metric - Unable to get the afterMemoryUsage");
                     }
                 }
             }
        }
        return isAnUpdate;
    }

    /**
     * Fills the superclass fields ygPoolkey and ogPoolkey from pool names. While either field is
     * null, every key is tested, so a later young pool replaces an earlier ygPoolkey. Once both
     * are non-null, no key is examined again: young "A" then old "B" sets both, and a third young
     * key "C" changes nothing.
     */
    private void categorizePoolkey(String key)
    {
           //categorize pool key
            if(ygPoolkey ==null || ogPoolkey==null){
                if(GCUtility.isYoungGenPool(key)){
                    ygPoolkey = key;
                } else if(GCUtility.isOldGenPool(key)) {
                    ogPoolkey = key;
                }
            }
    }
}
