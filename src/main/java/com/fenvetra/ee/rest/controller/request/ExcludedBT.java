package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

/**
 * A business transaction the user excluded: its name and entry point type.
 */
public class ExcludedBT implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    private String name;

    private String entryPointTypeString;

    public ExcludedBT() {
    }

    public ExcludedBT(String name, String entryPointTypeString) {
        this.name = name;
        this.entryPointTypeString = entryPointTypeString;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEntryPointTypeString() {
        return entryPointTypeString;
    }

    public void setEntryPointTypeString(String entryPointTypeString) {
        this.entryPointTypeString = entryPointTypeString;
    }

    /**
     * Equality uses both name and entry point type, compared null-safely, and must stay in step
     * with hashCode. The instanceof test lets subclass instances compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ExcludedBT)) {
            return false;
        }
        ExcludedBT that = (ExcludedBT) o;
        return (name == null ? that.name == null : name.equals(that.name))
                && (entryPointTypeString == null ? that.entryPointTypeString == null : entryPointTypeString.equals(that.entryPointTypeString));
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals. A null field counts as 0, so when both are null the
        // hash is 0.
        return 31 * (name == null ? 0 : name.hashCode()) + (entryPointTypeString == null ? 0 : entryPointTypeString.hashCode());
    }

    @Override
    public String toString() {
        return "ExcludedBT[" + name + ", " + entryPointTypeString + "]";
    }
}
