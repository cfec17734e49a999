/*
 * Extends a database server with the name of its monitoring configuration, built by copying values
 * from an existing server. Equality and hashing add the config name to the server's own rules.
 */
package com.fenvetra.ee.controller.api.dto.dbmon;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;

/**
 * A database server together with the name of its monitoring configuration.
 */
@UiCodeGen
@TSCodeGen(exclude = true)
public class DBServerWithConfigName extends DBServer
{
    private String configName;

    /**
     * The base must be non-null; each value is passed through the inherited setters, and any
     * DBServer field not set here keeps its default.
     */
    public DBServerWithConfigName(DBServer base, String configName)
    {
        this.setId(base.getId());
        this.setName(base.getName());
        this.setNodeId(base.getNodeId());
        this.setConfigId(base.getConfigId());
        this.setRole(base.getRole());
        this.setType(base.getType());
        this.setBackendIds(base.getBackendIds());
        this.setInternalName(base.getInternalName());
        this.setCreatedOn(base.getCreatedOn());
        this.setModifiedOn(base.getModifiedOn());
		this.setHost(base.getHost());
		this.setPort(base.getPort());
		this.setIpAddress(base.getIpAddress());
        this.setSimMachineId(base.getSimMachineId());
        this.setCpuCores(base.getCpuCores());
        this.setUniqueHostId(base.getUniqueHostId());
        this.setMetadataProps(base.getMetadataProps());
        this.configName = configName;
    }

    public String getConfigName()
    {
        return configName;
    }

    public void setConfigName(String configName)
    {
        this.configName = configName;
    }

    @Override
    public String toString() {
        return  super.toString() + ", configName='" + configName + '\'';
    }

    @Override
    public boolean equals(Object o) {
        // The server fields are checked first, and only then is the other object required to be
        // this subclass, so a plain DBServer never equals one of these.
        if (!super.equals(o))
            return false;

        if (!(o instanceof DBServerWithConfigName))
            return false;

        DBServerWithConfigName that = (DBServerWithConfigName) o;

        // A null config name equals only another null config name.
        return configName != null ? configName.equals(that.configName) : that.configName == null;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Folds the config name into the server hash with the usual 31 multiplier, using 0 for
        // null so it agrees with equals.
        result = 31 * result + (configName != null ? configName.hashCode() : 0);
        return result;
    }
}
