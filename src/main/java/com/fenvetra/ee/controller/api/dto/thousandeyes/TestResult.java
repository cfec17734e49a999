package com.fenvetra.ee.controller.api.dto.thousandeyes;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
/**
 * The result of a network test.
 */
public class TestResult implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    private String thousandEyesTest;

    /**
     * A plain long that stays 0 until set. Nothing here states its unit.
     */
    private long timestamp;

    /**
     * Null until set; toString then prints "null" for it.
     */
    private ThousandEyesErrors errors;

    public TestResult() {
    }

    public String getThousandEyesTest() {
        return thousandEyesTest;
    }

    public void setThousandEyesTest(String thousandEyesTest) {
        this.thousandEyesTest = thousandEyesTest;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public ThousandEyesErrors getErrors() {
        return errors;
    }

    public void setErrors(ThousandEyesErrors errors) {
        this.errors = errors;
    }

    @Override
    public String toString() {
        // Errors print through ThousandEyesErrors.toString, which lists the array contents.
        return "TestResult[" + "thousandEyesTest=" + thousandEyesTest + ", " + "timestamp=" + timestamp + ", " + "errors=" + errors + "]";
    }
}
