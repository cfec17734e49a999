/*
 * Carries one network-visibility record: the socket events seen for a call plus whichever caller
 * and callee component ids, cross-app flag, foreign app id, call type and exit type were known
 * when it was built. Each constructor fills a different subset and leaves the rest at Java
 * defaults (null or false), so readers must expect nulls. There are no setters, and the events
 * collection is held by reference.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CrossAppBreadCrumb;

import java.util.Collection;

public class NetVizContext
{
    private String fromComponentId;
    private String toComponentId;
    private boolean crossApp;
    private String foreignAppId;
    private String exitType;
    private CrossAppBreadCrumb.CallType callType;
    private Collection<SocketEvent> events;

    /**
     * Used when no component is known: every id, the call type and the exit type stay null and
     * crossApp stays false.
     */
    public NetVizContext(Collection<SocketEvent> events)
    {
        this.events = events;
    }

    /**
     * Cross-application entry form. foreignAppId comes before fromComponentId and exitType comes
     * last, after events, so the argument order differs from the other constructors.
     */
    public NetVizContext(boolean crossApp, String foreignAppId, String fromComponentId, String toComponentId, CrossAppBreadCrumb.CallType callType, Collection<SocketEvent> events, String exitType)
    {
        this.crossApp = crossApp;
        this.foreignAppId = foreignAppId;
        this.fromComponentId = fromComponentId;
        this.toComponentId = toComponentId;
        this.callType = callType;
        this.events = events;
        this.exitType = exitType;

    }

    /**
     * Same-application entry form: crossApp stays false, and foreignAppId and callType stay null.
     */
    public NetVizContext(String fromComponentId, String toComponentId, String exitType, Collection<SocketEvent> events)
    {
        this.fromComponentId = fromComponentId;
        this.toComponentId = toComponentId;
         this.exitType = exitType;
         this.events = events;
    }

    /**
     * Exit form: records whether the target is a foreign app, but leaves foreignAppId, callType
     * and exitType null.
     */
    public NetVizContext(String fromComponentId, String toComponentId, boolean crossApp, Collection<SocketEvent> events)
    {
        this.fromComponentId = fromComponentId;
        this.toComponentId = toComponentId;
        this.crossApp = crossApp;

        this.events = events;
    }

    public String getFromComponentId()
    {
        return fromComponentId;
    }

    public String getToComponentId()
    {
        return toComponentId;
    }

    public boolean isCrossApp()
    {
        return crossApp;
    }

    public String getForeignAppId()
    {
        return foreignAppId;
    }

    public String getExitType()
    {
        return exitType;
    }

    public CrossAppBreadCrumb.CallType getCallType()
    {
        return callType;
    }

    /**
     * Returns the very collection passed to the constructor, so the caller and every reader share
     * it.
     */
    public Collection<SocketEvent> getEvents()
    {
        return events;
    }

    @Override
    public String toString()
    {
        // Null fields print as the text null, and events print through the collection's own
        // toString, which grows with the number of events.
        return "NetVizContext{" +
                "fromComponentId='" + fromComponentId + '\'' +
                ", toComponentId='" + toComponentId + '\'' +
                ", crossApp=" + crossApp +
                ", foreignAppId='" + foreignAppId + '\'' +
                ", exitType=" + exitType +
                ", callType=" + callType +
                ", events=" + events +
                '}';
    }

}
