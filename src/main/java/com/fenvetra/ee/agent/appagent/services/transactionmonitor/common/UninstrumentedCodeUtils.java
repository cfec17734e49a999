/*
 * Captures the call graph at an exit point and reports it, either to the transient BT discovery
 * handler or to the find-entry-point channel. Each graph is tagged with name-value pairs,
 * including a sample timestamp and a random GUID. The transient path depends on the handler's
 * session state and reporting limit. The find-entry-point path depends on a per-thread flag that
 * clearFlagThreadLocal resets.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety.ThreadLocalWithInitialVal;
import com.fenvetra.ee.agent.appagent.services.findentrypoint.FindEntryPointEventChannel;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.BasicCallGraphGenerator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPHost;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.transientoperations.TransientBTDiscoveryOperationsHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.transientoperations.btdiscoveryhandler.ExitPointStackReporter;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallGraph;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.clock.ClockUtils;
import com.fenvetra.ee.util.string.StringOperations;
import com.fenvetra.ee.util.uuid.UUIDUtils;

import java.util.ArrayList;

/**
 * Utilities to be used for instrumenting uninstrumented code.
 */
public class UninstrumentedCodeUtils
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.transientevent.bt.UninstrumentedCodeUtils");
    /**
     * Per-thread marker, false at first, set once a find-entry-point call graph has been captured
     * on this thread.
     */
    private final static ThreadLocal<Boolean> stackTraceFetched = new ThreadLocalWithInitialVal<Boolean>(false);
    
    /**
     * Reports the call graph of the given exit point to the transient operations handler while a transient
     * session is active and the reporting limit is not reached.
     */
    public static void reportTransientStackTraceIfEnabled(boolean noBTSepActive, 
                            TransientBTDiscoveryOperationsHandler transientBTOpHandler, 
                            BasicCallGraphGenerator callGraphGenerator,
                            String exitPointName, 
                            TransactionExitPointType exitPointType )
    {
        // Without an active session nothing is generated, so no call graph cost is paid.
        if (!transientBTOpHandler.isTransientOperationsSessionActive()) return;
        if (!transientBTOpHandler.isExitPointReportingLimitReached())
        {
            CallGraph callGraph = callGraphGenerator.getCallGraph(exitPointName, exitPointType);
            // The graph is passed to reportSnapshot before the name-value pairs are attached to
            // it.
            callGraphGenerator.reportSnapshot(callGraph);
            ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
            // The BT-OR-SEP-ACTIVE pair is added only when noBTSepActive is false, meaning a BT or
            // service endpoint is active.
            if(!noBTSepActive)
                nvps.add(new NameValuePair("BT-OR-SEP-ACTIVE", "true"));
            nvps.add(new NameValuePair("SAMPLE_TIMESTAMP", ClockUtils.getCurrentTime()));
            nvps.add(new NameValuePair("GUID", UUIDUtils.getRandomUUID()));
            callGraph.setNameValuePair(nvps.toArray(new NameValuePair[0]));

            logger.trace("Reporting Uninstrumented Stack Trace.");
            transientBTOpHandler.reportObject(callGraph, ExitPointStackReporter.class);
        } else
        {
            logger.trace("Not reporting stack trace because reporting limit is reached.");
        }
    }

    /**
     * Reports the call graph of the given exit point to the find-entry-point channel, at most once per thread
     * until the flag is cleared.
     */
    public static void reportTransientStackTraceIfFEPEnabled(
                            FindEntryPointEventChannel findEntryPointEventChannel,

                            BasicCallGraphGenerator callGraphGenerator,
                            String exitPointName,
                            TransactionExitPointType exitPointType, HTTPHost hostAndPortInfo)
    {
        // Checked before the call graph is generated, so repeat calls on the same thread cost only
        // this lookup.
        if (stackTraceFetched.get()) {
            logger.debug("Stack trace generated for this thread already "+Thread.currentThread().getName());
            return;
        }
        CallGraph callGraph = callGraphGenerator.getCallGraph(exitPointName, exitPointType);
        // Set before the event is reported, so a failure while reporting does not lead to another
        // capture on this thread.
        stackTraceFetched.set(true);

        ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
        // The URL pair is included only when host info exists and its display URL is non-empty.
        if( hostAndPortInfo != null )
        {
            String displayURL = hostAndPortInfo.getDisplayURL();
            if (StringOperations.isNotEmpty(displayURL))
            {
                nvps.add(new NameValuePair("URL", displayURL));
            }
        }
        nvps.add(new NameValuePair("exitPointType", exitPointType));
        nvps.add(new NameValuePair("SAMPLE_TIMESTAMP", ClockUtils.getCurrentTime()));
        nvps.add(new NameValuePair("GUID", UUIDUtils.getRandomUUID()));
        callGraph.setNameValuePair(nvps.toArray(new NameValuePair[0]));

        findEntryPointEventChannel.reportEvent(callGraph);
    }

    /**
     * Removing the entry returns this thread to its initial false value, so the next
     * find-entry-point call on it reports again; a pooled thread keeps the flag set until this
     * runs.
     */
    public static void clearFlagThreadLocal(){
        stackTraceFetched.remove();
    }
}
