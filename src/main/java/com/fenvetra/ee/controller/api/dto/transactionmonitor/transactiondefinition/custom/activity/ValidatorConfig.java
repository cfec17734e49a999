package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
/**
 * Classes that a custom activity must match to be valid.
 */
public class ValidatorConfig implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    private ClassMatchCondition[] classMatchConditions;

    public ValidatorConfig() {
    }

    public ClassMatchCondition[] getClassMatchConditions() {
        return classMatchConditions;
    }

    /**
     * The array is stored and returned as is, so changes through either reference show in this
     * config.
     */
    public void setClassMatchConditions(ClassMatchCondition[] classMatchConditions) {
        this.classMatchConditions = classMatchConditions;
    }

    @Override
    public String toString() {
        // Arrays.toString prints the elements, and "null" when no array is set.
        return "ValidatorConfig[" + "classMatchConditions=" + java.util.Arrays.toString(classMatchConditions) + "]";
    }
}
