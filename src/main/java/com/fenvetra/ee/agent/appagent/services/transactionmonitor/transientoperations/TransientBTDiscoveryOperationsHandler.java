package com.fenvetra.ee.agent.appagent.services.transactionmonitor.transientoperations;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.transientoperations.btdiscoveryhandler.ExitPointStackReporter;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Runs transient BT discovery sessions. A session lasts until its end time; while it runs,
 * reported objects are kept by reporter kind, exit point stacks at most the session's maximum,
 * until the session's results are collected.
 */
@Singleton
public class TransientBTDiscoveryOperationsHandler implements ITransientBTDiscoveryOperationsHandler
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.transientevent.bt.TransientBTDiscoveryOperationsHandler");

    public static final int DEFAULT_MAX_EXIT_POINT_REPORTS = 100;
    public static final int MAX_REPORTS_PER_KIND = 1000;

    /**
     * The settings of a running session.
     */
    public static final class SessionConfig
    {
        private final String sessionId;
        private final long endTime;
        private final int maxExitPointReports;

        public SessionConfig(String sessionId, long endTime, int maxExitPointReports)
        {
            this.sessionId = sessionId;
            this.endTime = endTime;
            this.maxExitPointReports = maxExitPointReports;
        }

        public String getSessionId()
        {
            return sessionId;
        }

        public long getEndTime()
        {
            return endTime;
        }

        public int getMaxExitPointReports()
        {
            return maxExitPointReports;
        }
    }

    /**
     * volatile, so getTransientBTDiscoveryConfig can read it without the lock; every write happens
     * under the lock.
     */
    private volatile SessionConfig config;
    private final Map<Class<?>, List<Object>> reports = new LinkedHashMap<Class<?>, List<Object>>();

    @Inject
    public TransientBTDiscoveryOperationsHandler()
    {
    }

    public synchronized void startSession(String sessionId, long durationMillis, int maxExitPointReports)
    {
        // Reports left over from a previous session are discarded when a new one starts.
        reports.clear();
        // Example: started at 1,000 ms with a duration of 60,000 ms, the session ends at 61,000
        // ms. A maximum of zero or less falls back to DEFAULT_MAX_EXIT_POINT_REPORTS (100).
        config = new SessionConfig(sessionId, System.currentTimeMillis() + durationMillis,
                maxExitPointReports > 0 ? maxExitPointReports : DEFAULT_MAX_EXIT_POINT_REPORTS);
        logger.info("Transient BT discovery session " + sessionId + " started for " + durationMillis + " ms");
    }

    public synchronized void stopSession()
    {
        // Reports are not cleared here; they stay until drained or until the next session starts.
        config = null;
    }

    @Override
    public SessionConfig getTransientBTDiscoveryConfig()
    {
        SessionConfig current = config;
        // A session counts as over from its end time on (<=). The first read after that stops it
        // and returns null.
        if (current != null && current.getEndTime() <= System.currentTimeMillis())
        {
            stopSession();
            return null;
        }
        return current;
    }

    @Override
    public boolean isTransientOperationsSessionActive()
    {
        return getTransientBTDiscoveryConfig() != null;
    }

    @Override
    public synchronized boolean isExitPointReportingLimitReached()
    {
        SessionConfig current = config;
        if (current == null)
        {
            // With no session, the limit counts as reached, so no stacks are taken.
            return true;
        }
        List<Object> stacks = reports.get(ExitPointStackReporter.class);
        // Only stacks reported under ExitPointStackReporter count toward the session's maximum.
        return stacks != null && stacks.size() >= current.getMaxExitPointReports();
    }

    @Override
    public synchronized boolean reportObject(Object reported, Class<?> reporter)
    {
        // The activity check also handles expiry and may call stopSession. That works here because
        // Java monitors are reentrant for the thread already holding the lock.
        if (reported == null || reporter == null || !isTransientOperationsSessionActive())
        {
            return false;
        }
        List<Object> kind = reports.get(reporter);
        if (kind == null)
        {
            kind = new ArrayList<Object>();
            reports.put(reporter, kind);
        }
        // Each reporter kind is capped at MAX_REPORTS_PER_KIND (1000), separately from the
        // session's exit point maximum.
        if (kind.size() >= MAX_REPORTS_PER_KIND)
        {
            return false;
        }
        kind.add(reported);
        return true;
    }

    /**
     * Takes the reports of a kind collected so far.
     */
    public synchronized List<Object> drainReports(Class<?> reporter)
    {
        // Removing the list hands it to the caller, and the next report of that kind starts a new
        // list. A kind with no reports gives an empty list.
        List<Object> kind = reports.remove(reporter);
        return kind == null ? new ArrayList<Object>() : kind;
    }
}
