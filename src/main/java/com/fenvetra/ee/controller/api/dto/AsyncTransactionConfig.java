package com.fenvetra.ee.controller.api.dto;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;

/**
 * One asynchronous transaction demarcation configuration of a business transaction.
 */
public class AsyncTransactionConfig implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    /**
     * Every id defaults to 0, and configType and endMethod to null. Nothing in this class checks
     * or links them, so a partly filled config can be built and passed on.
     */
    private long id;

    private long businessTransactionId;

    private long applicationComponentId;

    private AsyncTransactionConfigType configType;

    private POJOMethodDefinition endMethod;

    /**
     * Defaults to 0 when never set. The value is stored as given, negative numbers included.
     */
    private long timeoutInMillis;

    public AsyncTransactionConfig() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getBusinessTransactionId() {
        return businessTransactionId;
    }

    public void setBusinessTransactionId(long businessTransactionId) {
        this.businessTransactionId = businessTransactionId;
    }

    public long getApplicationComponentId() {
        return applicationComponentId;
    }

    public void setApplicationComponentId(long applicationComponentId) {
        this.applicationComponentId = applicationComponentId;
    }

    public AsyncTransactionConfigType getConfigType() {
        return configType;
    }

    public void setConfigType(AsyncTransactionConfigType configType) {
        this.configType = configType;
    }

    public POJOMethodDefinition getEndMethod() {
        return endMethod;
    }

    public void setEndMethod(POJOMethodDefinition endMethod) {
        this.endMethod = endMethod;
    }

    public long getTimeoutInMillis() {
        return timeoutInMillis;
    }

    public void setTimeoutInMillis(long timeoutInMillis) {
        this.timeoutInMillis = timeoutInMillis;
    }

    @Override
    public String toString() {
        // String concatenation prints any unset configType or endMethod as "null".
        return "AsyncTransactionConfig[" + "id=" + id + ", " + "businessTransactionId=" + businessTransactionId + ", " + "applicationComponentId=" + applicationComponentId + ", " + "configType=" + configType + ", " + "endMethod=" + endMethod + ", " + "timeoutInMillis=" + timeoutInMillis + "]";
    }
}
