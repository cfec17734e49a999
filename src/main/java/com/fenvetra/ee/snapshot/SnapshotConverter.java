/*
 * Converts transaction snapshots, process call graphs and process allocation graphs into
 * compressed Java-serialized bytes and back again. Each public compress method serializes only the
 * graph fields of its DTO through a private convertToBinary overload, then passes the bytes to
 * CompressionUtility.compressBytes. Each inflate method rebuilds a CompressedObject from the DTO's
 * compressed bytes and recorded original length, uncompresses it, and reads the objects into a new
 * DTO with LookAheadObjectInputStream. Reads must follow the write order: a transaction snapshot
 * is written as call graph then caller stack, and it is read back in that order.
 */
package com.fenvetra.ee.snapshot;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallGraph;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallerStack;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ProcessAllocationGraph;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ProcessAllocationGraphData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ProcessCallGraph;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ProcessCallGraphData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionSnapshotData;
import com.fenvetra.ee.util.compress.CompressedObject;
import com.fenvetra.ee.util.compress.CompressionUtility;
import com.fenvetra.ee.util.serialize.LookAheadObjectInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.zip.DataFormatException;

/**
 * Every method is static, so callers use the class without creating an instance.
 */
public class SnapshotConverter extends SnapshotTagNames
{
	//
	// Methods.
	//

	private static byte[] convertToBinary(
			TransactionSnapshotData snapshotData)
		throws IOException
	{
		// 1024 is only the starting capacity; the buffer grows as needed, so larger graphs are not
		// cut off.
		ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
		ObjectOutputStream oos = null;
		try
		{
			// The stream header is written on construction, so the result is never empty; a null
			// graph is stored as a null reference and reads back as null.
			oos = new ObjectOutputStream(baos);
			oos.writeObject(snapshotData.getCallGraph());
			// The caller stack comes second and inflateAndReadSnapshotFromBinary reads it second;
			// if the two orders differ, the casts there throw ClassCastException.
			oos.writeObject(snapshotData.getCallerStack());
		}
		finally
		{
			if (oos != null)
			{
				// Closing flushes the object stream's internal buffer into baos, so toByteArray
				// below sees the complete stream only after this runs.
				oos.close();
			}
		}
		// Returns an array sized to exactly the bytes written, not to the buffer's capacity.
		return baos.toByteArray();
	}

	public static CompressedObject convertToBinaryAndCompress(
			TransactionSnapshotData snapshotData)
		throws IOException
	{
		byte[] bytes = convertToBinary(snapshotData);
		return CompressionUtility.compressBytes(bytes);
	}

