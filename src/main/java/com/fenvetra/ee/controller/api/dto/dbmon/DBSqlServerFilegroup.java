package com.fenvetra.ee.controller.api.dto.dbmon;

import com.fenvetra.ee.controller.api.dto.APersistentObject;

/**
 * A filegroup of a SQL Server database.
 */
public class DBSqlServerFilegroup extends APersistentObject {

    private static final long serialVersionUID = 1L;

    private String name;

    /**
     * Both flags are false until set.
     */
    private boolean readOnly;

    private boolean defaultFilegroup;

    public DBSqlServerFilegroup() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public boolean isDefaultFilegroup() {
        return defaultFilegroup;
    }

    public void setDefaultFilegroup(boolean defaultFilegroup) {
        this.defaultFilegroup = defaultFilegroup;
    }

    @Override
    public String toString() {
        // Prints only the three fields declared here and does not call super.toString().
        return "DBSqlServerFilegroup[" + "name=" + name + ", " + "readOnly=" + readOnly + ", " + "defaultFilegroup=" + defaultFilegroup + "]";
    }
}
