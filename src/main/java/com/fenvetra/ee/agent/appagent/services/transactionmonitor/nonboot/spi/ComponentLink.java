package com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.string.StringOperations;

/**
 * One hop of a transaction's caller chain: from a component (tier id, or "A&lt;id&gt;" for an
 * application, or an unresolved backend marker) to another over an exit of the given type. A link
 * created for a thread hand-off carries the thread's add id; it captures the fork, and later hops
 * of the same thread only update that id.
 */
public class ComponentLink
{
    private final String fromComponentID;
    private final String toComponentID;
    private final TransactionExitPointType exitPointType;
    private final String exitPointSubType;
    private final boolean capturingThreadFork;
    /**
     * The only field that changes after construction. It is volatile so that a thread reading the
     * link sees the latest id that was set.
     */
    private volatile String latestThreadAddId;

    public ComponentLink(String fromComponentID, String toComponentID, TransactionExitPointType exitPointType)
    {
        // The subtype defaults to the type's name, and a null type gives a null subtype. Such a
        // link equals one built with that subtype given explicitly.
        this(fromComponentID, toComponentID, exitPointType, exitPointType == null ? null : exitPointType.name());
    }

    public ComponentLink(String fromComponentID, String toComponentID, TransactionExitPointType exitPointType, String exitPointSubType)
    {
        this.fromComponentID = fromComponentID;
        this.toComponentID = toComponentID;
        this.exitPointType = exitPointType;
        this.exitPointSubType = exitPointSubType;
        // Not a fork. The thread id stays null until setLatestThreadAddId is called.
        this.capturingThreadFork = false;
    }

    /**
     * The thread id comes between from and to, unlike the other four-argument constructor.
     */
    public ComponentLink(String fromComponentID, String threadAddId, String toComponentID, TransactionExitPointType exitPointType)
    {
        this(fromComponentID, threadAddId, toComponentID, exitPointType, exitPointType == null ? null : exitPointType.name());
    }

    public ComponentLink(String fromComponentID, String threadAddId, String toComponentID, TransactionExitPointType exitPointType,
                         String exitPointSubType)
    {
        this.fromComponentID = fromComponentID;
        this.toComponentID = toComponentID;
        this.exitPointType = exitPointType;
        this.exitPointSubType = exitPointSubType;
        this.latestThreadAddId = threadAddId;
        // Only a non-null thread id makes the link capture a fork. With null it behaves like a
        // plain link.
        this.capturingThreadFork = threadAddId != null;
    }

    /**
     * A copy that can change its thread id independently of this link.
     */
    public ComponentLink copy()
    {
        // The copy keeps the fork flag and passes the current thread id, not the one the link was
        // created with.
        ComponentLink copy = capturingThreadFork
                ? new ComponentLink(fromComponentID, latestThreadAddId, toComponentID, exitPointType, exitPointSubType)
                : new ComponentLink(fromComponentID, toComponentID, exitPointType, exitPointSubType);
        // Needed for a plain link, whose constructor leaves the thread id null.
        copy.latestThreadAddId = latestThreadAddId;
        return copy;
    }

    public String getFromComponentID()
    {
        return fromComponentID;
    }

    public String getToComponentID()
    {
        return toComponentID;
    }

    public TransactionExitPointType getExitPointType()
    {
        return exitPointType;
    }

    public String getExitPointSubType()
    {
        return exitPointSubType;
    }

    public boolean isCapturingThreadFork()
    {
        return capturingThreadFork;
    }

    public String getLatestThreadAddId()
    {
        return latestThreadAddId;
    }

    public void setLatestThreadAddId(String latestThreadAddId)
    {
        this.latestThreadAddId = latestThreadAddId;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (!(o instanceof ComponentLink))
        {
            return false;
        }
        ComponentLink other = (ComponentLink) o;
        // The thread id and the fork flag are left out, so updating the id never changes equality.
        // A link stays findable in hash collections after setLatestThreadAddId.
        return exitPointType == other.exitPointType
                && StringOperations.eqOrNull(fromComponentID, other.fromComponentID)
                && StringOperations.eqOrNull(toComponentID, other.toComponentID)
                && StringOperations.eqOrNull(exitPointSubType, other.exitPointSubType);
    }

    @Override
    public int hashCode()
    {
        // Built from the same four fields as equals, with null counting as 0, so it stays
        // consistent with equals.
        int h = fromComponentID == null ? 0 : fromComponentID.hashCode();
        h = 31 * h + (toComponentID == null ? 0 : toComponentID.hashCode());
        h = 31 * h + (exitPointType == null ? 0 : exitPointType.hashCode());
        return 31 * h + (exitPointSubType == null ? 0 : exitPointSubType.hashCode());
    }

    @Override
    public String toString()
    {
        // The thread part appears only when an id is set, and the subtype part only when a subtype
        // is non-null.
        return "[" + fromComponentID + " -> " + toComponentID + " (" + exitPointType
                + (exitPointSubType != null ? "/" + exitPointSubType : "") + ")"
                + (latestThreadAddId != null ? " thread " + latestThreadAddId : "") + "]";
    }
}
