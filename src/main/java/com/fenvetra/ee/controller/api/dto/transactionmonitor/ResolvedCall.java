package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.controller.api.constants.CallType;

/**
 * What a call element resolved to: its type and the names of the calls it stands for.
 */
public class ResolvedCall implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    private CallType callType;

    private String[] callNames;

    /**
     * Leaves callType and callNames null until the setters are called.
     */
    public ResolvedCall() {
    }

    /**
     * Keeps the given array itself rather than a copy, so later changes the caller makes to it
     * show through getCallNames.
     */
    public ResolvedCall(CallType callType, String[] callNames) {
        this.callType = callType;
        this.callNames = callNames;
    }

    public CallType getCallType() {
        return callType;
    }

    public void setCallType(CallType callType) {
        this.callType = callType;
    }

    public String[] getCallNames() {
        return callNames;
    }

    public void setCallNames(String[] callNames) {
        this.callNames = callNames;
    }

    @Override
    public String toString() {
        // Arrays.toString prints "null" when callNames was never set.
        return "ResolvedCall[" + "callType=" + callType + ", " + "callNames=" + java.util.Arrays.toString(callNames) + "]";
    }
}
