package com.fenvetra.ee.controller.api.dto.thousandeyes;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
/**
 * Errors a network test reported.
 */
public class ThousandEyesErrors implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    /**
     * The getter and setter hand over this array itself, so a caller's later changes to it show
     * here.
     */
    private String[] errors;

    public ThousandEyesErrors() {
    }

    public String[] getErrors() {
        return errors;
    }

    public void setErrors(String[] errors) {
        this.errors = errors;
    }

    @Override
    public String toString() {
        // Arrays.toString prints each element, and "null" for a null array.
        return "ThousandEyesErrors[" + "errors=" + java.util.Arrays.toString(errors) + "]";
    }
}
