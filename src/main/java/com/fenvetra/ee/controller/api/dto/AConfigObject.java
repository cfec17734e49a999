package com.fenvetra.ee.controller.api.dto;

import java.util.Date;

/**
 * A named persistent configuration object with its creation and modification dates.
 */
public abstract class AConfigObject extends APersistentObject {

    private static final long serialVersionUID = 1L;

    private String name;

    private String description;

    private Date createdOn;

    private Date modifiedOn;

    private String createdBy;

    private String modifiedBy;

    /**
     * Leaves id at 0 and every field here null.
     */
    public AConfigObject() {
    }

    /**
     * Sets only id and name; the dates and authors stay null.
     */
    public AConfigObject(long id, String name) {
        super(id);
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Date getCreatedOn() {
        return createdOn;
    }

    /**
     * The Date is stored as given, so changing it afterwards changes this object.
     */
    public void setCreatedOn(Date createdOn) {
        this.createdOn = createdOn;
    }

    public Date getModifiedOn() {
        return modifiedOn;
    }

    /**
     * The Date is stored as given, so changing it afterwards changes this object.
     */
    public void setModifiedOn(Date modifiedOn) {
        this.modifiedOn = modifiedOn;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public String getModifiedBy() {
        return modifiedBy;
    }

    public void setModifiedBy(String modifiedBy) {
        this.modifiedBy = modifiedBy;
    }

    @Override
    public String toString() {
        // Prints only class, id and name; equality still goes by id alone.
        return getClass().getSimpleName() + "[id=" + getId() + ", name=" + name + "]";
    }
}
