package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

/**
 * Gathers a value from a method invocation: a parameter, the return value or the invoked object, transformed to text.
 */
public class MethodInvocationDataGathererConfig extends ADataGathererConfig {

    private static final long serialVersionUID = 1L;

    /**
     * A plain string, unlike the GathererType enum in POJOMethodDefinition, so any value is
     * accepted.
     */
    private String gathererType;

    /**
     * Defaults to 0. No range is checked when it is set.
     */
    private int position;

    /**
     * Null until set. Without it no transformer is configured for the gathered value.
     */
    private ObjectDataTransformer objectDataTransformer;

    public MethodInvocationDataGathererConfig() {
    }

    public String getGathererType() {
        return gathererType;
    }

    public void setGathererType(String gathererType) {
        this.gathererType = gathererType;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public ObjectDataTransformer getObjectDataTransformer() {
        return objectDataTransformer;
    }

    public void setObjectDataTransformer(ObjectDataTransformer objectDataTransformer) {
        this.objectDataTransformer = objectDataTransformer;
    }

    @Override
    public String toString() {
        return "MethodInvocationDataGathererConfig[" + "gathererType=" + gathererType + ", " + "position=" + position + ", " + "objectDataTransformer=" + objectDataTransformer + "]";
    }
}
