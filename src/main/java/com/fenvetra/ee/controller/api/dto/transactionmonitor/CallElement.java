/*
 * Models one node of a call tree with its timing, location, properties, child nodes and exit
 * calls. A node is built while open: addChild, addExitCall, addServiceEndPointId and
 * addBlockingInfo collect into transient holders. setClosed turns the contention and
 * resource-delay lists into arrays, and flatten turns the pending children, exit calls and
 * endpoint ids into the array fields. Once the children or exitCalls array is non-null, whether
 * from flatten or from a setter, addChild and addExitCall ignore new input. reset clears a node
 * for reuse, and deepCopy clones its array-based state recursively.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.controller.api.dto.annotations.FieldPosition;
import com.fenvetra.ee.controller.api.dto.annotations.GenProto;
import com.fenvetra.ee.controller.api.dto.annotations.IgnoreProtoGen;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.logging.ILogger;

import java.util.ArrayList;
import java.util.List;

@GenProto(protoFile = "TransactionMonitor.proto")
@UiCodeGen
@TSCodeGen(exclude = true)
public class CallElement implements SingularitySerializable {
    /**
     * Shared zero-length arrays let flatten and getChildren return empty results instead of null
     * without allocating each time.
     */
    @IgnoreProtoGen
    private static final SnapshotExitCall[] EMPTY_SEC_ARRAY = new SnapshotExitCall[0];
    @IgnoreProtoGen
    private static final CallElement[] EMPTY_CE_ARRAY = new CallElement[0];
    @IgnoreProtoGen
    private static final long[] EMPTY_LONG_ARRAY = new long[0];

    @IgnoreProtoGen
    private static final long serialVersionUID = 1L;

    @FieldPosition(3)
    private CallType type;

    @FieldPosition(4)
    private String name;

    @FieldPosition(5)
    private String[] names;

    @FieldPosition(6)
    private String className;

    @FieldPosition(7)
    private String methodName;

    @FieldPosition(8)
    private int lineNumber;

    @FieldPosition(9)
    private boolean loop;

    @FieldPosition(10)
    private int loopCount;

    @FieldPosition(11)
    private int timeSpentInMilliSec;

    @FieldPosition(12)
    private NameValuePair[] properties;

    /**
     * Stays null until flatten or setChildren runs; while null, children are held in firstChild or
     * childrenList.
     */
    @FieldPosition(13)
    private CallElement[] children;

    /**
     * A non-null value marks the exit calls as final: addExitCall then returns early, and
     * removeExitCall works only on this array.
     */
    @FieldPosition(16)
    private SnapshotExitCall[] exitCalls;

    @FieldPosition(17)
    private long blockTime;

    @FieldPosition(18)
    private long waitTime;

    @FieldPosition(19)
    private long[] serviceEndPointIds;

    @FieldPosition(20)
    private long resourceWaitTime;

    /*
     * Exit calls collected while the element is open; turned into the exitCalls array by flatten().
     */
    @IgnoreProtoGen
    private transient List<SnapshotExitCall> exitCallList;

    /*
     * The resolved call this element's names and type were taken from.
     */
    @IgnoreProtoGen
    private transient ResolvedCall resolvedCall;

    @IgnoreProtoGen
    private transient long startTimeInMilliSecs;

    /**
     * Filled only by setClosed from lockList; setLockArray throws, so there is no other way to set
     * it.
     */
    @IgnoreProtoGen
    private ContentionInfo[] lockArray;

    /**
     * Set by setClosed only when listOfResourceDelays has entries, otherwise left as it was.
     */
    @IgnoreProtoGen
    private ResourceDelay[] resourceDelays;

    @IgnoreProtoGen
    private transient ArrayList<ContentionInfo> lockList = null;

    /**
     * Holds the only child while there is exactly one, so a single-child node needs no list.
     * addChild moves it into childrenList when a second child arrives, so at most one of the two
     * is non-null.
     */
    @IgnoreProtoGen
    private transient CallElement firstChild;

    @IgnoreProtoGen
    private transient List<CallElement> childrenList;

    @IgnoreProtoGen
    private transient boolean closed;

    @IgnoreProtoGen
    private transient CallElement parent = null;

    /**
     * Starts at -1 and changes only through setNumOfChildren; unlike getChildCount, it is not
     * derived from the actual children.
     */
    @IgnoreProtoGen
    private transient int numOfChildren = -1;

    @IgnoreProtoGen
    private transient List<Long> serviceEndPointIdsList;

    @IgnoreProtoGen
    private transient List<ResourceDelay> listOfResourceDelays;

    @IgnoreProtoGen
    private long cpuTime;

    public CallElement() {
    }

    /**
     * Creates lockList on first use through getLockList; the entry reaches lockArray only when
     * setClosed runs afterwards.
     */
    public void addBlockingInfo(ContentionInfo contentionInfo){
        getLockList().add(contentionInfo);
    }

    public CallType getType() {
        return type;
    }

    public void setType(CallType type) {
        this.type = type;
    }

    public void setNames(String[] names) {
        this.names = names;
    }

    /**
     * Overwrites names and type with those of the given call, so later setNames or setType calls
     * win over it; a null argument throws NullPointerException.
     */
    public void setResolvedCall(ResolvedCall resolvedCall) {
        setNames(resolvedCall.getCallNames());
        setType(resolvedCall.getCallType());
        this.resolvedCall = resolvedCall;
    }

    public ResolvedCall getResolvedCall() {
        return resolvedCall;
    }

    public String[] getNames() {
        return names;
    }


    /**
     * Prefers the name field; otherwise joins names with no separator, so names {"Order",
     * "Service"} give "OrderService". In that case names must be non-null.
     */
    public String getName() {
        if (name != null) {
            return name;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < names.length; i++) {
            sb.append(names[i]);
        }
        return sb.toString();
    }

    /**
     * Writes a one-element names array rather than the name field, so getName returns this value
     * only while name is null.
     */
    public void setName(String name) {
        names = new String[] { name };
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public int getTimeSpentInMilliSec() {
        return timeSpentInMilliSec;
    }

    public void setTimeSpentInMilliSec(int timeSpentInMilliSec) {
        this.timeSpentInMilliSec = timeSpentInMilliSec;
    }

    public long getStartTimeInMilliSecs() {
        return startTimeInMilliSecs;
    }

    public void setStartTimeInMilliSecs(long startTimeInMilliSecs) {
        this.startTimeInMilliSecs = startTimeInMilliSecs;
    }

    /**
     * Snapshots the collected lists into arrays before marking the node closed. An existing but
     * empty lockList still gives a zero-length lockArray, while an empty delay list leaves
     * resourceDelays unchanged. Entries added after this call appear in the arrays only if it runs
     * again.
     */
    public void setClosed() {
        if (lockList != null) {
            lockArray = lockList.toArray(new ContentionInfo[lockList.size()]);
        }

        if (listOfResourceDelays != null && listOfResourceDelays.size() > 0) {
            resourceDelays = CollectionHelper.collectionToArray(listOfResourceDelays, new ResourceDelay[listOfResourceDelays.size()]);
        }

        this.closed = true;
    }

    public boolean isClosed() {
        return this.closed;
    }

    /**
     * Reads the field directly instead of calling getLockList, so asking does not create an empty
     * list.
     */
    public boolean hasContentionInfo() {
        return lockList != null && lockList.size() > 0;
    }

    public void setExitCalls(SnapshotExitCall[] exitCalls) {
        this.exitCalls = exitCalls;
    }

    public SnapshotExitCall[] getExitCalls() {
        return this.exitCalls;
    }

    @Override
    public String toString() {
        return className + ":" + methodName;
    }

    public void setLineNumber(int lineNumber) {
        this.lineNumber = lineNumber;
    }

    public int getLineNumber() {
        return this.lineNumber;
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
    }

    public boolean isLoop() {
        return this.loop;
    }

    public void setLoopCount(int loopCount) {
        this.loopCount = loopCount;
    }

    public int getLoopCount() {
        return this.loopCount;
    }

    public NameValuePair[] getProperties() {
        return properties;
    }

    public void setProperties(NameValuePair[] properties) {
        this.properties = properties;
    }

    public CallElement getParent() {
        return parent;
    }

    /**
     * Returns the shared empty array when the node is not yet flattened, so an open node with
     * pending children looks childless here; getChildCount and getLastChild also check the pending
     * holders.
     */
    public CallElement[] getChildren() {
        if (children == null) {
            return EMPTY_CE_ARRAY;
        }
        return children;
    }

    /**
     * Points each non-null child's parent back at this node; null slots are kept as they are.
     */
    public void setChildren(CallElement[] children) {
        this.children = children;
        if (null != children) {
            for (int i = 0; i < children.length; i++) {
                if (null != children[i]) {
                    children[i].parent = this;
                }
            }
        }
    }

    /**
     * Converts pending state into the serialized arrays. Exit calls and children move out of their
     * holders, which are then cleared, and empty cases get the shared empty arrays. Afterwards
     * both arrays are non-null, so addChild and addExitCall stop accepting input. Example: three
     * addChild calls leave a three-element childrenList, which becomes a children array of length
     * three. The endpoint-id list is converted but kept.
     */
    public void flatten() {
        if (exitCallList != null) {
            exitCalls = CollectionHelper.collectionToArray(exitCallList, new SnapshotExitCall[exitCallList.size()]);
            exitCallList = null;
        } else {
            exitCalls = EMPTY_SEC_ARRAY;
        }

        if (firstChild != null) {
            children = new CallElement[] {firstChild};
            firstChild = null;
        } else if (childrenList != null) {
            children = CollectionHelper.collectionToArray(childrenList, new CallElement[childrenList.size()]);
            childrenList = null;
        } else {
            children = EMPTY_CE_ARRAY;
        }

        if (null != serviceEndPointIdsList && serviceEndPointIdsList.size() > 0) {
            serviceEndPointIds = CollectionHelper.collectionToLongArray(serviceEndPointIdsList);
        }
        else {
            serviceEndPointIds = EMPTY_LONG_ARRAY;
        }
    }

    /**
     * Each accepted exit call is given this node through setCallElement before being stored; a
     * null argument throws NullPointerException.
     */
    public void addExitCall(SnapshotExitCall exitCall) {
        if (this.exitCalls != null) {
            // already flattened or deserialized
            return;
        }
        if (exitCallList == null) {
            exitCallList = new ArrayList<SnapshotExitCall>(2);
        }
        exitCall.setCallElement(this);
        exitCallList.add(exitCall);
    }

    /**
     * Rebuilds exitCalls without every entry identical (==) to the given call, allocating one slot
     * fewer than the current length, so the call is expected to appear exactly once. Nothing
     * happens before flatten, since exitCallList is not searched.
     */
    public void removeExitCall(SnapshotExitCall exitCallToRemove, ILogger logger) {
        if(null != this.exitCalls){
            SnapshotExitCall[] validExitCalls = new SnapshotExitCall[this.exitCalls.length -1];
            int j = 0;
            for(int i = 0 ; i < this.exitCalls.length ; ){
                if(this.exitCalls[i] == exitCallToRemove){
                    if(logger.isDebugEnabled()){
                        logger.debug("Removing async call at [" + exitCallToRemove.getCallingMethod() + "] from Snapshot");
                    }
                    i++;
                    continue;
                }
                validExitCalls[j++] = this.exitCalls[i++];
            }
            this.exitCalls = validExitCalls;
        }
    }

    /**
     * Moves through three stages: no child, then firstChild alone, then a childrenList seeded with
     * firstChild. Example: adding A sets firstChild to A; adding B creates the list [A, B] and
     * clears firstChild; adding C appends. A null child is stored too, but gets no parent.
     */
    public void addChild(CallElement child) {
        if (children != null) {
            // already flattened or deserialized
            return;
        }
        if (child != null) {
            child.parent = this;
        }
        if (firstChild == null && childrenList == null) {
            firstChild = child;
            return;
        } else if (firstChild != null && childrenList == null) {
            childrenList = new ArrayList<CallElement>(4);
            childrenList.add(firstChild);
            firstChild = null;
        }
        childrenList.add(child);
    }

    /**
     * Checks the same holders as getChildCount, in the same order, returning null when there are
     * no children.
     */
    public CallElement getLastChild() {
        if (children != null) {
            return children.length == 0 ? null : children[children.length - 1];
        } else if (firstChild != null) {
            return firstChild;
        } else if (this.childrenList != null) {
            return childrenList.isEmpty() ? null : childrenList.get(childrenList.size() - 1);
        } else {
            return null;
        }
    }

    public int getChildCount() {
        if (children != null) {
            return children.length;
        } else if (firstChild != null) {
            return 1;
        } else if (childrenList != null) {
            return childrenList.size();
        } else {
            return 0;
        }
    }

    public long getBlockTime() {
        return blockTime;
    }

    public void setBlockTime(long blockTime) {
        this.blockTime = blockTime;
    }

    public long getWaitTime() {
        return waitTime;
    }

    public void setWaitTime(long waitTime) {
        this.waitTime = waitTime;
    }

    public long getCpuTime() {
        return cpuTime;
    }

    public void setCpuTime(long cpuTime) {
        this.cpuTime = cpuTime;
    }

    public long getResourceWaitTime() {
        return resourceWaitTime;
    }

    public void setResourceWaitTime(long resourceWaitTime) {
        this.resourceWaitTime = resourceWaitTime;
    }

    public int getNumOfChildren() {
        return numOfChildren;
    }

    public void setNumOfChildren(int numOfChildren) {
        this.numOfChildren = numOfChildren;
    }

   /**
    * While children are still pending in childrenList, returns that live list itself, so edits to
    * the result change this node.
    */
   public List<CallElement> getChildrenListForDebug() {
       if (children != null) {
           return CollectionHelper.asList(children);
       } else if (firstChild != null) {
           List<CallElement> list = new ArrayList<>(1);
           list.add(firstChild);
           return list;
       } else if (childrenList != null) {
           return childrenList;
       } else {
           return CollectionHelper.emptySerializableList();
       }
   }


    /**
     * Can be called at any time, but the ids reach serviceEndPointIds only when flatten runs next.
     */
    public void addServiceEndPointId(long serviceEndPointId) {
        if (null == this.serviceEndPointIdsList) {
            this.serviceEndPointIdsList = new ArrayList<Long>(4);
        }
        this.serviceEndPointIdsList.add(serviceEndPointId);
    }

    public List<Long> getServiceEndPointIdsList() {
        return serviceEndPointIdsList;
    }

    public ContentionInfo[] getLockArray() {
        return lockArray;
    }

    public void setLockArray(ContentionInfo[] lockArray) {
        throw new UnsupportedOperationException("Setting lock array not supported");
    }

    public void setResourceDelays(ResourceDelay[] resourceDelays) {
        throw new UnsupportedOperationException("Setting resource delays not supported");
    }

    public void setServiceEndPointIdsList(List<Long> serviceEndPointIdsList) {
        this.serviceEndPointIdsList = serviceEndPointIdsList;
    }

    public long[] getServiceEndPointIds() {
        return serviceEndPointIds;
    }

    public void setServiceEndPointIds(long[] serviceEndPointIds) {
        this.serviceEndPointIds = serviceEndPointIds;
    }

    /**
     * Creates the list on the first call and returns the live list, so callers add to it directly.
     */
    public ArrayList<ContentionInfo> getLockList() {
        if (lockList == null) {
            lockList = new ArrayList<ContentionInfo>();
        }
        return lockList;
    }

    public ResourceDelay[] getResourceDelays() {
        return resourceDelays;
    }

    public List<ResourceDelay> getListOfResourceDelays() {
        return listOfResourceDelays;
    }

    public void setListOfResourceDelays(List<ResourceDelay> listOfResourceDelays) {
        this.listOfResourceDelays = listOfResourceDelays;
    }

    /**
     * reset the call element. This will allow the call element to be used again
     */
    public void reset() {
        // Clears lockList in place instead of dropping it, so the same list object is reused;
        // resolvedCall and numOfChildren are left as they were.
        type = null;
        name = null;
        names = null;
        className = null;
        methodName = null;
        lineNumber = 0;
        loop = false;
        loopCount = 0;
        timeSpentInMilliSec = 0;
        properties = null;
        children = null;
        firstChild = null;
        childrenList = null;
        exitCalls = null;
        exitCallList = null;
        startTimeInMilliSecs = 0;
        resourceWaitTime = 0;
        blockTime = 0;
        waitTime = 0;
        cpuTime = 0;
        closed = false;
        parent = null;
        serviceEndPointIds = null;
        serviceEndPointIdsList = null;
        if (lockList != null) {
            lockList.clear();
        }
        lockArray = null;
        resourceDelays = null;
        listOfResourceDelays = null;
    }

    /**
     * Creates a deep copy of the call element
     * @return the copy
     */
    public CallElement deepCopy() {
        // Copies the scalar fields and clones the names, properties and endpoint-id arrays.
        // Children are copied recursively and reattached through setChildren, which sets each
        // copy's parent to the new node. Because children are read through getChildren, a node
        // still holding firstChild or childrenList copies with an empty children array. Exit
        // calls, contention data and parent are not carried over, so the top-level copy has no
        // parent.
        CallElement copy = new CallElement();
        copy.setType(this.getType());
        copy.setNames(this.getNames() != null ? this.getNames().clone() : null);
        copy.setClassName(this.getClassName());
        copy.setMethodName(this.getMethodName());
        copy.setLineNumber(this.getLineNumber());
        copy.setLoop(this.isLoop());
        copy.setLoopCount(this.getLoopCount());
        copy.setTimeSpentInMilliSec(this.getTimeSpentInMilliSec());
        copy.setProperties(this.getProperties() != null ? this.getProperties().clone() : null);

        if (this.getChildren() != null) {
            CallElement[] childrenCopy = new CallElement[this.getChildren().length];
            for (int i = 0; i < this.getChildren().length; i++) {
                if (this.getChildren()[i] != null) {
                    childrenCopy[i] = this.getChildren()[i].deepCopy();
                }
            }
            copy.setChildren(childrenCopy);
        }

        copy.setBlockTime(this.getBlockTime());
        copy.setWaitTime(this.getWaitTime());
        copy.setCpuTime(this.getCpuTime());
        copy.setResourceWaitTime(this.getResourceWaitTime());
        if (this.getServiceEndPointIds() != null) {
            copy.setServiceEndPointIds(this.getServiceEndPointIds().clone());
        }
        return copy;
    }
}
