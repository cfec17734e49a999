package com.fenvetra.ee.controller.api.dto;

import com.fenvetra.ee.controller.api.constants.EntityType;

/**
 * Names one entity of the controller by its type and id, for example the rule or node an event is
 * about.
 */
public class EntityDefinition implements SingularitySerializable, IEntityDefinition {

    private static final long serialVersionUID = 1L;

    private EntityType entityType;

    private long entityId;

    private String entityName;

    /** Readable form of the entity used by toString when set. */
    private String prettyToString;

    public EntityDefinition() {
    }

    public EntityDefinition(EntityType entityType) {
        this.entityType = entityType;
    }

    public EntityDefinition(EntityType entityType, long entityId) {
        this.entityType = entityType;
        this.entityId = entityId;
    }

    @Override
    public EntityType getEntityType() {
        return entityType;
    }

    public void setEntityType(EntityType entityType) {
        this.entityType = entityType;
    }

    @Override
    public long getEntityId() {
        return entityId;
    }

    public void setEntityId(long entityId) {
        this.entityId = entityId;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getPrettyToString() {
        return prettyToString;
    }

    public void setPrettyToString(String prettyToString) {
        this.prettyToString = prettyToString;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Uses getClass rather than instanceof, so a subclass instance never equals a plain
        // EntityDefinition.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        EntityDefinition that = (EntityDefinition) o;
        // Only type and id count. entityName and prettyToString are ignored, so the same entity
        // under two names is still equal.
        return entityId == that.entityId && entityType == that.entityType;
    }

    @Override
    public int hashCode() {
        // Folds both halves of the id, as Long.hashCode does. For example, a null type with id
        // 4294967296 (1L << 32) hashes to 0 + 1 = 1.
        return 31 * (entityType == null ? 0 : entityType.hashCode()) + (int) (entityId ^ (entityId >>> 32));
    }

    @Override
    public String toString() {
        if (prettyToString != null) {
            return prettyToString;
        }
        return "Type:" + entityType + ", id:" + entityId;
    }
}
