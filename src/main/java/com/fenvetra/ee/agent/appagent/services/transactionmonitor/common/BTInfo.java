package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLink;
import java.util.List;

/**
 * Key of a business transaction before it has a controller id: its internal name, its entry
 * point type and the component it was discovered on. Equality uses those three values only;
 * the rule id and the caller chain travel with the key but do not change its identity, so a
 * controller answer (which has no caller chain) finds the entry a remote BT was filed under.
 */
public class BTInfo
{
    private final String internalName;
    private final String type;
    private final long componentID;
    /**
     * Kept as given, not copied. It is null when built with the three-argument constructor.
     */
    private final List<ComponentLink> componentLinks;
    /**
     * Mutable and outside equals and hashCode, so setting it on a key already in a hash map keeps
     * lookups working.
     */
    private volatile String ruleId;

    public BTInfo(String internalName, String type, long componentID)
    {
        this(internalName, type, componentID, null);
    }

    public BTInfo(String internalName, String type, long componentID, List<ComponentLink> componentLinks)
    {
        this.internalName = internalName;
        this.type = type;
        this.componentID = componentID;
        this.componentLinks = componentLinks;
    }

    public String getInternalName()
    {
        return internalName;
    }

    public String getType()
    {
        return type;
    }

    public long getComponentID()
    {
        return componentID;
    }

    public List<ComponentLink> getComponentLinks()
    {
        return componentLinks;
    }

    public String getRuleId()
    {
        return ruleId;
    }

    public void setRuleId(String ruleId)
    {
        this.ruleId = ruleId;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (!(o instanceof BTInfo))
        {
            return false;
        }
        BTInfo other = (BTInfo) o;
        // Null-safe on both name and type: two null names, or two null types, count as equal.
        return componentID == other.componentID
                && (internalName == null ? other.internalName == null : internalName.equals(other.internalName))
                && (type == null ? other.type == null : type.equals(other.type));
    }

    @Override
    public int hashCode()
    {
        // Must use the same three fields as equals. A field added to one needs adding to the
        // other.
        int result = internalName != null ? internalName.hashCode() : 0;
        result = 31 * result + (type != null ? type.hashCode() : 0);
        // Folds the long into an int by XOR of its high and low 32 bits, the same as
        // Long.hashCode.
        result = 31 * result + (int) (componentID ^ (componentID >>> 32));
        return result;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder("BTInfo[name=").append(internalName)
                .append(", type=").append(type)
                .append(", componentID=").append(componentID);
        if (ruleId != null)
        {
            sb.append(", ruleId=").append(ruleId);
        }
        if (componentLinks != null && !componentLinks.isEmpty())
        {
            sb.append(", links=").append(componentLinks);
        }
        return sb.append(']').toString();
    }
}
