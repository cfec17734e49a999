package com.fenvetra.ee.controller.api.dto.dbmon;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import java.util.Objects;

/**
 * An extra JDBC connection property of a monitored database.
 */
public class CustomJdbcConnectionProperty implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    private String key;

    private String value;

    public CustomJdbcConnectionProperty() {
    }

    public CustomJdbcConnectionProperty(String key, String value) {
        this.key = key;
        this.value = value;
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

    @Override
    public boolean equals(Object o) {
        // instanceof also rejects null, so equals(null) returns false without a separate check.
        if (!(o instanceof CustomJdbcConnectionProperty)) {
            return false;
        }
        CustomJdbcConnectionProperty that = (CustomJdbcConnectionProperty) o;
        // Objects.equals treats two null keys, or two null values, as equal.
        return Objects.equals(key, that.key) && Objects.equals(value, that.value);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal properties always hash alike.
        return Objects.hash(key, value);
    }

    @Override
    public String toString() {
        return "CustomJdbcConnectionProperty[" + "key=" + key + ", " + "value=" + value + "]";
    }
}
