package com.fenvetra.ee.controller.api.dto.tag;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
/**
 * A tag (key and value) of an entity.
 */
public class TagInfo implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    /**
     * Left out of equals and hashCode, so tags that differ only in id are equal.
     */
    private long id;

    private String key;

    private String value;

    public TagInfo() {
    }

    public TagInfo(long id, String key, String value) {
        this.id = id;
        this.key = key;
        this.value = value;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Compares key and value only. A null argument fails instanceof and gives false. Two null keys
     * or two null values count as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TagInfo)) {
            return false;
        }
        TagInfo that = (TagInfo) o;
        return java.util.Objects.equals(key, that.key) && java.util.Objects.equals(value, that.value);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, so equal tags always hash alike.
        return java.util.Objects.hash(key, value);
    }

    @Override
    public String toString() {
        return "TagInfo[" + "id=" + id + ", " + "key=" + key + ", " + "value=" + value + "]";
    }
}
