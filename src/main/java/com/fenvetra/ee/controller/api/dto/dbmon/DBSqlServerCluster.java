/*
 * Holds one cluster record linked to a database configuration by dbConfigId, with the cluster name
 * and the quorum type and quorum state kept as plain strings and exposed through getters and
 * setters.
 */
package com.fenvetra.ee.controller.api.dto.dbmon;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;
import com.fenvetra.ee.controller.api.dto.APersistentObject;

@UiCodeGen
@TSCodeGen(exclude = true)
public class DBSqlServerCluster extends APersistentObject{

    private static final long serialVersionUID=1L;

    /**
     * Primitive long, so an unset config id reads as 0 rather than null.
     */
    private long dbConfigId;
    private String clusterName;
    private String quorumType;
    private String quorumState;

    public DBSqlServerCluster() {
    }

    /**
     * Unlike the other constructors in this package, this one takes no id and never calls setId,
     * so the inherited id is left untouched.
     */
    public DBSqlServerCluster(long dbConfigId, String clusterName,
                              String quorumType, String quorumState) {
        this.dbConfigId = dbConfigId;
        this.clusterName = clusterName;
        this.quorumType = quorumType;
        this.quorumState = quorumState;
    }


    public long getDbConfigId() {
        return dbConfigId;
    }

    public void setDbConfigId(long dbConfigId) {
        this.dbConfigId = dbConfigId;
    }

    public String getClusterName() {
        return clusterName;
    }

    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    public String getQuorumType() {
        return quorumType;
    }

    public void setQuorumType(String quorumType) {
        this.quorumType = quorumType;
    }

    public String getQuorumState() {
        return quorumState;
    }

    public void setQuorumState(String quorumState) {
        this.quorumState = quorumState;
    }

    /**
     * No equals or hashCode is declared here, so comparison falls back to what APersistentObject
     * provides. String fields are quoted and dbConfigId is not; a null name prints as
     * clusterName='null'.
     */
    @Override
    public String toString() {
        return "DBSqlServerCluster{" +
                "dbConfigId=" + dbConfigId +
                ", clusterName='" + clusterName + '\'' +
                ", quorumType='" + quorumType + '\'' +
                ", quorumState='" + quorumState + '\'' +
                '}';
    }
}
