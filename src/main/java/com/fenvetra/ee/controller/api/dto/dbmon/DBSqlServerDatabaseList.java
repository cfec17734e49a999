/*
 * Wraps a set of DBSqlServerDatabase objects under one persistent id, so a whole collection can be
 * passed as a single object. Equality checks the base state and then the wrapped set, whose own
 * equals compares each database in turn.
 */
package com.fenvetra.ee.controller.api.dto.dbmon;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;
import com.fenvetra.ee.controller.api.dto.APersistentObject;

import java.util.Objects;
import java.util.Set;

@UiCodeGen
@TSCodeGen(exclude = true)
public class DBSqlServerDatabaseList extends APersistentObject {

    private static final long serialVersionUID = 1L;

    private Set<DBSqlServerDatabase> databases;

    public DBSqlServerDatabaseList() {
        super();
    }

    public DBSqlServerDatabaseList(
            long id,
            Set<DBSqlServerDatabase> databases) {
        super();
        this.setId(id);
        // Stores the caller's set itself; a null set is accepted and then equals only another list
        // whose set is also null.
        this.databases = databases;
    }

    public Set<DBSqlServerDatabase> getDatabases() {
        return databases;
    }

    public void setDatabases(Set<DBSqlServerDatabase> databases) {
        this.databases = databases;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("DBSqlServerDatabaseList{");
        sb.append("databases='").append(databases);
        return sb.toString();
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;

        if (!(o instanceof DBSqlServerDatabaseList)) return false;

        if (!super.equals(o)) {
            return false;
        }
        final DBSqlServerDatabaseList that = (DBSqlServerDatabaseList) o;

        return Objects.equals(databases, that.databases);
    }

    @Override
    public int hashCode() {
        // Hashes only the set, so two lists holding equal databases hash alike whatever their ids.
        return Objects.hash(databases);
    }
}