	private static byte[] convertToBinary(
			ProcessCallGraphData callGraphData)
		throws IOException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
		ObjectOutputStream oos = null;
		try
		{
			oos = new ObjectOutputStream(baos);
			// Only the call graph is serialized, so the DTO's compressed data and original length
			// fields are not part of the output.
			oos.writeObject(callGraphData.getCallGraph());
		}
		finally
		{
			if (oos != null)
			{
				oos.close();
			}
		}
		return baos.toByteArray();
	}

	public static CompressedObject convertToBinaryAndCompress(
			ProcessCallGraphData callGraphData)
		throws IOException
	{
		byte[] bytes = convertToBinary(callGraphData);
		return CompressionUtility.compressBytes(bytes);
	}

	private static byte[] convertToBinary(
		ProcessAllocationGraphData allocationGraphData)
		throws IOException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
		ObjectOutputStream oos = null;
		try
		{
			oos = new ObjectOutputStream(baos);
			// Only the allocation graph is serialized, matching the single read in
			// inflateAndReadProcSnapAllocFromBinary.
			oos.writeObject(allocationGraphData.getAllocationGraph());
		}
		finally
		{
			if (oos != null)
			{
				oos.close();
			}
		}
		return baos.toByteArray();
	}

	public static CompressedObject convertToBinaryAndCompress(
		ProcessAllocationGraphData allocationGraphData)
		throws IOException
	{
		byte[] bytes = convertToBinary(allocationGraphData);
		return CompressionUtility.compressBytes(bytes);
	}

	public static TransactionSnapshotData inflateAndReadSnapshotFromBinary(
			TransactionSnapshotData snapshotData)
		throws DataFormatException, IOException, ClassNotFoundException
	{
		byte[] snapshotBinary = snapshotData.getCompressedData();
		// The original length must be the uncompressed serialized size recorded at compression,
		// because it is passed to CompressedObject as the first argument.
		int originalLength = snapshotData.getOriginalLength();
		// The compressed length comes from the array itself; a null compressed array throws
		// NullPointerException here, before any decompression happens.
		CompressedObject compressedSnapshot =
				new CompressedObject(
						originalLength,
						snapshotBinary.length,
						snapshotBinary);
		byte[] snapshotBytes =
				CompressionUtility.uncompressBinary(compressedSnapshot);

		ByteArrayInputStream bais = new ByteArrayInputStream(snapshotBytes);
		LookAheadObjectInputStream ois = null;
		try
		{
			ois = new LookAheadObjectInputStream(bais);
			TransactionSnapshotData transactionSnapshotData =
				new TransactionSnapshotData();
			// A class in the stream that cannot be found surfaces as ClassNotFoundException, and a
			// wrongly typed object surfaces as ClassCastException.
			transactionSnapshotData.setCallGraph((CallGraph) ois.readObject());
			transactionSnapshotData.setCallerStack((CallerStack) ois.readObject());
			// The result is a new object that holds only the call graph and caller stack; the
			// input's compressed bytes and length are not copied over.
			return transactionSnapshotData;
		}
		finally
		{
			if (ois != null)
			{
				ois.close();
			}
		}
	}

	public static ProcessCallGraphData inflateAndReadProcSnapFromBinary(
			ProcessCallGraphData callGraphData)
		throws DataFormatException, IOException, ClassNotFoundException
	{
		byte[] callGraphBinary = callGraphData.getCompressedData();
		int originalLength = callGraphData.getOriginalLength();
		CompressedObject compressedSnapshot =
				new CompressedObject(
						originalLength,
						callGraphBinary.length,
						callGraphBinary);
		byte[] callGraphBytes =
				CompressionUtility.uncompressBinary(compressedSnapshot);

		ByteArrayInputStream bais = new ByteArrayInputStream(callGraphBytes);
		LookAheadObjectInputStream ois = null;
		try
		{
			ois = new LookAheadObjectInputStream(bais);
			ProcessCallGraphData callGraphDataOut =
				new ProcessCallGraphData();
			// Reads exactly one object, matching the single write in the ProcessCallGraphData
			// convertToBinary overload.
			callGraphDataOut.setCallGraph((ProcessCallGraph) ois.readObject());
			return callGraphDataOut;
		}
		finally
		{
			if (ois != null)
			{
				ois.close();
			}
		}
	}

	public static ProcessAllocationGraphData inflateAndReadProcSnapAllocFromBinary(
		ProcessAllocationGraphData allocationGraphData)
		throws DataFormatException, IOException, ClassNotFoundException
	{
		byte[] allocationGraphBinary = allocationGraphData.getCompressedData();
		int originalLength = allocationGraphData.getOriginalLength();
		CompressedObject compressedSnapshot =
			new CompressedObject(
				originalLength,
				allocationGraphBinary.length,
				allocationGraphBinary);
		byte[] allocationGraphBytes =
			CompressionUtility.uncompressBinary(compressedSnapshot);

		ByteArrayInputStream bais = new ByteArrayInputStream(allocationGraphBytes);
		LookAheadObjectInputStream ois = null;
		try
		{
			ois = new LookAheadObjectInputStream(bais);
			ProcessAllocationGraphData allocationGraphDataOut =
				new ProcessAllocationGraphData();
			// Reads exactly one object, matching the single write in the
			// ProcessAllocationGraphData convertToBinary overload.
			allocationGraphDataOut.setAllocationGraph((ProcessAllocationGraph) ois.readObject());
			return allocationGraphDataOut;
		}
		finally
		{
			if (ois != null)
			{
				ois.close();
			}
		}
	}
}
