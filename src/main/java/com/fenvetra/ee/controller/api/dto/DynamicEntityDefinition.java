/*
 * Describes an entity only by its EntityType and a list of tags, with no stored id, behind the
 * IEntityDefinition contract. equals and hashCode combine the inherited state with the type and
 * the tags, so both must agree for two definitions to be equal.
 */
package com.fenvetra.ee.controller.api.dto;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;
import com.fenvetra.ee.controller.api.constants.EntityType;
import com.fenvetra.ee.controller.api.dto.tag.Tag;

import java.util.List;
import java.util.Objects;

@TSCodeGen(exclude = true)
@UiCodeGen
public class DynamicEntityDefinition extends APersistentObject implements SingularitySerializable, IEntityDefinition {
    private EntityType entityType;
    private List<Tag> tags;

    public DynamicEntityDefinition() {
    }

    public DynamicEntityDefinition(EntityType entityType, List<Tag> tags) {
        this.entityType = entityType;
        this.tags = tags;
    }

    /**
     * No id is stored, so this returns 0 for every instance whatever its type or tags.
     */
    @Override
    public long getEntityId() {
        return 0;
    }

    @Override
    public EntityType getEntityType() {
        return entityType;
    }

    public void setEntityType(EntityType entityType) {
        this.entityType = entityType;
    }

    public List<Tag> getTags() {
        return tags;
    }

    public void setTags(List<Tag> tags) {
        this.tags = tags;
    }

    @Override
    public boolean equals(Object o) {
        // Compares exact classes, so an instance of a subclass is never equal to a plain instance;
        // the inherited equals must also pass before the type and tags are checked.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        DynamicEntityDefinition that = (DynamicEntityDefinition) o;
        // Tags compare as Lists, so the same tags in a different order are not equal.
        return entityType == that.entityType &&
                Objects.equals(tags, that.tags);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), entityType, tags);
    }

    @Override
    public String toString() {
        return "DynamicEntityDefinition{" +
                "entityType=" + entityType +
                ", tags=" + tags +
                '}';
    }
}
