/*
 * Wraps a map from entity type to a set of entity ids.
 */
package com.fenvetra.ee.controller.api.dto.tag;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;
import com.fenvetra.ee.controller.api.constants.EntityType;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

@UiCodeGen
@TSCodeGen(exclude = true)
public class EntityTypeToIds
{
  /**
   * Starts as an empty HashMap, so a fresh instance returns an empty map rather than null. The
   * setter can still replace it with null.
   */
  private Map<EntityType, Set<Long>> entityTypeToIds = new HashMap<EntityType, Set<Long>>();

  public EntityTypeToIds()
  {
  }

  public Map<EntityType, Set<Long>> getEntityTypeToIds()
  {
    return entityTypeToIds;
  }

  public void setEntityTypeToIds( Map<EntityType, Set<Long>> entityTypeToIds )
  {
    this.entityTypeToIds = entityTypeToIds;
  }
}
