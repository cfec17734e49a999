/*
 * Models one agent as its host name, a wrapped agent detail object, display name, up and
 * authoritative flags, operation parameters and a node id. setAgentDetails keeps the inherited id
 * in step with the wrapped agent's id. toListItem and toCompleteInfo turn that state into flat
 * view objects and read the wrapped agent, so agentDetails must be set before either is called.
 * Equality and hashing use only the id.
 */
package com.fenvetra.ee.controller.api.dto.dbmon;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;
import com.fenvetra.ee.controller.api.dto.AAppDynamicsAgent;
import com.fenvetra.ee.controller.api.dto.AConfigObject;
import com.fenvetra.ee.controller.api.dto.dbmon.dbagentoperations.DBAgentOperationParameters;

@UiCodeGen
@TSCodeGen(exclude = true)
public class DBAgent extends AConfigObject {

    private static final long serialVersionUID = 1L;
    private String hostName;
    private AAppDynamicsAgent agentDetails;
    private String agentName;
    private boolean agentUp;
    private boolean authoritative;
    private DBAgentOperationParameters operationParams;
    private long nodeId;


    public DBAgent() {
    }

    /**
     * Copies references, not contents: agentDetails and operationParams end up shared with the
     * source object, and of the inherited state only the id is carried over.
     */
    public DBAgent(DBAgent other) {
        this.setId(other.getId());
        this.hostName = other.getHostName();
        this.agentDetails = other.getAgentDetails();
        this.agentName = other.getAgentName();
        this.agentUp = other.isAgentUp();
        this.authoritative = other.isAuthoritative();
        this.operationParams = other.operationParams;
        this.nodeId = other.nodeId;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public AAppDynamicsAgent getAgentDetails() {
        return agentDetails;
    }

    public void setAgentDetails(AAppDynamicsAgent agentDetails) {
        this.agentDetails = agentDetails;
        // Dereferences the argument, so passing null throws NullPointerException before the id is
        // updated, although the field has already been assigned.
        this.setId(agentDetails.getId());
    }

    public String getAgentName() {
        return agentName;
    }

    public void setAgentName(String agentName) {
        this.agentName = agentName;
    }

    public boolean isAgentUp() {
        return agentUp;
    }

    public void setAgentUp(boolean agentUp) {
        this.agentUp = agentUp;
    }

    public boolean isAuthoritative() {
        return authoritative;
    }

    public void setAuthoritative(boolean authoritative) {
        this.authoritative = authoritative;
    }

    public long getNodeId() {
        return nodeId;
    }

    public void setNodeId(long nodeId) {
        this.nodeId = nodeId;
    }

    /**
     * Builds the row from the wrapped agent's id, version, start time and install dir, which
     * throws NullPointerException if agentDetails was never set.
     */
    public DBAgentListItem toListItem() {
        DBAgentListItem.DBAgentListItemBuilder listItemBuilder = DBAgentListItem.builder()
                .id(agentDetails.getId())
                .hostName(hostName)
                .version(agentDetails.getAgentVersion())
                .agentName(agentName);

        DBAgentStatus agentStatus;

        // A down agent is reported as DOWN whatever its authoritative flag; only an up agent is
        // split into ACTIVE (authoritative) or PASSIVE.
        if (agentUp) {
            agentStatus = authoritative ? DBAgentStatus.ACTIVE : DBAgentStatus.PASSIVE;
        } else {
            agentStatus = DBAgentStatus.DOWN;
        }

        // The list item carries the status as the constant name string, e.g. "PASSIVE", not the
        // enum itself.
        listItemBuilder.status(agentStatus.name());
        listItemBuilder.startTime(agentDetails.getLastStartTime());
        listItemBuilder.installDir(agentDetails.getInstallDir());

        return listItemBuilder.build();

    }

    /**
     * Wraps the same list row from toListItem together with the operation parameters, which are
     * passed by reference and may be null if never set.
     */
    public DBAgentInfo toCompleteInfo() {
        DBAgentInfo listItem = new DBAgentInfo();
        listItem.setDbAgentListItem(this.toListItem());
        listItem.setDbAgentOperationParameters(operationParams);
        return listItem;
    }

    public void setOperationParams(DBAgentOperationParameters operationParams) {
        this.operationParams = operationParams;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses instanceof, so an instance of a subclass with the same id also compares equal.
        if (!(o instanceof DBAgent)) return false;
        DBAgent dbAgent = (DBAgent) o;
        return getId() == dbAgent.getId();
    }

    @Override
    public int hashCode() {
        // Same high/low half fold as used elsewhere for long ids, consistent with equals comparing
        // only the id.
        return (int) (getId() ^ (getId() >>> 32));
    }

    @UiCodeGen
    @TSCodeGen(exclude = true)
    public enum DBAgentStatus {
        ACTIVE,
        PASSIVE,
        DOWN
    }
}
