/*
 * Describes one database on a monitored server: its name and state, the owning server's id, and
 * the sets of filegroups and log files it contains. Callers build it field by field through
 * setters, or in one step through the full constructor, which also assigns the inherited id.
 * Equality and hashing cover the nested sets, so comparing two databases runs every contained
 * DBSqlServerFilegroup and DBSqlServerLogFile through their own equals and hashCode.
 */
package com.fenvetra.ee.controller.api.dto.dbmon;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;
import com.fenvetra.ee.controller.api.dto.APersistentObject;

import java.util.Objects;
import java.util.Set;

@UiCodeGen
@TSCodeGen(exclude = true)
public class DBSqlServerDatabase extends APersistentObject {
    private static final long serialVersionUID = 1L;


    private String name;
    private String state;
    /**
     * Boxed Long, so an unknown server id can stay null.
     */
    private Long dbServerId;
    private Set<DBSqlServerFilegroup> filegroups;
    private Set<DBSqlServerLogFile> logFiles;

    public DBSqlServerDatabase() {
        super();
    }

    public DBSqlServerDatabase(
            long id,
            String name,
            String state,
            Long dbServerId,
            Set<DBSqlServerFilegroup> filegroups,
            Set<DBSqlServerLogFile> logFiles) {
        super();
        setId(id);
        this.name = name;
        this.state = state;
        this.dbServerId = dbServerId;
        // The caller's sets are stored as given, so later changes to those set objects show
        // through this database.
        this.filegroups = filegroups;
        this.logFiles = logFiles;
    }


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public Long getDbServerId() {
        return dbServerId;
    }

    public void setDbServerId(Long dbServerId) {
        this.dbServerId = dbServerId;
    }

    public Set<DBSqlServerFilegroup> getFilegroups() {
        return filegroups;
    }

    public void setFilegroups(Set<DBSqlServerFilegroup> filegroups) {
        this.filegroups = filegroups;
    }

    public Set<DBSqlServerLogFile> getLogFiles() {
        return logFiles;
    }

    public void setLogFiles(Set<DBSqlServerLogFile> logFiles) {
        this.logFiles = logFiles;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("DBSqlServerDatabase{");
        sb.append("name=").append(name);
        sb.append(", state=").append(state);
        sb.append(", dbServerId=").append(dbServerId);
        sb.append(", filegroups=").append(filegroups);
        sb.append(", logFiles=").append(logFiles);
        return sb.toString();
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;

        if (!(o instanceof DBSqlServerDatabase)) return false;

        // The base check runs before any field here is read, so two databases with equal fields
        // still differ if APersistentObject.equals rejects them.
        if (!super.equals(o)) {
            return false;
        }

        final DBSqlServerDatabase that = (DBSqlServerDatabase) o;

        return Objects.equals(name, that.name) &&
               Objects.equals(state, that.state) &&
               Objects.equals(dbServerId, that.dbServerId) &&
               Objects.equals(filegroups, that.filegroups) &&
               Objects.equals(logFiles, that.logFiles);
    }

    @Override
    public int hashCode() {
        // Hashes only the five fields declared here, not the base state that equals also consults;
        // a null filegroups or logFiles set contributes 0 under Objects.hash.
        return Objects.hash(
                name,
                state,
                dbServerId,
                filegroups,
                logFiles);
    }
}
