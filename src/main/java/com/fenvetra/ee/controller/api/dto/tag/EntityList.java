/*
 * Returns a page of entity id-and-name pairs together with a total count.
 */
package com.fenvetra.ee.controller.api.dto.tag;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;

import java.util.List;

@UiCodeGen
@TSCodeGen(exclude = true)
public class EntityList
{

    private List<EntityResponse> entityResponseList;
    /**
     * Set only through its setter and stored separately from the list, so it is not tied to the
     * list's size.
     */
    private long totalCount;

    public List<EntityResponse> getEntityResponseList()
    {
        return entityResponseList;
    }

    public long getTotalCount()
    {
        return totalCount;
    }

    public void setEntityResponseList( List<EntityResponse> entityResponseList )
    {
        this.entityResponseList = entityResponseList;
    }

    public void setTotalCount( long totalCount )
    {
        this.totalCount = totalCount;
    }

}
