/*
 * Names the Jakarta Validation interfaces and methods that JakartaBeanValidationRuleApplier
 * matches. It also names the getter that JakartaBeanValidationMarkerInterceptor calls reflectively
 * on each constraint violation. The private constructor prevents instances.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jbv;

public final class JakartaBeanValidationConstants {
    private JakartaBeanValidationConstants() {
    }

    /**
     * Read reflectively from each element of a returned violation set to build the error text.
     */
    public static String GET_MESSAGE_METHOD_NAME = "getMessage";
    public static String JAKARTA_VALIDATION_CLASS_NAME = "jakarta.validation.Validator";
    public static String VALIDATE_VALUE_METHOD_NAME = "validateValue";
    public static String VALIDATE_PROPERTY_METHOD_NAME = "validateProperty";
    public static String VALIDATE_METHOD_NAME = "validate";
    public static String JAKARTA_EXECUTABLE_VALIDATOR_CLASS_NAME = "jakarta.validation.executable.ExecutableValidator";
    public static String VALIDATE_CONSTRUCTOR_RETURN_VALUE_METHOD_NAME = "validateConstructorReturnValue";
    public static String VALIDATE_CONSTRUCTOR_PARAMETERS_METHOD_NAME = "validateConstructorParameters";
    public static String VALIDATE_RETURN_VALUE_METHOD_NAME = "validateReturnValue";
    public static String VALIDATE_PARAMETERS_METHOD_NAME = "validateParameters";
}
