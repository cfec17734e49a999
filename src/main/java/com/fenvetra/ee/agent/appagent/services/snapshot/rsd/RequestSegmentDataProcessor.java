package com.fenvetra.ee.agent.appagent.services.snapshot.rsd;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentSegmentData;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IRequestDataGatherer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLinkHelper;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestSegmentData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestUserExperience;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionSnapshotData;
import com.fenvetra.ee.util.enums.EnumHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Turns finished snapshots into the request segment data the controller stores: the request's
 * identity (BT, request GUID, node, caller chain), its timing and user experience, the policy and
 * reason as summary, the snapshot's properties and user data as business data, its exit calls, its
 * call graph, and what the request's data gatherers collected.
 */
@Singleton
public class RequestSegmentDataProcessor
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.snapshot.RequestSegmentDataProcessor");

    @Inject
    public RequestSegmentDataProcessor()
    {
    }

    /**
     * Lets every data gatherer of the segment fill the request segment data.
     */
    public void addDataFromGatherers(RequestSegmentData rsd, CurrentSegmentData currentSegmentData)
    {
        // Null segment data or a null gatherer list adds nothing.
        if (currentSegmentData == null || currentSegmentData.getDataGatherers() == null)
        {
            return;
        }
        for (IRequestDataGatherer gatherer : currentSegmentData.getDataGatherers())
        {
            if (gatherer == null)
            {
                continue;
            }
            // A failing gatherer is logged and skipped, so the others still fill their part and
            // the caller still gets its data.
            try
            {
                gatherer.fillRsd(currentSegmentData, rsd);
            }
            catch (Throwable t)
            {
                logger.warn("Data gatherer " + gatherer + " failed", t);
            }
        }
    }

    public RequestSegmentData createRequestSegmentData(Snapshot snapshot, IConfigurationChannel configChannel)
    {
        RequestSegmentData rsd = new RequestSegmentData();
        rsd.setRequestGUID(snapshot.getRequestGUID());
        rsd.setBusinessTransactionId(snapshot.getTransactionId());
        rsd.setLocalStartTime(snapshot.getStartTime());
        // Without a channel, the server start time and the component and node ids stay unset.
        if (configChannel != null)
        {
            // The controller's clock is used when a skew handler exists. Otherwise it falls back
            // to the local start time.
            rsd.setServerStartTime(configChannel.getSkewHandler() != null
                    ? configChannel.getSkewHandler().adjustWithSkew(snapshot.getStartTime()) : snapshot.getStartTime());
            rsd.setApplicationComponentId(configChannel.getComponentID());
            rsd.setApplicationComponentNodeId(configChannel.getNodeID());
        }
        rsd.setTimeTakenInMilliSecs(snapshot.getTimeTaken());
        // An empty caller chain marks the first tier. The chain text is only set for later tiers.
        rsd.setFirstInChain(snapshot.getCallerChain().isEmpty());
        if (!snapshot.getCallerChain().isEmpty())
        {
            rsd.setCallChain(ComponentLinkHelper.convertToString(snapshot.getCallerChain()));
        }
        if (snapshot.isDelayedSnapshot())
        {
            rsd.setDelayedDeepDive(true);
            rsd.setDelayedDeepDiveOffSet(snapshot.getOffsetFromStart());
        }

        // With policy P, reason "On demand" and error E the summary is "[P] On demand - E". The
        // error part needs both the error flag and a non-null string.
        StringBuilder summary = new StringBuilder("[").append(snapshot.getPolicy()).append("]");
        if (snapshot.getReason() != null)
        {
            summary.append(' ').append(snapshot.getReason());
        }
        if (snapshot.isErrorOccurred() && snapshot.getErrorString() != null)
        {
            summary.append(" - ").append(snapshot.getErrorString());
        }
        rsd.setSummary(summary.toString());

        // This defaults from the error flag. The segment's own experience wins when set.
        RequestUserExperience experience = snapshot.isErrorOccurred() ? RequestUserExperience.ERROR : RequestUserExperience.NORMAL;
        CurrentSegmentData csd = snapshot.getCurrentSegmentData();
        if (csd != null)
        {
            if (csd.getUserExperience() != null)
            {
                experience = csd.getUserExperience();
            }
            addDataFromGatherers(rsd, csd);
        }
        // This is written after the gatherers run, so it replaces any experience a gatherer put on
        // the request segment data.
        rsd.setUserExperience(EnumHelper.getName(experience, experience));

        // Properties come first, then user data. A name found in both appears twice, in that
        // order.
        List<NameValuePair> businessData = new ArrayList<NameValuePair>();
        for (Map.Entry<String, String> property : snapshot.getProperties().entrySet())
        {
            businessData.add(new NameValuePair(property.getKey(), property.getValue()));
        }
        if (csd != null && csd.getUserData() != null)
        {
            for (Map.Entry<String, String> entry : csd.getUserData().entrySet())
            {
                businessData.add(new NameValuePair(entry.getKey(), entry.getValue()));
            }
        }
        rsd.setBusinessData(businessData.isEmpty() ? NameValuePair.EMPTY_NAME_VALUE_PAIR_ARRAY
                : businessData.toArray(new NameValuePair[businessData.size()]));

        rsd.setSnapshotExitCalls(snapshot.getExitCallSummary().getExitCalls());
        // Without a call graph, no snapshot data object is attached.
        if (snapshot.getCallGraph() != null)
        {
            TransactionSnapshotData snapshotData = new TransactionSnapshotData();
            snapshotData.setCallGraph(snapshot.getCallGraph());
            rsd.setSnapshotData(snapshotData);
        }
        return rsd;
    }
}
