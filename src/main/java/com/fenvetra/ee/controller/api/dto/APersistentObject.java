package com.fenvetra.ee.controller.api.dto;

/**
 * Base of every object the controller stores with an id. Two persistent objects of the same class
 * are equal when their ids are equal.
 */
public abstract class APersistentObject implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    private long id;

    private int version;

    public APersistentObject() {
    }

    public APersistentObject(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    /**
     * Changing the id changes equals and hashCode, so an object held in a hash set or as a map key
     * is then lost there.
     */
    public void setId(long id) {
        this.id = id;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    /**
     * Returns a copy of this object; subclasses that can be copied override it.
     */
    public APersistentObject copy() {
        return PersistentObjectHelper.copyPersistentObject();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // getClass, not instanceof: objects of different subclasses are never equal, even with one
        // id.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        // Objects never given an id both have 0, so they count as equal.
        return id == ((APersistentObject) obj).id;
    }

    @Override
    public int hashCode() {
        // Folds the high 32 bits into the low ones: id 5 hashes to 5, id 2^32 hashes to 1.
        return (int) (id ^ (id >>> 32));
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[id=" + id + "]";
    }
}
