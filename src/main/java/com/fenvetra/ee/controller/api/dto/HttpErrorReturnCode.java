package com.fenvetra.ee.controller.api.dto;

/**
 * A range of HTTP status codes that count as errors, unless disabled.
 */
public class HttpErrorReturnCode implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    private String name;

    private int lowerBound;

    private int upperBound;

    /**
     * False by default, so a range built with the no-argument constructor counts as errors, with
     * both bounds at 0 until set.
     */
    private boolean disable;

    public HttpErrorReturnCode() {
    }

    public HttpErrorReturnCode(String name, int lowerBound, int upperBound, boolean disable) {
        this.name = name;
        // Bounds are stored as given. This class does not order them or check them against each
        // other.
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
        this.disable = disable;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getLowerBound() {
        return lowerBound;
    }

    public void setLowerBound(int lowerBound) {
        this.lowerBound = lowerBound;
    }

    public int getUpperBound() {
        return upperBound;
    }

    public void setUpperBound(int upperBound) {
        this.upperBound = upperBound;
    }

    public boolean isDisable() {
        return disable;
    }

    public void setDisable(boolean disable) {
        this.disable = disable;
    }

    @Override
    public String toString() {
        return "HttpErrorReturnCode[" + "name=" + name + ", " + "lowerBound=" + lowerBound + ", " + "upperBound=" + upperBound + ", " + "disable=" + disable + "]";
    }
}
