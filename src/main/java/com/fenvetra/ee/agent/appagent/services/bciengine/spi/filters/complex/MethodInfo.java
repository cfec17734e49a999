package com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A method that a rule names: its name and, where given, its return type and parameter types in
 * Java form ("int", "java.lang.String", "java.lang.Object[]"). Without parameter types the method
 * matches with any parameters; once parameter types are given (in the constructor or with
 * {@link #addParam}) it matches only with exactly those, in that order. Without a return type any
 * return type matches.
 */
public class MethodInfo {

    private final String name;
    private final String returnType;
    private List<String> params;

    /**
     * A null array keeps params null, meaning any parameters match. An empty array means exactly
     * no parameters.
     */
    public MethodInfo(String name, String returnType, String[] params) {
        this.name = name;
        this.returnType = returnType;
        // Copied into a fresh list so that addParam can grow it without touching the caller's
        // array.
        this.params = params == null ? null : new ArrayList<String>(Arrays.asList(params));
    }

    public MethodInfo(String name, String returnType, List<String> params) {
        this(name, returnType, params == null ? null : params.toArray(new String[0]));
    }

    public MethodInfo(String name, List<String> params) {
        this(name, null, params);
    }

    public MethodInfo(String name, String[] params) {
        this(name, null, params);
    }

    /**
     * The cast chooses between the String[] and List constructors, since a bare null would fit
     * both.
     */
    public MethodInfo(String name, String returnType) {
        this(name, returnType, (String[]) null);
    }

    public MethodInfo(String name) {
        this(name, null, (String[]) null);
    }

    public void addParam(String paramType) {
        // The first added type turns "any parameters" into "exactly these". Each further call
        // appends in order.
        if (params == null) {
            params = new ArrayList<String>();
        }
        params.add(paramType);
    }

    public String getName() {
        return name;
    }

    public String getReturnType() {
        return returnType;
    }

    /**
     * The parameter types, or null when any parameters match.
     */
    public List<String> getParams() {
        // A read-only view, so later addParam calls are visible through a list obtained earlier.
        return params == null ? null : Collections.unmodifiableList(params);
    }

    /**
     * Whether a method of a class being transformed is this one.
     */
    public boolean matches(com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.MethodInfo method) {
        // The name must be non-null and match exactly. Constructors need "<init>" given here.
        if (!name.equals(method.getName())) {
            return false;
        }
        // Return and parameter types are compared in Java form, as MethodInfo of the filters
        // package gives them. "java.lang.String[]" matches, while "[Ljava/lang/String;" does not.
        if (returnType != null && !returnType.equals(method.getReturnTypeName())) {
            return false;
        }
        // Order and count must match exactly: ["int", "long"] does not match a method taking
        // (long, int).
        return params == null || params.equals(Arrays.asList(method.getParamTypeNames()));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MethodInfo)) {
            return false;
        }
        MethodInfo other = (MethodInfo) o;
        return name.equals(other.name) && eq(returnType, other.returnType) && eq(params, other.params);
    }

    private static boolean eq(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        // The return type is left out of the hash. Methods equal by equals still hash alike, since
        // they share name and params.
        return name.hashCode() * 31 + (params == null ? 0 : params.hashCode());
    }

    @Override
    public String toString() {
        // For example "int size(*)" where any parameters match, or "put([java.lang.String, int])".
        return (returnType == null ? "" : returnType + " ") + name + "(" + (params == null ? "*" : params) + ")";
    }
}
