package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

/**
 * Unresolved backend calls in compressed form: the deflated serialization of an
 * UnresolvedBackendCallInfo array with its lengths (see ExitCallInfoHelper).
 */
public class ExitCallInfo implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    /**
     * Both lengths are stored as given. Nothing here checks compressedLength against the array or
     * originalLength against the inflated data.
     */
    private int originalLength;

    private int compressedLength;

    /**
     * Held by reference, not copied. After the no-argument constructor it is null and both lengths
     * are zero.
     */
    private byte[] compressedResolutionInfo;

    public ExitCallInfo() {
    }

    public ExitCallInfo(int originalLength, int compressedLength, byte[] compressedResolutionInfo) {
        this.originalLength = originalLength;
        this.compressedLength = compressedLength;
        this.compressedResolutionInfo = compressedResolutionInfo;
    }

    public int getOriginalLength() {
        return originalLength;
    }

    public void setOriginalLength(int originalLength) {
        this.originalLength = originalLength;
    }

    public int getCompressedLength() {
        return compressedLength;
    }

    public void setCompressedLength(int compressedLength) {
        this.compressedLength = compressedLength;
    }

    public byte[] getCompressedResolutionInfo() {
        return compressedResolutionInfo;
    }

    public void setCompressedResolutionInfo(byte[] compressedResolutionInfo) {
        this.compressedResolutionInfo = compressedResolutionInfo;
    }
}
