/*
 * A serializable record of one operation that an app agent runs on a node. It holds the operation
 * name, affected entity, node id, properties, status, start time and description, which carry
 * FieldPosition numbers 2 to 8. It also holds related GUIDs and arrays of environment, system
 * properties, startup options and metadata, which are tagged IgnoreProtoGen instead. Accessors
 * store and return fields directly. Equality and hashing cover every field except violationGUID
 * and combine with the superclass's result.
 */
package com.fenvetra.ee.controller.api.dto;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;
import com.fenvetra.ee.controller.api.constants.AppAgentOperationStatus;
import com.fenvetra.ee.controller.api.dto.annotations.FieldPosition;
import com.fenvetra.ee.controller.api.dto.annotations.GenProto;
import com.fenvetra.ee.controller.api.dto.annotations.IgnoreProtoGen;

import java.util.Arrays;
import java.util.Objects;

/**
 * Operation performed by an app agent on a node.
 */
@GenProto
@UiCodeGen
@TSCodeGen(exclude = true)
public class AppAgentOperation extends APersistentObject implements SingularitySerializable {


    /**
     * Excluded from proto generation along with the other IgnoreProtoGen fields, since it is
     * serialization metadata and not data.
     */
    @IgnoreProtoGen
    private static final long serialVersionUID = 1L;


    /**
     * FieldPosition values start at 2 and run to 8 in declaration order; keep them unique when
     * adding fields.
     */
    @FieldPosition(2)
    private String operationName;
    @FieldPosition(3)
    private EntityDefinition affectedEntity;
    /**
     * 应用程序组件节点ID
     */
    @FieldPosition(4)
    private long applicationComponentNodeId;

    @FieldPosition(5)
    private NameValuePair[] properties;

    @FieldPosition(6)
    private AppAgentOperationStatus status;

    @FieldPosition(7)
    private long startTime;

    @FieldPosition(8)
    private String description;

    @IgnoreProtoGen
    private String actionGUID;

    /**
     * Deprecated and left out of both equals and hashCode, so two operations differing only here
     * compare equal.
     */
    @Deprecated
    @IgnoreProtoGen
    private String violationGUID;

    @IgnoreProtoGen
    private String eventGUID;

    @IgnoreProtoGen
    private String rsdGUID;

    /**
     * Unlike properties, the four arrays from here on are tagged IgnoreProtoGen, yet they still
     * take part in equals and hashCode.
     */
    @IgnoreProtoGen
    private NameValuePair[] environment;

    @IgnoreProtoGen
    private NameValuePair[] systemProperties;

    @IgnoreProtoGen
    private NameValuePair[] startupOptions;

    @IgnoreProtoGen
    private NameValuePair[] metaInfo;

    public String getEventGUID() {
        return eventGUID;
    }

    public void setEventGUID(String eventGUID) {
        this.eventGUID = eventGUID;
    }

    public String getRsdGUID() {
        return rsdGUID;
    }

    public void setRsdGUID(String rsdGUID) {
        this.rsdGUID = rsdGUID;
    }

    public String getActionGUID() {
        return actionGUID;
    }

    public void setActionGUID(String actionGUID) {
        this.actionGUID = actionGUID;
    }

    /**
     * @return violationGUID
     * @deprecated
     */
    @Deprecated
    public String getViolationGUID() {
        return violationGUID;
    }

    /**
     * @param violationGUID 违规GUID
     * @deprecated
     */
    @Deprecated
    public void setViolationGUID(String violationGUID) {
        this.violationGUID = violationGUID;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public String getOperationName() {
        return operationName;
    }

    public void setOperationName(String operationName) {
        this.operationName = operationName;
    }

    public EntityDefinition getAffectedEntity() {
        return affectedEntity;
    }

    public void setAffectedEntity(EntityDefinition affectedEntity) {
        this.affectedEntity = affectedEntity;
    }

    public long getApplicationComponentNodeId() {
        return applicationComponentNodeId;
    }

    public void setApplicationComponentNodeId(long applicationComponentNodeId) {
        this.applicationComponentNodeId = applicationComponentNodeId;
    }

    public NameValuePair[] getProperties() {
        return properties;
    }

    public void setProperties(NameValuePair[] properties) {
        this.properties = properties;
    }

    public AppAgentOperationStatus getStatus() {
        return status;
    }

    public void setStatus(AppAgentOperationStatus status) {
        this.status = status;
    }


    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public NameValuePair[] getEnvironment() {
        return environment;
    }

    public void setEnvironment(NameValuePair[] environment) {
        this.environment = environment;
    }

    public NameValuePair[] getSystemProperties() {
        return systemProperties;
    }

    public void setSystemProperties(NameValuePair[] systemProperties) {
        this.systemProperties = systemProperties;
    }

    public NameValuePair[] getStartupOptions() {
        return startupOptions;
    }

    public void setStartupOptions(NameValuePair[] startupOptions) {
        this.startupOptions = startupOptions;
    }

    public NameValuePair[] getMetaInfo() {
        return metaInfo;
    }

    public void setMetaInfo(NameValuePair[] metaInfo) {
        this.metaInfo = metaInfo;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // Requires the exact same runtime class, so a subclass instance never equals a plain
        // instance, which keeps equals symmetric.
        if (obj == null || getClass() != obj.getClass()) return false;
        AppAgentOperation that = (AppAgentOperation) obj;
        // super.equals is checked first, so fields held in APersistentObject also have to match.
        // Arrays go through deepEquals, so element contents are compared rather than array
        // identity.
        return super.equals(obj) && Objects.equals(operationName, that.operationName) &&
                Objects.equals(affectedEntity, that.affectedEntity) &&
                applicationComponentNodeId == that.applicationComponentNodeId &&
                status == that.status &&
                startTime == that.startTime &&
                Objects.equals(description, that.description) &&
                Objects.equals(actionGUID, that.actionGUID) &&
                Objects.equals(eventGUID, that.eventGUID) &&
                Objects.equals(rsdGUID, that.rsdGUID) &&
                Objects.deepEquals(environment, that.environment) &&
                Objects.deepEquals(systemProperties, that.systemProperties) &&
                Objects.deepEquals(startupOptions, that.startupOptions) &&
                Objects.deepEquals(metaInfo, that.metaInfo) &&
                Objects.deepEquals(properties, that.properties);
    }

    @Override
    public int hashCode() {
        // Built from the same fields that equals compares, so operations that are equal produce
        // equal hashes.
        int result = super.hashCode();
        result = 31 * result + Objects.hashCode(operationName);
        result = 31 * result + Objects.hashCode(affectedEntity);
        // The cast keeps only the low 32 bits, so ids 1 and 4294967297 contribute the same value;
        // collisions are possible, but equal objects still match.
        result = 31 * result + (int) applicationComponentNodeId;
        result = 31 * result + Objects.hashCode(status);
        result = 31 * result + (int) startTime;
        result = 31 * result + Objects.hashCode(description);
        result = 31 * result + Objects.hashCode(actionGUID);
        result = 31 * result + Objects.hashCode(eventGUID);
        result = 31 * result + Objects.hashCode(rsdGUID);
        // Arrays.hashCode hashes each element, which matches the content comparison done by
        // deepEquals in equals; a null array hashes to 0.
        result = 31 * result + Arrays.hashCode(environment);
        result = 31 * result + Arrays.hashCode(systemProperties);
        result = 31 * result + Arrays.hashCode(startupOptions);
        result = 31 * result + Arrays.hashCode(metaInfo);
        result = 31 * result + Arrays.hashCode(properties);
        return result;
    }
}
