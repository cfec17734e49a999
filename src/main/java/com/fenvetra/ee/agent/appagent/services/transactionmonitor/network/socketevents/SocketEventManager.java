/*
 * Turns captured socket events into network-visibility notifications for the current transaction.
 * The reporter supplies a holder of socket events, and the NetViz notifier receives NetVizContext
 * objects built here. On entry, the context is built from the socket event carried by the incoming
 * match-point payload. On each exit, it is built from events drained from the holder.
 * Collaborators start as no-op implementations and enabled starts false; the fields are volatile,
 * so objects installed through the setters become visible to other threads.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CrossAppBreadCrumb;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLink;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.ICurrentTransactionContextBase;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.collections.CollectionHelper;

import java.util.Collection;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SocketEventManager
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.network.SocketEventManager");
    private volatile boolean enabled;
    private volatile ISocketEventReporter reporter;
    private volatile ISocketEventNotifier notifier;
    private volatile INetVizSocketEventNotifier netVizNotifier;

    private final ThreadLocalManager manager;
    private final IConfigManager configManager;

    /**
     * Installing no-op collaborators lets the methods below call them without null checks until
     * the setters replace them.
     */
    @Inject
    public SocketEventManager(ThreadLocalManager manager, IConfigManager configManager)
    {
        this.manager = manager;
        this.configManager = configManager;
        this.reporter = new NoOpSocketEventReporter();
        this.notifier = new NoOpSocketEventNotifier();
        netVizNotifier = new NoOpNetVizSocketEventNotifier();
        this.enabled = false;
    }

    public ISocketEventReporter getReporter()
    {
        return reporter;
    }

    public void setReporter(ISocketEventReporter reporter)
    {
        this.reporter = reporter;
    }

    public ISocketEventNotifier getNotifier()
    {
        return notifier;
    }

    public void setNotifier(ISocketEventNotifier notifier)
    {
        this.notifier = notifier;
    }

    public INetVizSocketEventNotifier getNetVizNotifier()
    {
        return netVizNotifier;
    }

    public void setNetVizNotifier(INetVizSocketEventNotifier netVizNotifier)
    {
        this.netVizNotifier = netVizNotifier;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    /**
     * Sends at most one entry notification per transaction context. It returns early when the
     * context is already marked, when the owner payload is null or not an ISocketEventRequest, or
     * when the request carries no socket event.
     */
    public void notifySocketEventForTransaction(ICurrentTransactionContext context)
    {

        if(context.isSocketEventNotified())
        {
            return;
        }

        final IMatchPointPayload payload = context.getOwnerMatchPointPayload();

        if (payload == null)
        {
            if(logger.isDebugEnabled())
            {
                logger.debug("Payload is null");
            }
            return;
        }

        if (!(payload instanceof  ISocketEventRequest))
        {
            if(logger.isDebugEnabled())
            {
                logger.debug("Payload = {" + payload + "} is not an instance of an ISocketEventRequest. It is of type = {" + payload.getClass() + "}");
            }
            return;
        }

        ISocketEventRequest socketEventRequest = (ISocketEventRequest) payload;
        final SocketEvent socketEvent = socketEventRequest.getSocketEvent();

        if (socketEvent == null)
        {
            if(logger.isDebugEnabled())
            {
                logger.debug("socketEvent == null");
            }
            return;
        }

        // The flag is set before notifying, so a repeat call on the same context stops at the
        // first check even if the notifier throws.
        context.setSocketEventNotified(true);

        netVizNotifier.notifyEntryCall(createNetVizContextForEntry(socketEvent,context));
        logger.debug("Socket Event Notified to NPM");
    }

    /**
     * Drops whatever events the reporter's holder has pending, so they are not among those a later
     * notifyExitCall drains.
     */
    public void clearSocketEvents()
    {
        reporter.getHolder(null).clearEvents();
    }

    /**
     * Drains the pending events and sends an exit notification only when at least one exists. The
     * notification links this agent's component to the exit call's target; a null or empty drain
     * only logs at debug level.
     */
    public void notifyExitCall(CurrentExitCall currentExitCall, ICurrentTransactionContextBase ctcBase)
    {
        final Collection<SocketEvent> socketEvents = getSocketEvents();
        if (socketEvents == null || socketEvents.size() == 0)
        {
            //We have no events to send
            if(logger.isDebugEnabled())
            {
                logger.debug("No socket events for exitcall={ " + currentExitCall + " }, ctc={ " + ctcBase + " }");
            }
            return;
        }

        netVizNotifier.notifyExitCall(createNetVizContextForExit(socketEvents,currentExitCall));
    }

    /**
     * Only clears pending events; calling it before an exit call leaves the following
     * notifyExitCall with just the events recorded in between.
     */
    public void registerExitForNetviz()
    {
        clearSocketEvents();
    }

    /**
     * Returns null when the reporter gives no holder or the holder's drain returns null, otherwise
     * the drained collection; notifyExitCall treats null the same as empty.
     */
    private Collection<SocketEvent> getSocketEvents()
    {
        final SocketEventHolder holder = reporter.getHolder(null);
        if (holder == null)
        {
            return null;
        }

        final Collection<SocketEvent> collection = holder.drainEvents();
        if (collection == null)
        {
            return null;
        }

        return collection;
    }

    /**
     * Picks the entry's caller and callee. A cross-app breadcrumb on the business-transaction
     * context wins; otherwise the last link of the caller component list is used; with neither,
     * only the event is recorded.
     */
    public NetVizContext createNetVizContextForEntry(SocketEvent socketEvent,ICurrentTransactionContext ctc){
        NetVizContext netVizContext;
        final List<SocketEvent> socketEventCollection = CollectionHelper.asList(socketEvent);
        // The result of heavyDutyExtractOrCreateBTContext is dereferenced directly, so this lookup
        // runs on every entry, breadcrumb or not.
        final CrossAppBreadCrumb crossAppBreadCrumb = manager.heavyDutyExtractOrCreateBTContext().getCrossAppBreadCrumb();
        if (crossAppBreadCrumb != null)
        {
            netVizContext = new NetVizContext(true, crossAppBreadCrumb.getFromAppId(), crossAppBreadCrumb.getFromComponent(), crossAppBreadCrumb.getToComponent(), crossAppBreadCrumb.getCallType(), socketEventCollection, crossAppBreadCrumb.getExitSubType());
        }
        else
        {
            int callerCompListSize = 0;
            if(ctc.getCallerComponentList()!=null){
                callerCompListSize = ctc.getCallerComponentList().size();
            }

            if (callerCompListSize == 0)
            {
                netVizContext = new NetVizContext(socketEventCollection);
            }
            else
            {

                // Takes the last link in the list: with three links, index 2.
                ComponentLink componentLink = ctc.getCallerComponentList().get(callerCompListSize - 1);
                netVizContext = new NetVizContext(componentLink.getFromComponentID(), componentLink.getToComponentID(), componentLink.getExitPointSubType(), socketEventCollection);
            }
        }

        return netVizContext;
    }

    /**
     * Exit direction runs from this agent's configured component id to the exit call's component.
     * The cross-app flag comes from whether that component is a foreign app id.
     */
    private NetVizContext createNetVizContextForExit(Collection<SocketEvent> events, CurrentExitCall cec){

        return new NetVizContext(
                configManager.getIConfigChannel().getComponentIDString(),
                cec.getComponentID(),
                cec.isComponentIsAForeignAppId(),
                events);
    }

}
