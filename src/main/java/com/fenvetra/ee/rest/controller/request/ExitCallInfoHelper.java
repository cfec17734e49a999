/*
 * Turns a compressed, serialized exit-call payload back into an array of
 * UnresolvedBackendCallInfo. The ExitCallInfo overload only unpacks the lengths and bytes of its
 * argument and hands them to the overload that takes raw values. That overload inflates the bytes
 * through CompressionUtility and reads one object from a LookAheadObjectInputStream over the
 * result.
 */
package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.controller.api.dto.UnresolvedBackendCallInfo;
import com.fenvetra.ee.util.compress.CompressedObject;
import com.fenvetra.ee.util.compress.CompressionUtility;
import com.fenvetra.ee.util.serialize.LookAheadObjectInputStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;

class ExitCallInfoHelper {
    static UnresolvedBackendCallInfo[] decompress(ExitCallInfo ei) {
        return decompress(ei.getOriginalLength(),
                ei.getCompressedLength(),
                ei.getCompressedResolutionInfo());
    }
    static UnresolvedBackendCallInfo[] decompress(int originalLength, int compressedLength, byte[] compressedResolutionInfo) {
        CompressedObject compressedObject = new CompressedObject(originalLength, compressedLength, compressedResolutionInfo);
        try {
            byte[] deflatedBytes = CompressionUtility.uncompressBinary(compressedObject);
            //create a byte stream over the uncompressed bytes
            ByteArrayInputStream bais = new ByteArrayInputStream(deflatedBytes);
            //create a serialized stream from the byte stream
            LookAheadObjectInputStream input = new LookAheadObjectInputStream(bais);
            // The object read must be an UnresolvedBackendCallInfo[]. Any other type makes the
            // cast throw ClassCastException, which is not caught here. The finally block closes
            // the stream whether the read returns or throws.
            try {
                //return the stream as exit call details
                return (UnresolvedBackendCallInfo[]) input.readObject();
            } finally {
                input.close();
            }
        } catch (DataFormatException e) {
            // Bad compressed data, a read failure and an unknown class all end in a
            // RuntimeException with the same message, so callers cannot tell the three apart by
            // exception type.
            throw new RuntimeException("Failed to uncompress UnresolvedBackendCallInfo[]");
        } catch (IOException e) {
            throw new RuntimeException("Failed to uncompress UnresolvedBackendCallInfo[]");
        } catch (ClassNotFoundException e) {
            throw new RuntimeException("Failed to uncompress UnresolvedBackendCallInfo[]");
        }
    }

}
