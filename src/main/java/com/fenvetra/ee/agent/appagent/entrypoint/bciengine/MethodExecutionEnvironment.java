package com.fenvetra.ee.agent.appagent.entrypoint.bciengine;

/**
 * One call of an instrumented method as the interceptors see it: the invoked object, the class and
 * method names, the arguments and, once the method has ended, the return value or the thrown
 * exception.
 */
public class MethodExecutionEnvironment {

    private final Object invokedObject;
    private final String className;
    private final String methodName;
    private final Object[] paramValues;
    private final int transformationId;
    private Object returnValue;
    private Throwable thrownException;

    public MethodExecutionEnvironment(Object invokedObject, String className, String methodName, Object[] paramValues,
                                      int transformationId) {
        this.invokedObject = invokedObject;
        this.className = className;
        this.methodName = methodName;
        this.paramValues = paramValues;
        this.transformationId = transformationId;
    }

    /**
     * Without a transformation id the call carries -1.
     */
    public MethodExecutionEnvironment(Object invokedObject, String className, String methodName, Object[] paramValues) {
        this(invokedObject, className, methodName, paramValues, -1);
    }

    public Object getInvokedObject() {
        return invokedObject;
    }

    public String getClassName() {
        return className;
    }

    public String getMethodName() {
        return methodName;
    }

    public Object[] getParamValues() {
        // Returns the array itself, so a change made through it is seen by every holder of this
        // environment.
        return paramValues;
    }

    public int getTransformationId() {
        return transformationId;
    }

    /**
     * Both end values stay null until setMethodEnd, so a running call looks the same as one that
     * returned null without throwing.
     */
    public Object getReturnValue() {
        return returnValue;
    }

    public Throwable getThrownException() {
        return thrownException;
    }

    /**
     * Sets what the method ended with, once it has ended.
     */
    public void setMethodEnd(Throwable thrownException, Object returnValue) {
        // Both values are stored as given; the setter does not check that only one of them is set.
        this.thrownException = thrownException;
        this.returnValue = returnValue;
    }

    /**
     * The class name of the invoked object, or the instrumented class name for a static call;
     * never throws.
     */
    public String safeGetClassName() {
        // The runtime class can be a subclass of the instrumented class, so this name may differ
        // from className.
        if (invokedObject != null) {
            try {
                return invokedObject.getClass().getName();
            } catch (Throwable t) {
                // fall back to the instrumented class name
            }
        }
        return className;
    }

    @Override
    public String toString() {
        return toString(invokedObject, className, methodName, paramValues);
    }

    /**
     * Describes a call for a log line. The invoked object and the arguments are given by class
     * only, since their own toString may have side effects or be expensive.
     */
    public static String toString(Object invokedObject, String className, String methodName, Object[] paramValues) {
        return describe(invokedObject, className, methodName, paramValues).toString();
    }

    /**
     * Describes a call that has ended for a log line: the call as above, then the class of the
     * return value and the thrown exception, if any.
     */
    public static String toString(Object invokedObject, String className, String methodName, Object[] paramValues,
                                  Throwable thrown, Object returnValue) {
        StringBuilder sb = describe(invokedObject, className, methodName, paramValues);
        sb.append(" returnValue[").append(returnValue == null ? "null" : returnValue.getClass().getName());
        // The exception is rendered with its own toString, which includes its message. The return
        // value is given by class only.
        sb.append("] thrown[").append(thrown == null ? "null" : thrown.toString()).append(']');
        return sb.toString();
    }

    private static StringBuilder describe(Object invokedObject, String className, String methodName,
                                          Object[] paramValues) {
        StringBuilder sb = new StringBuilder();
        // For example, a call of run on a Thread with the arguments (5, null) gives "class[C]
        // method[run] invokedObject[java.lang.Thread] params[java.lang.Integer, null]".
        sb.append("class[").append(className).append("] method[").append(methodName).append("] invokedObject[");
        sb.append(invokedObject == null ? "null" : invokedObject.getClass().getName());
        sb.append("] params[");
        // A null argument array prints as "params[]", the same as a call without arguments.
        if (paramValues != null) {
            for (int i = 0; i < paramValues.length; i++) {
                if (i > 0) {
                    sb.append(", ");
                }
                sb.append(paramValues[i] == null ? "null" : paramValues[i].getClass().getName());
            }
        }
        sb.append(']');
        return sb;
    }
}
