/*
 * Holds one flag, set in the constructor and never changed by this class, saying whether a request
 * is the first exit call in its chain; a missing instance is read as true.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.java11;

public class Java11ClientRequestMetadata {

    private boolean isFirstExitCallInChain;

    public Java11ClientRequestMetadata(boolean isFirstExitCallInChain) {
        this.isFirstExitCallInChain = isFirstExitCallInChain;
    }

    public boolean isFirstExitCallInChain(){
        return isFirstExitCallInChain;
    }

    @Override
    public String toString() {
        return "Java11ClientRequestMetadata{" +
                "isFirstExitCallInChain=" + isFirstExitCallInChain +
                '}';
    }
}
