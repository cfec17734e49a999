/*
 * Persistent link between a tag ID and a config entity, which is identified by a numeric ID and a
 * type kept as a plain string rather than the EntityType enum. It can be built empty and filled by
 * setters, or filled at once by the annotated constructor.
 */
package com.fenvetra.ee.controller.api.dto.tag;

import com.fenvetra.ee.controller.api.dto.APersistentObject;

import java.beans.ConstructorProperties;

public class TagEntityMap extends APersistentObject {

    private static final long serialVersionUID = 1L;

    private long tagId;

    private long configEntityId;

    private String configEntityType;

    public long getTagId() {

        return tagId;
    }

    public long getConfigEntityId() {

        return configEntityId;
    }

    public String getConfigEntityType() {

        return configEntityType;
    }

    public void setTagId(long tagId) {

        this.tagId = tagId;
    }

    public void setConfigEntityId(long configEntityId) {

        this.configEntityId = configEntityId;
    }

    public void setConfigEntityType(String configEntityType) {

        this.configEntityType = configEntityType;
    }

    /**
     * Names are listed in parameter order so bean tools reading this annotation can bind each
     * property to its argument.
     */
    @ConstructorProperties({"tagId", "configEntityId", "configEntityType"})
    public TagEntityMap(long tagId, long configEntityId, String configEntityType) {
        super();
        this.tagId = tagId;
        this.configEntityId = configEntityId;
        this.configEntityType = configEntityType;
    }

    public TagEntityMap() {
        super();
    }
}
