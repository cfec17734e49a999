package com.fenvetra.ee.agent.appagent.services;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.cache.SqlCacheHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Keeps each thread's transaction context, and lets the transaction monitor look at or clean up
 * the context of another thread (a thread that ended a transaction elsewhere).
 */
@Singleton
public class ThreadLocalManager {

    /**
     * The fast per-thread copy. The map below decides whether it is still valid, and its weak keys
     * let ended threads be collected.
     */
    private final ThreadLocal<IBTContext> btContext = new ThreadLocal<IBTContext>();
    /** The contexts by thread; a context cleaned up from another thread is dropped here. */
    private final Map<Thread, IBTContext> contextsByThread = Collections.synchronizedMap(new WeakHashMap<Thread, IBTContext>());
    /**
     * Copy-on-write, so a flush can iterate while other threads register holders.
     */
    private final List<SqlCacheHolder> sqlCacheHolders = new CopyOnWriteArrayList<SqlCacheHolder>();

    @Inject
    public ThreadLocalManager() {
    }

    /**
     * @return the current thread's context, created when the thread has none (or it was cleaned
     * up)
     */
    public IBTContext heavyDutyExtractOrCreateBTContext() {
        Thread current = Thread.currentThread();
        IBTContext ctx = btContext.get();
        // A context dropped from another thread still sits in this thread's ThreadLocal. The map
        // check catches that case and replaces the stale context with a new one.
        if (ctx == null || contextsByThread.get(current) != ctx) {
            ctx = new BTContext();
            btContext.set(ctx);
            contextsByThread.put(current, ctx);
        }
        return ctx;
    }

    /**
     * @return the thread's context, or null; the caller must not change it while that thread runs
     */
    public IBTContext unsafeExtractBTContext(Thread thread) {
        return contextsByThread.get(thread);
    }

    /**
     * Drops the thread's context and, when asked, the SQL caches kept for the thread.
     */
    public void unsafeCleanupThreadLocals(Thread thread, boolean flushSqlCaches) {
        // Another thread's ThreadLocal cannot be cleared from here. Removing the map entry is
        // enough: that thread's next heavyDutyExtractOrCreateBTContext sees the mismatch and
        // starts a new context.
        contextsByThread.remove(thread);
        if (thread == Thread.currentThread()) {
            btContext.remove();
        }
        if (flushSqlCaches) {
            for (SqlCacheHolder holder : sqlCacheHolders) {
                holder.flushCacheForThread(thread);
            }
        }
    }

    public void registerSqlCacheHolder(SqlCacheHolder holder) {
        sqlCacheHolders.add(holder);
    }
}
