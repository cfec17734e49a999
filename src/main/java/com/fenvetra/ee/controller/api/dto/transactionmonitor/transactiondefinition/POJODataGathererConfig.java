package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

/**
 * Gathers values from calls of a method.
 */
public class POJODataGathererConfig extends ADataGathererConfig {

    private static final long serialVersionUID = 1L;

    /**
     * definition selects the method, and methodDataGathererConfigs lists the values taken from
     * each of its calls.
     */
    private POJOMethodDefinition definition;

    /**
     * Starts null rather than empty, unlike the arrays in HTTPRequestDataGathererConfig. Readers
     * must handle a missing array.
     */
    private MethodInvocationDataGathererConfig[] methodDataGathererConfigs;

    public POJODataGathererConfig() {
    }

    public POJOMethodDefinition getDefinition() {
        return definition;
    }

    public void setDefinition(POJOMethodDefinition definition) {
        this.definition = definition;
    }

    public MethodInvocationDataGathererConfig[] getMethodDataGathererConfigs() {
        return methodDataGathererConfigs;
    }

    public void setMethodDataGathererConfigs(MethodInvocationDataGathererConfig[] methodDataGathererConfigs) {
        this.methodDataGathererConfigs = methodDataGathererConfigs;
    }

    @Override
    public String toString() {
        return "POJODataGathererConfig[" + "definition=" + definition + ", " + "methodDataGathererConfigs=" + java.util.Arrays.toString(methodDataGathererConfigs) + "]";
    }
}
