/*
 * Carries one replica record as a serializable value object: a name, a role, an id and a free-form
 * metadata string, alongside whatever identity APersistentObject holds through setId. The
 * four-argument constructor fills everything but the role, which stays null until setReplicaRole
 * is called. equals and hashCode are built from the same four getters, so a replica can act as a
 * key in hash-based sets and maps as long as those fields are not changed while it is stored.
 */
package com.fenvetra.ee.controller.api.dto.dbmon;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;
import com.fenvetra.ee.controller.api.dto.APersistentObject;

import java.util.Objects;

@UiCodeGen
@TSCodeGen(exclude = true)
public class DBSqlServerAvailabilityReplica extends APersistentObject {
    private static final long serialVersionUID=1L;

    private String replicaName;
    private String replicaRole;
    private String replicaId;

    private String metadata;

    public DBSqlServerAvailabilityReplica() {
        super();
    }

    /**
     * The third argument, agId, is stored as replicaId, so new DBSqlServerAvailabilityReplica(5,
     * "r1", "x", "m").getReplicaId() returns "x".
     */
    public DBSqlServerAvailabilityReplica(long id, String replicaName, String agId, String metadata) {
        super();
        setId(id);
        this.replicaName = replicaName;
        this.replicaId = agId;
        this.metadata = metadata;
    }

    public String getReplicaName() {
        return replicaName;
    }

    public void setReplicaName(String replicaName) {
        this.replicaName = replicaName;
    }

    public String getReplicaId() {
        return replicaId;
    }

    public void setReplicaId(String replicaId) {
        this.replicaId = replicaId;
    }

    public String getMetadata() {
        return metadata;
    }

    public void setMetadata(String metadata) {
        this.metadata = metadata;
    }

    public String getReplicaRole() {
        return replicaRole;
    }

    public void setReplicaRole(String replicaRole) {
        this.replicaRole = replicaRole;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("AvailabilityGroupReplicas{");
        sb.append("replicaName=").append(replicaName);
        sb.append(", replicaId=").append(replicaId);
        sb.append(", replicaRole=").append(replicaRole);
        sb.append(", metadata='").append(metadata).append('\'');
        sb.append('}');
        return sb.toString();
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;

        // instanceof also rejects null, so equals(null) returns false.
        if (!(o instanceof DBSqlServerAvailabilityReplica)) return false;

        final DBSqlServerAvailabilityReplica that = (DBSqlServerAvailabilityReplica) o;

        // super.equals is never called, so the id passed to setId plays no part: two replicas that
        // differ only in that id compare equal.
        return Objects.equals(getReplicaId(), that.getReplicaId()) &&
                Objects.equals(getReplicaName(), that.getReplicaName()) &&
               Objects.equals(getReplicaRole(), that.getReplicaRole()) &&
                Objects.equals(getMetadata(), that.getMetadata());
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal replicas always hash alike.
        return Objects.hash(getReplicaId(), getReplicaName(), getReplicaRole(), getMetadata());
    }
}
