/*
 * Identifies an entity by a string name, its EntityType and a free-form attribute map rather than
 * a numeric id. It rejects any type that EntityTypeHavingAttributes.isStringIdSupported does not
 * accept. The check runs in the three-argument constructor and in setEntityType, while the
 * no-argument constructor leaves the type unset. equals and hashCode use the name, type and
 * attributes but not hashId.
 */
package com.fenvetra.ee.controller.api.dto;

import com.appdynamics.ui.codegen.annotations.UiCodeGen;
import com.fenvetra.ee.controller.api.constants.EntityType;
import com.fenvetra.ee.controller.api.constants.EntityTypeHavingAttributes;

import java.util.Map;
import java.util.Objects;

@UiCodeGen
public class EntityDefinitionWithAttributes extends EntityDefinition {
    private String entityName;
    /**
     * Starts null, changes only through setHashId, and is left out of equals and hashCode.
     */
    private String hashId = null;
    private Map<String, Object> attributes;

    public EntityDefinitionWithAttributes() {
    }

    public EntityDefinitionWithAttributes(String entityName, EntityType entityType, Map<String, Object> attributes) {
        // Java requires super(entityType) to run first, so the parent receives the type before
        // validation. If validation then throws, the constructor fails and no object is returned.
        super(entityType);
        validateEntityType(entityType);
        this.entityName = entityName;
        this.attributes = attributes;
    }

    private void validateEntityType(EntityType entityType) {
        // A null type passes without a check, so an instance may have no type.
        if (entityType != null) {
            if (!EntityTypeHavingAttributes.isStringIdSupported(entityType)) {
                throw new IllegalArgumentException("EntityType " + entityType + " does not support string IDs");
            }
        }
    }

    @Override
    public void setEntityType(EntityType entityType) {
        // Validation runs before the parent setter, so a rejected type throws and leaves the
        // previous type in place.
        validateEntityType(entityType);
        super.setEntityType(entityType);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        // Uses instanceof, so an instance of a subclass can equal an instance of this class;
        // hashId and the parent's own fields play no part.
        if (!(obj instanceof EntityDefinitionWithAttributes)) {
            return false;
        }
        EntityDefinitionWithAttributes rhs = (EntityDefinitionWithAttributes) obj;
        return Objects.equals(entityName, rhs.entityName) &&
                Objects.equals(getEntityType(), rhs.getEntityType()) &&
                Objects.equals(getAttributes(), rhs.getAttributes());
    }

    @Override
    public int hashCode() {
        return Objects.hash(entityName, getEntityType(), getAttributes());
    }

    @Override
    public String toString() {
        // Returns the inherited pretty string when it is non-null. Otherwise, for a name of
        // "orders", the result reads "Type:" followed by the type, then ", id:orders".
        String str = getPrettyToString();
        if (str != null) {
            return str;
        }
        return "Type:" + getEntityType() + ", id:" + entityName;
    }

    public String toDetailedString() {
        // Labels are appended with no separators, so the text runs together, as in "name
        // ordersentityType ...".
        StringBuilder builder = new StringBuilder();
        builder.append("name ").append(getEntityName())
                .append("entityType ").append(getEntityType())
                .append("hashId ").append(hashId)
                .append("attributes ").append(attributes);
        return builder.toString();
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public void setHashId(String hashId) {
        this.hashId = hashId;
    }

    public void setAttributes(Map<String, Object> attributes) {
        this.attributes = attributes;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getHashId() {
        return hashId;
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }
}
