package com.fenvetra.ee.agent.appagent.services.gcvisibility;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Tracks per-pool before/after GC usage; subclasses decide how a GC notification of type T maps to
 * pool updates via record.
 */
public abstract class AbstractGCStateRecorder<T> {

    private Lock lock = new ReentrantLock();
    
    // pool name/ gc details
    private ConcurrentHashMap<String, GCDetail> pooldetails = new ConcurrentHashMap<String, GCDetail>();
    
    protected volatile String ygPoolkey;
    protected volatile String ogPoolkey;
    
    public abstract boolean record(long startTimeMS, long endTimeMS, T gcinfo);
    
    public GCDetail getPoolDetail(String poolkey) {
        return this.pooldetails.get(poolkey);
    }
    
    /**
     * The lock makes get-or-create plus update atomic, so two threads recording the same new pool
     * never create two GCDetail objects and lose one update.
     */
    protected void updateGCPoolDetail(String poolkey, long beforeGCUsageBytesMemUsed, long afterGCUsageBytesMemUsed) {
        try{
            lock.lock();
            
            GCDetail gcdetail = this.pooldetails.get(poolkey);

            if(gcdetail == null){
                gcdetail = new GCDetail();
                
                this.pooldetails.put(poolkey, gcdetail);
            }

            gcdetail.update(beforeGCUsageBytesMemUsed, afterGCUsageBytesMemUsed);
        }finally{
            lock.unlock();
        }
    }
    
    /**
     * Throws or copies null if no event has been recorded yet for ygPoolkey, since getPoolDetail
     * returns null for an unknown key.
     */
    public GCDetail getYoungGenDetails(){
        // the gcdetail object get updated by update method above concurrently
        // we return a copy
        return new GCDetail(getPoolDetail(ygPoolkey));
    }
    
    public GCDetail getTenuredGenDetails(){
        // the gcdetail object get updated by update method above concurrently
        // we return a copy
        return new GCDetail(getPoolDetail(ogPoolkey));
    }
}
