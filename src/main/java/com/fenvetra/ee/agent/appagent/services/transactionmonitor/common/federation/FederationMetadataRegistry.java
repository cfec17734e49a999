package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.federation;

import com.fenvetra.ee.controller.api.dto.federation.RegisteredMetadata;
import com.fenvetra.ee.controller.api.dto.federation.UnregisteredMetadataKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The entities of federated (friend) accounts this node has seen: registered ones with the id
 * the controller gave them, unknown ones waiting for the next registration round.
 */
public class FederationMetadataRegistry
{
    private final Map<UnregisteredMetadataKey, RegisteredMetadata> registered = new ConcurrentHashMap<UnregisteredMetadataKey, RegisteredMetadata>();
    /**
     * A concurrent set, so lookups can add keys while a registration round copies and removes
     * them.
     */
    private final Set<UnregisteredMetadataKey> unregistered = Collections.newSetFromMap(new ConcurrentHashMap<UnregisteredMetadataKey, Boolean>());

    /**
     * The registered entity for the key, or null; an unknown key is scheduled for registration.
     */
    public RegisteredMetadata getRegisteredMetadataOrScheduleForRegistrationIfNotFound(UnregisteredMetadataKey key)
    {
        if (key == null)
        {
            return null;
        }
        RegisteredMetadata metadata = registered.get(key);
        if (metadata == null)
        {
            // A key missed many times is held once, since the set drops duplicates.
            unregistered.add(key);
        }
        return metadata;
    }

    public boolean hasUnregisteredItems()
    {
        return !unregistered.isEmpty();
    }

    public List<UnregisteredMetadataKey> getUnregisteredKeys()
    {
        // Returns a copy. A key scheduled meanwhile goes into a later round, and the caller cannot
        // change the set.
        return new ArrayList<UnregisteredMetadataKey>(unregistered);
    }

    public void addRegistered(Collection<RegisteredMetadata> metadata)
    {
        // Entries without a key are skipped. A null collection throws NullPointerException.
        for (RegisteredMetadata m : metadata)
        {
            if (m != null && m.getKey() != null)
            {
                // Put comes before remove, so a lookup between the two finds the entry registered
                // instead of scheduling it again.
                registered.put(m.getKey(), m);
                unregistered.remove(m.getKey());
            }
        }
    }

    public void clear()
    {
        registered.clear();
        unregistered.clear();
    }
}
