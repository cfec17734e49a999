/*
 * Wraps a ProcessCallGraph for Java serialization. It carries either the graph object or, when
 * compressed is set, a byte array and an int length supplied by the caller. Custom writeObject and
 * readObject write a boxed boolean first and then only the payload it selects, so the two methods
 * must stay in the same order.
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
public class ProcessCallGraphData implements SingularitySerializable {

    @IgnoreProtoGen
    private static final long serialVersionUID = 1L;

	@FieldPosition(2)
    private ProcessCallGraph callGraph;
	
	@FieldPosition(3)
	private transient boolean compressed;
	@FieldPosition(4)
	private transient  byte[] compressedData;
  @FieldPosition(5)
	private transient int originalLength;

	public ProcessCallGraph getCallGraph() {
		return callGraph;
	}

	public void setCallGraph(ProcessCallGraph callGraph) {
		this.callGraph = callGraph;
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
    		oos.writeObject(this.compressedData);
    		oos.writeObject(this.originalLength);
    	}else{    		
    		// Only reached when compressed is false; compressed instances never write callGraph,
    		// so it reads back as null.
    		oos.writeObject(this.callGraph);
    	}
	}
    
    private void readObject(ObjectInputStream ois)	throws ClassNotFoundException, IOException {
		
    	this.compressed = Boolean.parseBoolean(String.valueOf(ois.readObject()));
    	if(this.compressed){
    		this.compressedData = (byte[])ois.readObject();
    		// The length was written as a boxed Integer, so its text parses back to the same int.
    		this.originalLength = Integer.parseInt(String.valueOf(ois.readObject()));
    	}else{
    		this.callGraph = (ProcessCallGraph)ois.readObject();
    	}    	
    }
}
