package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;

/**
 * A method to instrument: class (matched by type), method name and parameter types, or a file and line range for scripting languages; with data match conditions.
 */
public class POJOMethodDefinition implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    /**
     * Defaults to CLASS_METHOD, so a definition from the no-argument constructor names a method of
     * a class until the type is changed.
     */
    private GathererType gathererType = GathererType.CLASS_METHOD;

    private POJOMatchType matchType;

    private String className;

    private String methodName;

    /**
     * Null until set and stored as given. Null and an empty array remain distinct values here.
     */
    private String[] methodParameterTypes;

    /**
     * Conditions on values of the call. Null until set, which Arrays.toString prints as null.
     */
    private MethodInvocationDataMatchCondition[] matchConditions;

    /**
     * fileName, startLineNo and endLineNo describe a file and line range, used in place of a class
     * and method. The line numbers default to 0, and no order between them is enforced here.
     */
    private String fileName;

    private int startLineNo;

    private int endLineNo;

    public POJOMethodDefinition() {
    }

    public GathererType getGathererType() {
        return gathererType;
    }

    public void setGathererType(GathererType gathererType) {
        this.gathererType = gathererType;
    }

    public POJOMatchType getMatchType() {
        return matchType;
    }

    public void setMatchType(POJOMatchType matchType) {
        this.matchType = matchType;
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

    public String[] getMethodParameterTypes() {
        return methodParameterTypes;
    }

    public void setMethodParameterTypes(String[] methodParameterTypes) {
        this.methodParameterTypes = methodParameterTypes;
    }

    public MethodInvocationDataMatchCondition[] getMatchConditions() {
        return matchConditions;
    }

    public void setMatchConditions(MethodInvocationDataMatchCondition[] matchConditions) {
        this.matchConditions = matchConditions;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public int getStartLineNo() {
        return startLineNo;
    }

    public void setStartLineNo(int startLineNo) {
        this.startLineNo = startLineNo;
    }

    public int getEndLineNo() {
        return endLineNo;
    }

    public void setEndLineNo(int endLineNo) {
        this.endLineNo = endLineNo;
    }

    /** What a definition names: a method of a class, a function, a closure in a file or a whole file. */
    public enum GathererType {
        CLASS_METHOD,
        METHOD,
        CLOSURE,
        FILE
    }

    @Override
    public String toString() {
        // Arrays are printed by contents, and enums by constant name.
        return "POJOMethodDefinition[" + "gathererType=" + gathererType + ", " + "matchType=" + matchType + ", " + "className=" + className + ", " + "methodName=" + methodName + ", " + "methodParameterTypes=" + java.util.Arrays.toString(methodParameterTypes) + ", " + "matchConditions=" + java.util.Arrays.toString(matchConditions) + ", " + "fileName=" + fileName + ", " + "startLineNo=" + startLineNo + ", " + "endLineNo=" + endLineNo + "]";
    }
}
