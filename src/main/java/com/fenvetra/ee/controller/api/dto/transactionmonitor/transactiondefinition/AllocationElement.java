package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.controller.api.constants.CallType;

/**
 * One node of a process allocation graph: where memory was allocated, how much and how often.
 */
public class AllocationElement implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    private String klass;

    private String method;

    private String fileName;

    private int lineNumber;

    private CallType type;

    /**
     * Count and size are longs so that totals over a whole subtree are not limited to the int
     * range.
     */
    private long count;

    private long size;

    /**
     * Set on its own; nothing here keeps it equal to children.length, including when setChildren
     * is called.
     */
    private int numChildren;

    /**
     * Null until set; the setter keeps the caller's array itself.
     */
    private AllocationElement[] children;

    public AllocationElement() {
    }

    public String getKlass() {
        return klass;
    }

    public void setKlass(String klass) {
        this.klass = klass;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public void setLineNumber(int lineNumber) {
        this.lineNumber = lineNumber;
    }

    public CallType getType() {
        return type;
    }

    public void setType(CallType type) {
        this.type = type;
    }

    public long getCount() {
        return count;
    }

    public void setCount(long count) {
        this.count = count;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public int getNumChildren() {
        return numChildren;
    }

    public void setNumChildren(int numChildren) {
        this.numChildren = numChildren;
    }

    public AllocationElement[] getChildren() {
        return children;
    }

    public void setChildren(AllocationElement[] children) {
        this.children = children;
    }

    @Override
    public String toString() {
        // Prints the whole subtree, because Arrays.toString calls each child's toString, which
        // prints that child's children in turn.
        return "AllocationElement[" + "klass=" + klass + ", " + "method=" + method + ", " + "fileName=" + fileName + ", " + "lineNumber=" + lineNumber + ", " + "type=" + type + ", " + "count=" + count + ", " + "size=" + size + ", " + "numChildren=" + numChildren + ", " + "children=" + java.util.Arrays.toString(children) + "]";
    }
}
