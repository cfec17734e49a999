package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
/**
 * The stack of the thread that started a transaction, as text lines, captured with a snapshot.
 */
public class CallerStack implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    /**
     * The getter and setter hand over this array itself. toString prints every line, so its length
     * grows with stack depth.
     */
    private String[] stackElements;

    private String threadName;

    /**
     * Held as a long, while RequestSegmentData holds threadID as a String.
     */
    private long threadId;

    public CallerStack() {
    }

    public String[] getStackElements() {
        return stackElements;
    }

    public void setStackElements(String[] stackElements) {
        this.stackElements = stackElements;
    }

    public String getThreadName() {
        return threadName;
    }

    public void setThreadName(String threadName) {
        this.threadName = threadName;
    }

    public long getThreadId() {
        return threadId;
    }

    public void setThreadId(long threadId) {
        this.threadId = threadId;
    }

    @Override
    public String toString() {
        return "CallerStack[" + "stackElements=" + java.util.Arrays.toString(stackElements) + ", " + "threadName=" + threadName + ", " + "threadId=" + threadId + "]";
    }
}
