package com.fenvetra.ee.controller.api.dto.accedian;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
/**
 * A name with its id.
 */
public class AccedianNameIdPair implements SingularitySerializable {

    /**
     * There is no equals or hashCode, so two pairs with the same name and id are still different
     * keys in a set or map.
     */
    private static final long serialVersionUID = 1L;

    private String name;

    /**
     * 0 until set, or when the no-argument constructor is used.
     */
    private long id;

    public AccedianNameIdPair() {
    }

    public AccedianNameIdPair(String name, long id) {
        this.name = name;
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return "AccedianNameIdPair[" + "name=" + name + ", " + "id=" + id + "]";
    }
}
