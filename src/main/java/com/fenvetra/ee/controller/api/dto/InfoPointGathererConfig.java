package com.fenvetra.ee.controller.api.dto;

/**
 * An information point: the methods whose calls are counted and gathered, defined as JSON.
 */
public class InfoPointGathererConfig implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    private long id;

    private String name;

    private String jsonDefinition;

    /**
     * Stored and returned as the same array, not copied. It is null until set.
     */
    private String[] metricDefinitions;

    /**
     * True by default, so a new information point is enabled unless setEnabled(false) is called.
     */
    private boolean enabled = true;

    public InfoPointGathererConfig() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getJsonDefinition() {
        return jsonDefinition;
    }

    public void setJsonDefinition(String jsonDefinition) {
        this.jsonDefinition = jsonDefinition;
    }

    public String[] getMetricDefinitions() {
        return metricDefinitions;
    }

    public void setMetricDefinitions(String[] metricDefinitions) {
        this.metricDefinitions = metricDefinitions;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public String toString() {
        // Prints the full JSON definition and every metric definition, so the text grows with
        // them.
        return "InfoPointGathererConfig[" + "id=" + id + ", " + "name=" + name + ", " + "jsonDefinition=" + jsonDefinition + ", " + "metricDefinitions=" + java.util.Arrays.toString(metricDefinitions) + ", " + "enabled=" + enabled + "]";
    }
}
