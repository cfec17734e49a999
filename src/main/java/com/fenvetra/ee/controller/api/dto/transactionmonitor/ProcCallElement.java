package com.fenvetra.ee.controller.api.dto.transactionmonitor;

/**
 * A call element of a process snapshot, with the business transactions that ran through it.
 */
public class ProcCallElement extends CallElement {

    private static final long serialVersionUID = 1L;

    /**
     * The getter and setter hand over this array itself; it is null until set.
     */
    private ProcCallElementBTData[] procCallElementBTDataArr;

    public ProcCallElement() {
    }

    public ProcCallElementBTData[] getProcCallElementBTDataArr() {
        return procCallElementBTDataArr;
    }

    public void setProcCallElementBTDataArr(ProcCallElementBTData[] procCallElementBTDataArr) {
        this.procCallElementBTDataArr = procCallElementBTDataArr;
    }

    @Override
    public String toString() {
        // Prints only this array, not the fields inherited from CallElement.
        return "ProcCallElement[" + "procCallElementBTDataArr=" + java.util.Arrays.toString(procCallElementBTDataArr) + "]";
    }
}
