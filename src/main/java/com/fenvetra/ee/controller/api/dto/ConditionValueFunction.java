package com.fenvetra.ee.controller.api.dto;

import com.fenvetra.ee.controller.api.constants.FunctionType;

/**
 * The function a health rule condition applies to the metric's values.
 */
public class ConditionValueFunction implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    private FunctionType type;

    public ConditionValueFunction() {
    }

    public ConditionValueFunction(FunctionType type) {
        this.type = type;
    }

    public FunctionType getType() {
        return type;
    }

    public void setType(FunctionType type) {
        this.type = type;
    }

    @Override
    public boolean equals(Object o) {
        // Any ConditionValueFunction with the same type is equal, subclasses included. Two
        // instances with a null type are equal.
        return o instanceof ConditionValueFunction && ((ConditionValueFunction) o).type == type;
    }

    @Override
    public int hashCode() {
        // A null type gives 0, which keeps hashCode in step with equals.
        return type == null ? 0 : type.hashCode();
    }

    @Override
    public String toString() {
        return String.valueOf(type);
    }
}
