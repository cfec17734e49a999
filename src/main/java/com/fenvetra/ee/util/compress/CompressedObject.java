package com.fenvetra.ee.util.compress;

/**
 * Bytes compressed with {@link CompressionUtility}, with the length they had before compression.
 */
public class CompressedObject {

    private final int originalLength;
    /**
     * The number of data bytes in compressedBytes, counted from index 0. uncompressBinary inflates
     * only these.
     */
    private final int compressedLength;
    private final byte[] compressedBytes;

    public CompressedObject(int originalLength, int compressedLength, byte[] compressedBytes) {
        this.originalLength = originalLength;
        this.compressedLength = compressedLength;
        // The array is stored as given, not copied, so changing it changes this object.
        this.compressedBytes = compressedBytes;
    }

    public int getOriginalLength() {
        return originalLength;
    }

    public int getCompressedLength() {
        return compressedLength;
    }

    public byte[] getCompressedBytes() {
        return compressedBytes;
    }
}
