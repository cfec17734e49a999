package com.fenvetra.ee.util.compress;

import org.junit.Test;

import java.util.Arrays;
import java.util.zip.DataFormatException;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

public class CompressionUtilityTest {

    @Test
    public void roundTrip() throws Exception {
        // 5000 copies of one byte shrink far below 5000, so the size assertion cannot fail on
        // input that does not compress.
        byte[] data = new byte[5000];
        Arrays.fill(data, (byte) 'x');
        CompressedObject c = CompressionUtility.compressBytes(data);
        assertTrue(c.getCompressedLength() < data.length);
        assertArrayEquals(data, CompressionUtility.uncompressBinary(c));
    }

    @Test(expected = DataFormatException.class)
    public void wrongOriginalLengthIsRejected() throws Exception {
        CompressedObject c = CompressionUtility.compressBytes("hello hello".getBytes("UTF-8"));
        // The declared original length is 5 more than the real one, and uncompressing must throw
        // DataFormatException.
        CompressionUtility.uncompressBinary(new CompressedObject(c.getOriginalLength() + 5, c.getCompressedLength(),
                c.getCompressedBytes()));
    }
}
