/*
 * Wraps a ProcessAllocationGraph for Java serialization. It carries either the graph object or,
 * when compressed is set, a byte array and an int length supplied by the caller. writeObject and
 * readObject replace default serialization: a boxed boolean is written first and decides which
 * payload follows, so both methods must keep the same order.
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
public class ProcessAllocationGraphData implements SingularitySerializable {
    @IgnoreProtoGen
    private static final long serialVersionUID = 1L;

	@FieldPosition(2)
    private ProcessAllocationGraph allocationGraph;
	
	@FieldPosition(3)
	private transient boolean compressed;
	@FieldPosition(4)	
	private transient  byte[] compressedData;	
	@FieldPosition(5)	
	private transient int originalLength;	

	public ProcessAllocationGraph getAllocationGraph() {
		return allocationGraph;
	}

	public void setAllocationGraph(ProcessAllocationGraph allocationGraph) {
		this.allocationGraph = allocationGraph;
	}

	public boolean isCompressed() {
		return compressed;
	}

	public void setCompressed(boolean compressed) {
		this.compressed = compressed;
	}

	public byte[] getCompressedData() {
		return compressedData;
	}

	public void setCompressedData(byte[] compressedData) {
		this.compressedData = compressedData;
	}

	public int getOriginalLength() {
		return originalLength;
	}

	public void setOriginalLength(int originalLength) {
		this.originalLength = originalLength;
	}

    private void writeObject(ObjectOutputStream oos) throws IOException {
    	
    	oos.writeObject(this.compressed);
    	if(this.compressed){
    		// In the compressed case allocationGraph is not written, so after reading it stays
    		// null.
    		oos.writeObject(this.compressedData);
    		oos.writeObject(this.originalLength);
    	}else{
    		oos.writeObject(this.allocationGraph);
    	}
	}  
    
    private void readObject(ObjectInputStream ois)	throws ClassNotFoundException, IOException {
		
    	// The flag arrives as a Boolean object. String.valueOf followed by parseBoolean gives true
    	// only for the text true, ignoring case, and a null read gives false.
    	this.compressed = Boolean.parseBoolean(String.valueOf(ois.readObject()));
    	if(this.compressed){
    		this.compressedData = (byte[])ois.readObject();
    		this.originalLength = Integer.parseInt(String.valueOf(ois.readObject()));
    	}else{
    		this.allocationGraph = (ProcessAllocationGraph)ois.readObject();
    	}    	
    }
}
