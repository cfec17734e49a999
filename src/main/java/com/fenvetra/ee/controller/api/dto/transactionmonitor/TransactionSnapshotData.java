/*
 * Carries a transaction snapshot's CallGraph and CallerStack, or in their place a compressed byte
 * array and an int length, through Java serialization. Custom writeObject and readObject write a
 * boxed flag first. After it come either compressedData and originalLength, or the call graph
 * followed by the caller stack, and they are read back in that same order. In the uncompressed
 * case CallGraph's own writeObject runs while callGraph is written, flattening its tree.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;
import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.controller.api.dto.annotations.FieldPosition;
import com.fenvetra.ee.controller.api.dto.annotations.GenProto;
import com.fenvetra.ee.controller.api.dto.annotations.IgnoreProtoGen;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

@GenProto(protoFile="TransactionMonitor.proto")
@UiCodeGen
@TSCodeGen(exclude = true)
public class TransactionSnapshotData implements SingularitySerializable {  

    @IgnoreProtoGen
    private static final long serialVersionUID = 1L;
	
	@FieldPosition(2)
    private CallGraph callGraph;
	@FieldPosition(3)
    private CallerStack callerStack;
	
	@FieldPosition(4)
	private transient  boolean isCompressed;
	
	@FieldPosition(5)
	private transient  byte[] compressedData;
	
	@FieldPosition(6)
	private transient  int originalLength;


	@Override
	public String toString() {
		// A snapshot with no compressed byte array reports size 0, as in
		// SnapshotData[compressedDataSize : 0].
		int size = compressedData == null ? 0 :compressedData.length;
		return "SnapshotData[compressedDataSize : "+size+"]";
	}

	public void setCallGraph(@SuppressWarnings("hiding") CallGraph callGraph) {
		this.callGraph = callGraph;
	}

	public CallGraph getCallGraph() {
		return callGraph;
	}


	public void setCallerStack(@SuppressWarnings("hiding") CallerStack callerStack) {
		this.callerStack = callerStack;
	}

	public CallerStack getCallerStack() {
		return callerStack;
	}

	public boolean isCompressed() {
		return isCompressed;
	}

	public void setCompressed(@SuppressWarnings("hiding") boolean isCompressed) {
		this.isCompressed = isCompressed;
	}
	

	public byte[] getCompressedData() {
		return compressedData;
	}

	public void setCompressedData(@SuppressWarnings("hiding") byte[] compressedData) {
		this.compressedData = compressedData;
	}

	public int getOriginalLength() {
		return originalLength;
	}

	public void setOriginalLength(@SuppressWarnings("hiding") int originalLength) {
		this.originalLength = originalLength;
	}

    private void writeObject(ObjectOutputStream oos) throws IOException {
    	
    	oos.writeObject(this.isCompressed);
    	if(this.isCompressed){
    		oos.writeObject(this.compressedData);
    		oos.writeObject(this.originalLength);
    	}else{
    		// callGraph must come before callerStack because readObject casts the first object to
    		// CallGraph and the second to CallerStack.
    		oos.writeObject(this.callGraph);
    		oos.writeObject(this.callerStack);
    	}
	}
    
    private void readObject(ObjectInputStream ois)	throws ClassNotFoundException, IOException {
		
    	// String.valueOf then parseBoolean turns the Boolean written above back into the flag; a
    	// null read gives false.
    	this.isCompressed = Boolean.parseBoolean(String.valueOf(ois.readObject()));
    	if(this.isCompressed){
    		this.compressedData = (byte[])ois.readObject();
    		this.originalLength = Integer.parseInt(String.valueOf(ois.readObject()));
    	}else{
    		this.callGraph = (CallGraph)ois.readObject();
    		this.callerStack = (CallerStack)ois.readObject();
    	}    	
    }
}
