package com.fenvetra.ee.controller.api.dto;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;

/**
 * A logger the agent reports errors from: the method to intercept and which parameter carries the exception.
 */
public class CustomLoggerDefinition implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    private String name;

    private POJOMethodDefinition definition;

    /**
     * Both indexes start at -1, which no method parameter position can take. This lets an index
     * that was never set be told apart from any real parameter.
     */
    private int methodParamMessageIndex = -1;

    private int methodParamExceptionIndex = -1;

    /**
     * False by default, so a new definition is active until disabled. This is a negative flag,
     * unlike the enabled flags of the EUM rules.
     */
    private boolean disable;

    public CustomLoggerDefinition() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public POJOMethodDefinition getDefinition() {
        return definition;
    }

    public void setDefinition(POJOMethodDefinition definition) {
        this.definition = definition;
    }

    public int getMethodParamMessageIndex() {
        return methodParamMessageIndex;
    }

    public void setMethodParamMessageIndex(int methodParamMessageIndex) {
        this.methodParamMessageIndex = methodParamMessageIndex;
    }

    public int getMethodParamExceptionIndex() {
        return methodParamExceptionIndex;
    }

    public void setMethodParamExceptionIndex(int methodParamExceptionIndex) {
        this.methodParamExceptionIndex = methodParamExceptionIndex;
    }

    public boolean isDisable() {
        return disable;
    }

    public void setDisable(boolean disable) {
        this.disable = disable;
    }

    @Override
    public String toString() {
        return "CustomLoggerDefinition[" + "name=" + name + ", " + "definition=" + definition + ", " + "methodParamMessageIndex=" + methodParamMessageIndex + ", " + "methodParamExceptionIndex=" + methodParamExceptionIndex + ", " + "disable=" + disable + "]";
    }
}
