/*
 * Keeps a call graph as a tree of CallElement nodes under root, along with truncation, CPU-time,
 * stack-trace and name-value metadata, and writes that tree with custom Java serialization instead
 * of as nested objects. writeObject takes root out of the default fields. It then writes a
 * boolean, and after that each element followed by its child count in breadth-first order. The
 * elements come either from a walk of root or from a prepared callElementQueue through
 * flattenCallElementsFromQueue. readObject rebuilds the tree from those pairs using
 * CallElementTreeDeserializationHelper entries, or builds root from a deserialized
 * HotspotCallGraph instead. deepCopyCallElement and populateStackTraceFromCallElement derive a
 * copy and a single-path stack trace from the tree.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.controller.api.dto.annotations.FieldPosition;
import com.fenvetra.ee.controller.api.dto.annotations.GenProto;
import com.fenvetra.ee.controller.api.dto.annotations.IgnoreProtoGen;
import com.fenvetra.ee.util.collections.ILinkedList;
import com.fenvetra.ee.util.collections.LinkedListImpl;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

@GenProto(protoFile="TransactionMonitor.proto")
@UiCodeGen
@TSCodeGen(exclude = true)
public class CallGraph implements SingularitySerializable {

    @IgnoreProtoGen
    private static final long serialVersionUID = 1L;
    
	@FieldPosition(2)
    private CallElement root;
	@FieldPosition(3)
	private boolean customSerialized;
	
	@FieldPosition(4)
    private boolean dataTruncated;
    @FieldPosition(5)
    private String dataTruncationMessage;
    
    @FieldPosition(6)
    private String excludedPackages; 
    
    @FieldPosition(7)
    private int totalElementCount;
    @FieldPosition(8)
    private NameValuePair[] nameValuePair;
    
    @IgnoreProtoGen
    private HotspotCallGraph hotspotCallGraph;
    
    @FieldPosition(9)
    private boolean cpuTimeEnabled;
    
    @IgnoreProtoGen
    private boolean extendedCpuTimeEnabled;
    
    @IgnoreProtoGen
    private ArrayList<String> stacktraceElements;
    @IgnoreProtoGen
    private transient ILinkedList<CallElement> callElementQueue;
    
    @IgnoreProtoGen
    public static final String BT_OR_SEP_ACTIVE = "BT-OR-SEP-ACTIVE";

    @IgnoreProtoGen
    public static final String TIMESTAMP = "SAMPLE_TIMESTAMP";
    @IgnoreProtoGen
    public static final String RESPONSE_TIME = "RESPONSE_TIME";
    @IgnoreProtoGen
    public static final String URL = "URL";

    @IgnoreProtoGen
    public static final String DELIMITER = ":";
    
    @IgnoreProtoGen
    public static final String EXIT_POINT_TYPE = "exitPointType";

    @IgnoreProtoGen
    public static final String DEFAULT_CALL_GRAPH_NAME = "defaultClass:method";
    
    @IgnoreProtoGen
    public static final String GUID = "GUID";

    
    public void setRoot(@SuppressWarnings("hiding") CallElement root) {
		this.root = root;
	}
	public CallElement getRoot() {
		return root;
	}
	
    public void setDataTruncated(@SuppressWarnings("hiding") boolean dataTruncated) {
        this.dataTruncated = dataTruncated;
    }
    public boolean isDataTruncated() {
        return this.dataTruncated;
    }

    public void setDataTruncationMessage(@SuppressWarnings("hiding") String dataTruncationMessage) {
        this.dataTruncationMessage = dataTruncationMessage;
    }
    public String getDataTruncationMessage() {
        return this.dataTruncationMessage;
    }

	public String getExcludedPackages() {
		return excludedPackages;
	}
	public void setExcludedPackages(String excludedPackages) {
		this.excludedPackages = excludedPackages;
	}
	public void setTotalElementCount(@SuppressWarnings("hiding") int totalElementCount) {
		this.totalElementCount = totalElementCount;
	}
	public int getTotalElementCount() {
		return totalElementCount;
	}
	public NameValuePair[] getNameValuePair() {
		return nameValuePair;
	}
	public void setNameValuePair(@SuppressWarnings("hiding") NameValuePair[] nameValuePair) {
		this.nameValuePair = nameValuePair;
	}
	
	public boolean isCustomSerialized() {
		return customSerialized;
	}
	public void setCustomSerialized(@SuppressWarnings("hiding") boolean customSerialized) {
		this.customSerialized = customSerialized;
	}

	
    public ILinkedList<CallElement> getCallElementQueue() 
    {
     return callElementQueue;
    }
    public void setCallElementQueue(ILinkedList<CallElement> callElementQueue)
    {
     this.callElementQueue = callElementQueue;
    }
   
    public ArrayList<String> getStacktraceElements()
    {
     return stacktraceElements;
    }
    public void setStacktraceElements(ArrayList<String> stacktraceElements)
    {
     this.stacktraceElements = stacktraceElements;
    }	
    
	@Override
	public String toString() {
		return super.toString() + " : root call element :" + this.root;
	}    

	/**
	 * Must stay paired with readObject: after the default fields comes a boolean, then for a
	 * non-null root each element followed by an int child count, root first and breadth-first
	 * after that.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException
    {    
      //custom serialization is used whenever a root call element is present
	  this.customSerialized = this.root != null;
      // root is cleared before defaultWriteObject so the default fields leave out the tree, which
      // is written below in flattened form.
      CallElement tmpRoot = this.root;
      
      this.root = null;
      out.defaultWriteObject();
      
      // without a prepared queue the tree is flattened here from the root
      if (callElementQueue == null)
      {
    	  if (tmpRoot != null) 
          {
              // true tells readObject that at least the root element and its count follow.
              out.writeBoolean(true);
              
              //flatten the tree here
              ILinkedList<CallElement> callElementList = new LinkedListImpl();
              // Adding at the front and removing from the back makes this a FIFO queue, so
              // elements come out breadth-first; root R with children A, B, where A has child C,
              // is written as R 2, A 1, B -1, C -1.
              callElementList.addFirst(tmpRoot);
              while(!callElementList.isEmpty())
              {
                  CallElement currentCallEle = callElementList.removeLast();
                  
                  CallElement[] children = currentCallEle.getChildren();
                  // Detaching the children here and writing the count after each element is how
                  // the tree's shape reaches readObject.
                  currentCallEle.setChildren(null);
                  // A leaf is written as -1 rather than 0, which readObject turns back into null
                  // children; the loop below then runs zero times.
                  int numChildren = children.length == 0 ? -1 : children.length;  
                  for(int i = 0; i<numChildren; i++){
                      callElementList.addFirst(children[i]);
                  }
                  
                  out.writeObject(currentCallEle);
                  out.writeInt(numChildren);
                  // Each element is handed to CallElementCache.release once it and its count are
                  // written.
                  CallElementCache.release(currentCallEle);
              }   
          }
          else 
          {
              // false marks an absent root, and readObject then sets root to null.
              out.writeBoolean(false);
          }
      }
      else
      {
    	  if (tmpRoot != null) 
          {
              out.writeBoolean(true);
              //flatten callelements from the queue here
              flattenCallElementsFromQueue(out, callElementQueue);
              
          }
          else 
          {
              out.writeBoolean(false);
          }
      }
    }
    
    /**
     * Empties the given queue in its own order, writing each element with its getNumOfChildren
     * count and releasing it. A count of 0 comes back as an empty children array and a negative
     * count as null.
     */
    public static void flattenCallElementsFromQueue(ObjectOutputStream out, ILinkedList<CallElement> callElementQueue) 
        throws IOException {
        //flatten callelements from the queue here
        while(!callElementQueue.isEmpty())
        {
            CallElement currentCallEle = callElementQueue.remove();
            int numChildren = currentCallEle.getNumOfChildren();
            currentCallEle.setChildren(null);
            out.writeObject(currentCallEle);
            out.writeInt(numChildren);
            CallElementCache.release(currentCallEle);
        }    	
    }
    

    /**
     * Rebuilds root from the flattened stream only when customSerialized is true and no
     * hotspotCallGraph came back; otherwise a non-null hotspotCallGraph supplies the tree.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        //read and unflatten the call element here
        if(this.customSerialized && hotspotCallGraph == null) {
            boolean isRootSpecified = in.readBoolean();
            if(isRootSpecified) {
                
                //read the graph here
                ILinkedList<CallElementTreeDeserializationHelper> callElementQueue = new LinkedListImpl();
                CallElement nextCallEle = (CallElement) in.readObject();
                callElementQueue.addFirst(new CallElementTreeDeserializationHelper(nextCallEle, in.readInt()));
                root = nextCallEle;
                
                while(!callElementQueue.isEmpty()){
                    CallElementTreeDeserializationHelper helper = callElementQueue.removeLast();
                    CallElement currentCallEle = helper.callElement;                
                    int numChildren = helper.numChildren;                
                    // For the stream R 2, A 1, B -1, C -1: R reads A and B as its children, A
                    // reads C, and B and C get null children.
                    if(numChildren >= 0){
                        CallElement[] children = new CallElement[numChildren];
                        for(int i=0;i<numChildren;i++){
                            CallElement childCallEle = (CallElement) in.readObject();
                            children[i] = childCallEle;
                            callElementQueue.addFirst(
                                new CallElementTreeDeserializationHelper(
                                    childCallEle, 
                                    in.readInt()
                                )
                            );
                        }
                        currentCallEle.setChildren(children);
                    }else{
                        currentCallEle.setChildren(null);
                    }
                }
            } else {
                root = null;
            }
        } else if (this.hotspotCallGraph != null) {
            this.root = hotspotCallGraph.createCallElementTree(0);
            // The hotspot form is dropped once the tree is built, so only root remains.
            hotspotCallGraph = null;
        }
    }

    /**
     * Used for deserialization of call element tree only
     */
    public static class CallElementTreeDeserializationHelper{
        public final CallElement callElement;
        public final int numChildren;
        public CallElementTreeDeserializationHelper(CallElement callElement, int numChildren){
            this.callElement = callElement;
            this.numChildren = numChildren;
        }
    }
    
    public HotspotCallGraph getHotspotCallGraph() {
        return hotspotCallGraph;
    }

    public void setHotspotCallGraph(HotspotCallGraph hotspotCallGraph) {
        this.hotspotCallGraph = hotspotCallGraph;
    }

    public void setCpuTimeEnabled(boolean cpuTimeEnabled) {
        this.cpuTimeEnabled = cpuTimeEnabled;
    }

    public boolean isCpuTimeEnabled() {
        return cpuTimeEnabled;
    }
    
    public void setExtendedCpuTimeEnabled(boolean extendedCpuTimeEnabled) {
        this.extendedCpuTimeEnabled = extendedCpuTimeEnabled;
    }

    public boolean isExtendedCpuTimeEnabled() {
        return extendedCpuTimeEnabled;
    }
    
    /**
     * Copies the name-value pairs, the call element tree and the stack trace elements.
     * @return CallGraph
     */
    public CallGraph deepCopyCallElement()
    {
        // Only the name-value pairs, root and stack-trace list are carried over. The nameValuePair
        // array itself is shared with the copy, while root goes through deepCopy and the list is
        // copied into a new ArrayList. The flags, counts and messages keep their defaults.
        CallGraph newObj = new CallGraph();
        newObj.setNameValuePair(this.nameValuePair);
        if(null != this.root) {
            newObj.setRoot(this.root.deepCopy());
        }
       
        if(null != this.stacktraceElements) {
            newObj.setStacktraceElements(new ArrayList<>(this.stacktraceElements));
        }
        return newObj;    
    }

    public void populateStackTraceFromCallElement()
    {
       ArrayList<String> stacktraceElements = new ArrayList<String>();
       CallElement callElement = this.getRoot();
       while (callElement != null) {
           stacktraceElements.add(callElement.getClassName()+":"+callElement.getMethodName()+":"+callElement.getLineNumber());
           CallElement[] children = callElement.getChildren();
           if (children != null && children.length > 0) {
               callElement = children[0];
           } else {
               callElement = null;
           }
       }
       this.stacktraceElements = stacktraceElements;
       this.root = null;  //reset this to null as its not needed anymore.
       
    }
}
