/*
 * A fixed set of agent service states, each carrying the display string that getStatus returns.
 */
package com.fenvetra.ee.controller.api.dto.dbmon;

public enum AgentServiceStatus{

    NA("NA"),
    YES("Yes"),
    NO("No"),
    UPGRADE("Upgrade");

    private final String status;

    private AgentServiceStatus(String  status){
        this.status = status;
    }

    public String getStatus(){
        return status;
    }

}
