/*
 * Holds one named string setting attached to a DB monitor config by its id. Equality and hashing
 * cover all four fields, and toString masks the value whenever the name is in the
 * sensitive-attribute set.
 */
package com.fenvetra.ee.controller.api.dto.dbmon;

import com.appdynamics.ui.codegen.annotations.UiCodeGen;
import com.fenvetra.ee.controller.api.constants.DBMonitorConstants;
import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

import java.util.Objects;

@UiCodeGen
public class DBMonitorConfigProperty implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String name;
    private String value;
    private Long dbMonitorConfigId;

    public DBMonitorConfigProperty() { }

    public DBMonitorConfigProperty(Long id, String name, String value, Long dbMonitorConfigId) {
        this.id = id;
        this.name = name;
        this.value = value;
        this.dbMonitorConfigId = dbMonitorConfigId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Long getDbMonitorConfigId() {
        return dbMonitorConfigId;
    }

    public void setDbMonitorConfigId(Long dbMonitorConfigId) {
        this.dbMonitorConfigId = dbMonitorConfigId;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DBMonitorConfigProperty)) {
            return false;
        }
        DBMonitorConfigProperty other = (DBMonitorConfigProperty) obj;
        // The id takes part, so an unsaved property with a null id never equals a saved one with
        // the same name and value; Objects.equals treats two nulls as equal.
        return Objects.equals(this.id, other.id)
                && Objects.equals(this.name, other.name)
                && Objects.equals(this.value, other.value)
                && Objects.equals(this.dbMonitorConfigId, other.dbMonitorConfigId);
    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals so the two stay consistent; because all fields are
        // mutable, changing one while the object sits in a hash set or map key makes it
        // unfindable.
        return Objects.hash(id, name, value, dbMonitorConfigId);
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("DBMonitorConfigProperty{");

        sb.append("id:").append(id).append(", name:").append(name);

        // Only the value is masked; the name and ids are always printed as they are.
        if (DBMonitorConstants.DBMON_CONFIG_PROPERTIES_SENSITIVE_ATTRIBUTES.contains(name)) {  // add property name to mask
            sb.append(", value").append("**********");
        } else {
            sb.append(", value").append(value);
        }

        sb.append(", dbMonitorConfigId:").append(dbMonitorConfigId);

        sb.append("}");

        return sb.toString();
    }
}
