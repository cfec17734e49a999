package com.fenvetra.ee.util.compress;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Deflate compression of byte arrays.
 */
public final class CompressionUtility {

    private CompressionUtility() {
    }

    public static CompressedObject compressBytes(byte[] bytes) {
        // BEST_SPEED trades compression ratio for less CPU.
        Deflater deflater = new Deflater(Deflater.BEST_SPEED);
        try {
            deflater.setInput(bytes);
            // Calling finish() before the loop makes deflate flush all output, so finished()
            // eventually turns true.
            deflater.finish();
            // The buffer starts at half the input size, and at least 64 bytes. For example, 1000
            // input bytes start with 500.
            ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(bytes.length / 2, 64));
            byte[] buffer = new byte[8192];
            while (!deflater.finished()) {
                int n = deflater.deflate(buffer);
                out.write(buffer, 0, n);
            }
            byte[] compressed = out.toByteArray();
            return new CompressedObject(bytes.length, compressed.length, compressed);
        } finally {
            // end() frees zlib's native memory now rather than at garbage collection.
            deflater.end();
        }
    }

    /**
     * The original bytes; throws {@link DataFormatException} when the data is corrupt or does not
     * inflate to exactly the original length.
     */
    public static byte[] uncompressBinary(CompressedObject compressed) throws DataFormatException {
        Inflater inflater = new Inflater();
        try {
            inflater.setInput(compressed.getCompressedBytes(), 0, compressed.getCompressedLength());
            int expected = compressed.getOriginalLength();
            // One byte of slack catches data that inflates to more than expected. That data fills
            // the extra byte, total becomes expected + 1, and the length check throws.
            byte[] result = new byte[expected + 1];
            int total = 0;
            while (total < result.length && !inflater.finished()) {
                int n = inflater.inflate(result, total, result.length - total);
                // No progress while input or a preset dictionary is needed means truncated or
                // unsupported data, so stop instead of looping.
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    break;
                }
                total += n;
            }
            // Also rejects a stream that gave exactly expected bytes but has not reached its end.
            if (total != expected || !inflater.finished()) {
                throw new DataFormatException("Inflated " + total + " bytes, expected " + expected);
            }
            return Arrays.copyOf(result, total);
        } finally {
            inflater.end();
        }
    }
}
