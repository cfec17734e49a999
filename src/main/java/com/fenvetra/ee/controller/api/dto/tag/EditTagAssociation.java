/*
 * Describes one edit to a tag's links: the tag id plus two maps from entity type to ids, one to
 * attach and one to detach. Either map may be null, because neither constructor fills in a
 * default.
 */
package com.fenvetra.ee.controller.api.dto.tag;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;

import java.beans.ConstructorProperties;

@UiCodeGen
@TSCodeGen(exclude = true)
public class EditTagAssociation
{
    private long tagId;

    private EntityTypeToIds tagAssociation;

    private EntityTypeToIds tagDeAssociation;

    public long getTagId()
    {
        return tagId;
    }

    public EntityTypeToIds getTagAssociation()
    {
        return tagAssociation;
    }

    public EntityTypeToIds getTagDeAssociation()
    {
        return tagDeAssociation;

    }

    public void setTagId( long tagId )
    {
        this.tagId = tagId;
    }

    public void setTagAssociation(EntityTypeToIds tagAssociation)
    {
        this.tagAssociation = tagAssociation;
    }

    public void setTagDeAssociation(EntityTypeToIds tagDeAssociation)
    {
        this.tagDeAssociation = tagDeAssociation;
    }

    /**
     * ConstructorProperties ties the parameters, in order, to the bean properties tagId,
     * tagAssociation and tagDeAssociation. This lets bean-aware tools build the object through
     * this constructor.
     */
    @ConstructorProperties({"tagId", "tagAssociation", "tagDeAssociation"})
    public EditTagAssociation( long tagId, EntityTypeToIds tagAssociation, EntityTypeToIds tagDeAssociation )
    {
        this.tagId = tagId;
        this.tagAssociation = tagAssociation;
        this.tagDeAssociation = tagDeAssociation;
    }

    /**
     * The no-argument form leaves tagId at 0 and both maps null, for population through setters.
     */
    public EditTagAssociation()
    {
    }
}
