package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AExitComponent;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CorrelationHeader;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionIdentificationContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.AgentBusinessTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLink;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds correlation headers: "name=value" pairs joined by "*", as ATransactionAcceptor reads them
 * downstream. A header names the application and account, the BT (registered id, or name and entry
 * point type while it is not registered), the request guid and exit sequence, the origin timestamp
 * and the caller chain (cidfrom, cidto, etypeorder, esubtype as comma separated lists, with this
 * call's hop last). When the header would exceed the maximum size, the disabling header is sent
 * instead, so downstream tiers do not start a transaction of their own.
 */
public final class TransactionCorrelator
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.TransactionCorrelator");

    /** Longest caller chain that is still forwarded; longer chains indicate a loop. */
    public static final int MAX_CALLER_CHAIN_LENGTH = 50;

    private TransactionCorrelator()
    {
    }

    public static String getDisablingCorrelationHeader()
    {
        return CorrelationHeader.DISABLING_HEADER;
    }

    public static boolean isCallerChainTooLong(List<ComponentLink> componentLinks)
    {
        return componentLinks != null && componentLinks.size() > MAX_CALLER_CHAIN_LENGTH;
    }

    /**
     * The header for the given exit call of the context; the disabling header for a call whose
     * propagation is disabled (its backend has no component yet).
     */
    public static String getCorrelationHeader(ICurrentTransactionContext context, CurrentExitCall exitCall)
    {
        return getCorrelationHeader(context, exitCall, null, false);
    }

    static String getCorrelationHeader(ICurrentTransactionContext context, CurrentExitCall exitCall,
                                       List<ComponentLink> callerChain, boolean async)
    {
        // A missing context or exit call also gets the disabling header.
        if (context == null || exitCall == null || exitCall.isDisablePropogation())
        {
            return getDisablingCorrelationHeader();
        }
        ITransactionMonitor monitor = TransactionMonitoringService.getTransactionMonitor();
        IConfigurationChannel channel = monitor == null ? null : monitor.getConfigChannel();
        // A null caller chain means the context's chain plus a hop for this call.
        return build(context, exitCall.getExitType(), exitCall.getExitSubtype(), exitCall.getComponentID(),
                exitCall.getExitCallCounter(), false, async, exitCall.getExitComponent(), false, callerChain, channel, monitor);
    }

    public static String getCorrelationHeader(ICurrentTransactionContext context, TransactionExitPointType exitType, String exitSubtype,
                                              String toComponentId, int exitCallCounter, boolean skipDuplicateChains, boolean async,
                                              AExitComponent exitComponent, boolean doNotResolve, ITransactionMonitor monitor,
                                              IConfigurationChannel configChannel)
    {
        return build(context, exitType, exitSubtype, toComponentId, exitCallCounter, skipDuplicateChains, async, exitComponent,
                doNotResolve, null, configChannel, monitor);
    }

    public static String getCorrelationHeader(ICurrentTransactionContext context, TransactionExitPointType exitType, String exitSubtype,
                                              String toComponentId, int exitCallCounter, boolean skipDuplicateChains, boolean async,
                                              AExitComponent exitComponent, boolean doNotResolve, CorrelationEntryHeaderType headerType,
                                              IConfigurationChannel configChannel)
    {
        return build(context, exitType, exitSubtype, toComponentId, exitCallCounter, skipDuplicateChains, async, exitComponent,
                doNotResolve, null, configChannel, TransactionMonitoringService.getTransactionMonitor());
    }

    /**
     * The header of an in-process continuation: the identification context's chain, request guid
     * and BT.
     */
    public static String getCorrelationHeader(TransactionIdentificationContext tic)
    {
        ITransactionMonitor monitor = TransactionMonitoringService.getTransactionMonitor();
        IConfigurationChannel channel = monitor == null ? null : monitor.getConfigChannel();
        CorrelationHeader header = monitor == null ? new CorrelationHeader() : new CorrelationHeader(monitor);
        try
        {
            addApplicationHeaders(header, channel);
            // A BT id of 0 or below sends no BT header at all; there is no name fallback here,
            // unlike build.
            if (tic.getBtID() > 0)
            {
                header.addHeader(CorrelationHeader.BUSINESS_TRANSACTION_ID_HEADER, String.valueOf(tic.getBtID()));
            }
            addIfPresent(header, CorrelationHeader.REQUEST_GUID_HEADER, tic.getRequestGuid());
            addIfPresent(header, CorrelationHeader.ORIGIN_TIMESTAMP, tic.getSkewAdjustedOriginTimeStamp());
            addIfPresent(header, CorrelationHeader.EXIT_POINT_GUID_HEADER, tic.getPrimarySnapshotSequenceString());
            // Continuation headers do not carry the thread chain.
            addCallerChain(header, tic.getCallerChain(), false);
            if (tic.isSnapshotEnabled())
            {
                header.addHeader(CorrelationHeader.SNAPSHOT_ENABLE_HEADER, "true");
            }
            if (tic.isDoNotResolve())
            {
                header.addHeader(CorrelationHeader.DONOTRESOLVE, "true");
            }
            return header.getHeaderString();
        }
        catch (CorrelationHeaderOverSizedException e)
        {
            return overSized(monitor, e);
        }
    }

    private static String build(ICurrentTransactionContext context, TransactionExitPointType exitType, String exitSubtype,
                                String toComponentId, int exitCallCounter, boolean skipDuplicateChains, boolean async,
                                AExitComponent exitComponent, boolean doNotResolve, List<ComponentLink> givenChain,
                                IConfigurationChannel configChannel, ITransactionMonitor monitor)
    {
        if (context == null)
        {
            return getDisablingCorrelationHeader();
        }
        CorrelationHeader header = monitor == null ? new CorrelationHeader() : new CorrelationHeader(monitor);
        try
        {
            addApplicationHeaders(header, configChannel);
            if (configChannel != null)
            {
                addIfPresent(header, CorrelationHeader.NODE_ID, configChannel.getNodeIDString());
            }
            addIfPresent(header, CorrelationHeader.ORIGIN_TIMESTAMP, context.getSkewAdjustedBeginTimestamp());

            AgentBusinessTransaction bt = context.getTransaction();
            if (bt != null)
            {
                // A BT that is not registered has no id yet, so its name, entry point type and
                // component go out instead.
                if (bt.isRegistered())
                {
                    header.addHeader(CorrelationHeader.BUSINESS_TRANSACTION_ID_HEADER, String.valueOf(bt.getId()));
                }
                else
                {
                    addIfPresent(header, CorrelationHeader.BUSINESS_TRANSACTION_NAME_HEADER, bt.getInternalName());
                    addIfPresent(header, CorrelationHeader.ENTRY_POINT_TYPE_HEADER_STRING, bt.getEntryPointType());
                    header.addHeader(CorrelationHeader.BT_COMPONENT_MAPPING_HEADER, String.valueOf(bt.getComponentId()));
                }
            }
            addIfPresent(header, CorrelationHeader.REQUEST_GUID_HEADER, context.getOrCreateRequestGuid());

            String sequence = context.getCorrelatedSequenceString();
            // Example: sequence "3|1" and counter 2 give "3|1|2"; a null or empty sequence gives
            // just "2".
            header.addHeader(CorrelationHeader.EXIT_POINT_GUID_HEADER,
                    sequence == null || sequence.isEmpty() ? String.valueOf(exitCallCounter) : sequence + "|" + exitCallCounter);

            // Lets the receiving node tell which unresolved backend the call came over.
            if (exitComponent != null && !exitComponent.isResolved())
            {
                header.addHeader(CorrelationHeader.UNRESOLVED_EXIT_ID_HEADER, exitComponent.getBackendIdString());
            }

            // A new list, so adding this call's hop does not change the context's chain.
            List<ComponentLink> chain = new ArrayList<ComponentLink>();
            List<ComponentLink> base = givenChain != null ? givenChain : context.getCallerComponentList();
            if (base != null)
            {
                chain.addAll(base);
            }
            // A given chain is sent as it is, without a hop for this call.
            if (givenChain == null)
            {
                String from = configChannel == null ? null : configChannel.getComponentIDString();
                String to = toComponentId;
                // A foreign app id overrides toComponentId and carries the app id prefix;
                // otherwise toComponentId takes precedence over the backend's component.
                if (exitComponent != null && exitComponent.isComponentIsAForeignAppId())
                {
                    to = CorrelationHeader.CID_IS_APPID_PREFIX + exitComponent.getComponentIdString();
                }
                else if (to == null && exitComponent != null)
                {
                    to = exitComponent.getComponentIdString();
                }
                ComponentLink hop = new ComponentLink(from, to, exitType, exitSubtype);
                // With skipDuplicateChains, a hop equal to the last link is not added again, so
                // repeated calls over the same link do not grow the chain.
                if (!(skipDuplicateChains && !chain.isEmpty() && hop.equals(chain.get(chain.size() - 1))))
                {
                    chain.add(hop);
                }
            }
            // Checked before any chain field is written.
            if (isCallerChainTooLong(chain))
            {
                logger.debug("Caller chain too long, disabling downstream correlation");
                return getDisablingCorrelationHeader();
            }
            addCallerChain(header, chain, true);

            if (context.isSnapshotEnabled())
            {
                header.addHeader(CorrelationHeader.SNAPSHOT_ENABLE_HEADER, "true");
            }
            if (context.isDevModeEnabled())
            {
                header.addHeader(CorrelationHeader.DEV_MODE_ENABLED, "true");
            }
            if (async)
            {
                header.addHeader(CorrelationHeader.ASYNC_CALL, "true");
            }
            if (doNotResolve || context.isDoNotResolve())
            {
                header.addHeader(CorrelationHeader.DONOTRESOLVE, "true");
            }
            return header.getHeaderString();
        }
        catch (CorrelationHeaderOverSizedException e)
        {
            // Any addHeader can throw once the header would pass the size limit; the partially
            // built header is then discarded.
            return overSized(monitor, e);
        }
    }

    private static void addApplicationHeaders(CorrelationHeader header, IConfigurationChannel channel)
            throws CorrelationHeaderOverSizedException
    {
        if (channel == null)
        {
            return;
        }
        addIfPresent(header, CorrelationHeader.APPLICATION_ID, channel.getApplicationID());
        addIfPresent(header, CorrelationHeader.CONTROLLER_GUID, channel.getControllerGUID());
        addIfPresent(header, CorrelationHeader.ACCOUNT_GUID, channel.getAccountGUID());
    }

    /**
     * Writes the chain as parallel comma separated lists (and, when a link carries a thread add
     * id, the thread chain as position:id pairs).
     */
    private static void addCallerChain(CorrelationHeader header, List<ComponentLink> chain, boolean withThreadChain)
            throws CorrelationHeaderOverSizedException
    {
        if (chain == null || chain.isEmpty())
        {
            return;
        }
        StringBuilder from = new StringBuilder();
        StringBuilder to = new StringBuilder();
        StringBuilder types = new StringBuilder();
        StringBuilder subtypes = new StringBuilder();
        StringBuilder threads = new StringBuilder();
        // Every link adds one entry to each of the four lists, with an empty string for a null
        // value, so position i in each list describes the same link.
        for (int i = 0; i < chain.size(); i++)
        {
            ComponentLink link = chain.get(i);
            if (i > 0)
            {
                from.append(CorrelationHeader.VALUE_DELIMITER);
                to.append(CorrelationHeader.VALUE_DELIMITER);
                types.append(CorrelationHeader.VALUE_DELIMITER);
                subtypes.append(CorrelationHeader.VALUE_DELIMITER);
            }
            from.append(nz(link.getFromComponentID()));
            to.append(nz(link.getToComponentID()));
            types.append(link.getExitPointType() == null ? "" : link.getExitPointType().name());
            subtypes.append(nz(link.getExitPointSubType()));
            if (link.getLatestThreadAddId() != null)
            {
                if (threads.length() > 0)
                {
                    threads.append(CorrelationHeader.VALUE_DELIMITER);
                }
                // Positions are 1-based and listed only for links with a thread add id, e.g. "3:"
                // followed by the id when only the third link has one.
                threads.append(i + 1).append(':').append(link.getLatestThreadAddId());
            }
        }
        header.addHeader(CorrelationHeader.COMPONENT_ID_FROM_HEADER, from);
        header.addHeader(CorrelationHeader.COMPONENT_ID_TO_HEADER, to);
        header.addHeader(CorrelationHeader.EXIT_CALL_TYPE_ORDER, types);
        header.addHeader(CorrelationHeader.EXIT_CALL_SUBTYPE, subtypes);
        // The thread chain goes only into headers built for exit calls.
        if (withThreadChain && threads.length() > 0)
        {
            header.addHeader(CorrelationHeader.THREAD_CALL_CHAIN_FOR_OUT_OF_PROCESS, threads);
        }
    }

    private static void addIfPresent(CorrelationHeader header, String name, String value) throws CorrelationHeaderOverSizedException
    {
        // Null or empty values leave the pair out rather than sending it with no value.
        if (value != null && !value.isEmpty())
        {
            header.addHeader(name, value);
        }
    }

    private static String nz(String s)
    {
        return s == null ? "" : s;
    }

    private static String overSized(ITransactionMonitor monitor, CorrelationHeaderOverSizedException e)
    {
        // Warnings stop once the monitor's cap is reached; the disabling header is returned either
        // way, also with no monitor.
        if (monitor != null && !monitor.isNumMaxCorrelationHeaderSizeWarningsHit())
        {
            monitor.incrementNumCorrelationHeaderSizeWarnings();
            logger.warn(e.getMessage() + "; downstream correlation disabled for this call");
        }
        return getDisablingCorrelationHeader();
    }
}
