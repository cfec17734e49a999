/*
 * Holds the query for listing entities under one tag key. It carries the key, an entity type, an
 * optional application, a search string, paging through limit and offSet, and a sort field with a
 * direction. The fields are package-private with plain getters and setters, and there is no
 * validation and no default beyond Java's own.
 */
package com.fenvetra.ee.controller.api.dto.tag;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;
import com.fenvetra.ee.controller.api.constants.EntityType;

@UiCodeGen
@TSCodeGen(exclude = true)
public class AllEntitiesForTagKeyRequest
{

    String tagKey;
    EntityType entityType;
    /**
     * Boxed, so it can stay null, unlike the primitive paging fields below.
     */
    Long applicationId;
    String searchText;
    /**
     * Primitive ints default to 0 when a caller never sets them, and nothing here rejects negative
     * values.
     */
    int limit;
    int offSet;
    /**
     * Both are free-form strings. Nothing here restricts them to particular column names or
     * direction words.
     */
    String orderBy;
    String direction;

    public String getTagKey()
    {
        return tagKey;
    }

    public EntityType getEntityType()
    {
        return entityType;
    }

    public Long getApplicationId()
    {
        return applicationId;
    }

    public String getSearchText()
    {
        return searchText;
    }

    public int getLimit()
    {
        return limit;
    }

    public int getOffSet()
    {
        return offSet;
    }

    public String getOrderBy()
    {
        return orderBy;
    }

    public String getDirection()
    {
        return direction;
    }

    public void setTagKey( String tagKey )
    {
        this.tagKey = tagKey;
    }

    public void setEntityType( EntityType entityType )
    {
        this.entityType = entityType;
    }

    public void setApplicationId( Long applicationId )
    {
        this.applicationId = applicationId;
    }

    public void setSearchText( String searchText )
    {
        this.searchText = searchText;
    }

    public void setLimit( int limit )
    {
        this.limit = limit;
    }

    public void setOffSet( int offSet )
    {
        this.offSet = offSet;
    }

    public void setOrderBy( String orderBy )
    {
        this.orderBy = orderBy;
    }

    public void setDirection( String direction )
    {
        this.direction = direction;
    }
}
