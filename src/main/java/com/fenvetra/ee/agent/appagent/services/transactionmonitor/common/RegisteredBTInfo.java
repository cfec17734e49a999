package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.IRegisteredBTKey;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLink;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Key of a business transaction registered on another tier: the controller id together with the
 * chain of components the request crossed to get here. The same BT reached through two
 * different chains gives two keys.
 */
public class RegisteredBTInfo implements IRegisteredBTKey
{
    private final long id;
    private final List<ComponentLink> componentLinks;

    public RegisteredBTInfo(long id, List<ComponentLink> componentLinks)
    {
        this.id = id;
        // A null chain becomes an empty list, so equals and hashCode never meet null. A non-null
        // list is kept as given, not copied.
        this.componentLinks = componentLinks == null ? Collections.<ComponentLink>emptyList() : componentLinks;
    }

    /**
     * Copy constructor; the links are copied so later changes to the source list do not alter a
     * key that is already in a map.
     */
    public RegisteredBTInfo(RegisteredBTInfo other)
    {
        this.id = other.id;
        this.componentLinks = Collections.unmodifiableList(new ArrayList<ComponentLink>(other.componentLinks));
    }

    public long getId()
    {
        return id;
    }

    /**
     * Same value as getId, offered through IRegisteredBTKey.
     */
    @Override
    public long getRegisteredBTId()
    {
        return id;
    }

    public List<ComponentLink> getComponentLinks()
    {
        return componentLinks;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        // The instanceof check lets a subclass instance equal this class.
        if (!(o instanceof RegisteredBTInfo))
        {
            return false;
        }
        RegisteredBTInfo other = (RegisteredBTInfo) o;
        // Both parts must match: the same id reached through a different chain is a different key.
        return id == other.id && componentLinks.equals(other.componentLinks);
    }

    @Override
    public int hashCode()
    {
        // Folds the 64-bit id into an int as Long.hashCode does, then mixes in the hash of the
        // links.
        return 31 * (int) (id ^ (id >>> 32)) + componentLinks.hashCode();
    }

    @Override
    public String toString()
    {
        return "RegisteredBTInfo[id=" + id + ", links=" + componentLinks + "]";
    }
}
