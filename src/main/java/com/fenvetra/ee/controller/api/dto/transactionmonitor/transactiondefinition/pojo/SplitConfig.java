package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
/**
 * How a business transaction is split by the result of a call on the intercepted object or its parameters.
 */
public class SplitConfig implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    private String splitOperation;

    private int splitOperationType;

    /**
     * Starts at -1 rather than 0, so an unset index is never taken for the first parameter.
     */
    private int parameterIndex = -1;

    private String className;

    private String methodName;

    /**
     * Leaves the texts null, the operation type 0 and the parameter index -1.
     */
    public SplitConfig() {
    }

    public String getSplitOperation() {
        return splitOperation;
    }

    public void setSplitOperation(String splitOperation) {
        this.splitOperation = splitOperation;
    }

    public int getSplitOperationType() {
        return splitOperationType;
    }

    public void setSplitOperationType(int splitOperationType) {
        this.splitOperationType = splitOperationType;
    }

    public int getParameterIndex() {
        return parameterIndex;
    }

    public void setParameterIndex(int parameterIndex) {
        this.parameterIndex = parameterIndex;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    @Override
    public String toString() {
        // Lists every field, including an unset parameter index as -1.
        return "SplitConfig[" + "splitOperation=" + splitOperation + ", " + "splitOperationType=" + splitOperationType + ", " + "parameterIndex=" + parameterIndex + ", " + "className=" + className + ", " + "methodName=" + methodName + "]";
    }
}
