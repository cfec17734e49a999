package com.fenvetra.ee.controller.api.dto.federation;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.controller.api.constants.EntityType;
import java.util.Objects;

/**
 * An entity of another (federated) account that the agent saw: account, key and entity type.
 */
public class UnregisteredMetadataKey implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    private String accountGuid;

    private String key;

    private EntityType entityType;

    public UnregisteredMetadataKey() {
    }

    public UnregisteredMetadataKey(String accountGuid, String key, EntityType entityType) {
        this.accountGuid = accountGuid;
        this.key = key;
        this.entityType = entityType;
    }

    public String getAccountGuid() {
        return accountGuid;
    }

    public void setAccountGuid(String accountGuid) {
        this.accountGuid = accountGuid;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public EntityType getEntityType() {
        return entityType;
    }

    public void setEntityType(EntityType entityType) {
        this.entityType = entityType;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof rejects null, so equals(null) returns false.
        if (!(o instanceof UnregisteredMetadataKey)) {
            return false;
        }
        UnregisteredMetadataKey that = (UnregisteredMetadataKey) o;
        // Enum constants are singletons, so == compares entityType. Two null entity types count as
        // equal.
        return Objects.equals(accountGuid, that.accountGuid) && Objects.equals(key, that.key) && entityType == that.entityType;
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares. Changing a field while the key is in a
        // HashMap or HashSet leaves it in the wrong bucket.
        return Objects.hash(accountGuid, key, entityType);
    }

    @Override
    public String toString() {
        return "UnregisteredMetadataKey[" + "accountGuid=" + accountGuid + ", " + "key=" + key + ", " + "entityType=" + entityType + "]";
    }
}
