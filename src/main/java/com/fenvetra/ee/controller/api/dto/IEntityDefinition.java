package com.fenvetra.ee.controller.api.dto;

import com.fenvetra.ee.controller.api.constants.EntityType;

/**
 * Names an entity of the controller by its type and id.
 */
public interface IEntityDefinition {

    /**
     * EntityDefinition builds its equals and hashCode from exactly these two values.
     */
    long getEntityId();

    EntityType getEntityType();
}
