package com.fenvetra.ee.controller.api.dto;

/**
 * A property of an agent's runtime environment with the time it was seen.
 */
public class RuntimeEnvironmentProperty implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    private String name;

    private String value;

    /**
     * Zero until set. The unit and epoch are whatever the writer uses.
     */
    private long timestamp;

    /**
     * Leaves name and value null and timestamp 0 until the setters run.
     */
    public RuntimeEnvironmentProperty() {
    }

    public RuntimeEnvironmentProperty(String name, String value, long timestamp) {
        this.name = name;
        this.value = value;
        this.timestamp = timestamp;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public String toString() {
        return "RuntimeEnvironmentProperty[" + "name=" + name + ", " + "value=" + value + ", " + "timestamp=" + timestamp + "]";
    }
}
