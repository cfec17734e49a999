package com.fenvetra.ee.controller.api.dto.federation;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
/**
 * A federated entity key with the id the controller registered it under.
 */
public class RegisteredMetadata implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    /**
     * Held by reference. UnregisteredMetadataKey hashes its fields, so changing this key while it
     * is used in a hash map breaks lookups.
     */
    private UnregisteredMetadataKey key;

    /**
     * 0 until set.
     */
    private long registeredId;

    public RegisteredMetadata() {
    }

    public RegisteredMetadata(UnregisteredMetadataKey key, long registeredId) {
        this.key = key;
        this.registeredId = registeredId;
    }

    public UnregisteredMetadataKey getKey() {
        return key;
    }

    public void setKey(UnregisteredMetadataKey key) {
        this.key = key;
    }

    public long getRegisteredId() {
        return registeredId;
    }

    public void setRegisteredId(long registeredId) {
        this.registeredId = registeredId;
    }

    @Override
    public String toString() {
        return "RegisteredMetadata[" + "key=" + key + ", " + "registeredId=" + registeredId + "]";
    }
}
