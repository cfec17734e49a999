/*
 * Represents one database in a SQL Server availability group, with its replica, role and free-form
 * metadata as strings on a persistent object. Value equality and hashing use five of the fields,
 * and toString prints them in one fixed order.
 */
package com.fenvetra.ee.controller.api.dto.dbmon;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;
import com.fenvetra.ee.controller.api.dto.APersistentObject;

import java.util.Objects;

/**
 * A database of a SQL Server AlwaysOn availability group.
 */
@UiCodeGen
@TSCodeGen(exclude = true)
public class DBSqlServerAvailabilityGroupDatabase extends APersistentObject
{
    private static final long serialVersionUID = 1L;

    private String databaseId;  // Internal id for relating tables
    private String databaseName;
    private String databaseRole;
    private String replicaName;
    private String replicaId;
    private String metadata; // additional columns added as metadata, don't put sensitive / security related information here.
    public DBSqlServerAvailabilityGroupDatabase()
    {
    }
    
    /**
     * Sets the inherited persistent id through setId and leaves databaseId and databaseRole null,
     * so callers must set those through their setters.
     */
    public DBSqlServerAvailabilityGroupDatabase(long id, String databaseName, String replicaName, String replicaId, String metadata)
    {
        this.setId(id);
    	this.databaseName = databaseName;
        this.replicaName = replicaName;
        this.replicaId = replicaId;
        this.metadata = metadata;
    }

    public String getDatabaseName()
    {
        return databaseName;
    }

    public void setDatabaseName(String databaseName)
    {
        this.databaseName = databaseName;
    }

    public String getReplicaName()
    {
        return replicaName;
    }

    public void setReplicaName(String replicaName)
    {
        this.replicaName = replicaName;
    }

    public String getReplicaId()
    {
        return replicaId;
    }

    public void setReplicaId(String replicaId)
    {
        this.replicaId = replicaId;
    }

    public String getMetadata()
    {
        return metadata;
    }

    public void setMetadata(String metadata)
    {
        this.metadata = metadata;
    }

    public String getDatabaseId()
    {
        return databaseId;
    }

    public void setDatabaseId(String databaseId)
    {
        this.databaseId = databaseId;
    }

    public String getDatabaseRole()
    {
        return databaseRole;
    }

    public void setDatabaseRole(String databaseRole)
    {
        this.databaseRole = databaseRole;
    }

    @Override
    public String toString()
    {
        // Null fields are printed as the word null, and the metadata string appears in full.
        final StringBuilder sb = new StringBuilder("AvailabilityGroupDatabases{");
        sb.append("dbId=").append(databaseName);
        sb.append(", dbName='").append(replicaName).append('\'');
		sb.append(", databaseRole=").append(databaseRole);
        sb.append(", replicaId=").append(replicaId);
        sb.append(", databaseId=").append(databaseId);
        sb.append(", metadata='").append(metadata).append('\'');
        sb.append('}');
        return sb.toString();
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        // Compares exact runtime classes, so an instance of any subclass never equals an instance
        // of this class.
        if (o == null || getClass() != o.getClass()) return false;
        DBSqlServerAvailabilityGroupDatabase that = (DBSqlServerAvailabilityGroupDatabase) o;
        // The inherited id and replicaName are not compared, so two entries that differ only in
        // those count as equal.
        return Objects.equals(databaseName, that.databaseName) &&
               Objects.equals(replicaId, that.replicaId) &&
               Objects.equals(databaseRole, that.databaseRole) &&
               Objects.equals(metadata, that.metadata) &&
               Objects.equals(databaseId, that.databaseId);
    }

    @Override
    public int hashCode()
    {
        // Hashes the same five fields that equals compares; a field added to one method must be
        // added to the other.
        return Objects.hash(databaseName, replicaId, databaseRole, metadata, databaseId);
    }
}
