/*
 * Pairs a count with a set of entity ids. Both fields start as null.
 */
package com.fenvetra.ee.controller.api.dto.tag;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;

import java.util.Set;

@UiCodeGen
@TSCodeGen(exclude = true)
public class Entities
{
  /**
   * Declared as Integer rather than int, so an unset count stays null. It is stored separately
   * from the set and is not derived from its size.
   */
  private Integer count;

  private Set<Long> entityIds;

  public Integer getCount()
  {
    return count;
  }

  public Set<Long> getEntityIds()
  {
    return entityIds;
  }

  public void setCount( Integer count )
  {
    this.count = count;
  }

  public void setEntityIds( Set<Long> entityIds )
  {
    this.entityIds = entityIds;
  }
}
