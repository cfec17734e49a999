/*
 * Holds one diagnostic record for an application: name, summary, key, type, metadata pairs, linked
 * entity definitions and a raw details byte array, plus node, exclusion and timestamp values. Its
 * Java serialization is custom. writeObject emits a fixed sequence of objects and readObject reads
 * them back in the same order. The extended part is written only when the type is not ERROR, and
 * it is read back only when the stored version string matches VERSION. The other own fields, such
 * as excluded, createdOn, entityDefinition, the timestamps and detailsId, are not written by these
 * methods.
 */
package com.fenvetra.ee.controller.api.dto;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;
import com.fenvetra.ee.controller.api.constants.ApplicationDiagnosticDataType;
import com.fenvetra.ee.controller.api.dto.annotations.FieldPosition;
import com.fenvetra.ee.controller.api.dto.annotations.GenProto;
import com.fenvetra.ee.controller.api.dto.annotations.IgnoreProtoGen;
import com.fenvetra.ee.util.collections.CollectionHelper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;

@GenProto(needsList = true)
@UiCodeGen
@TSCodeGen(exclude = true)
public class ApplicationDiagnosticData extends AAppComponentConfigObject implements SingularitySerializable {

    @IgnoreProtoGen
    public static final String HTTP_ERROR_CODE = "HTTP_ERROR_CODE";

    @IgnoreProtoGen
    public static final int MAX_KEY_LENGTH = 760;

    @IgnoreProtoGen
    private static final long serialVersionUID = 1L;

    /**
     * Written into the stream for non-ERROR records; readObject loads configEntities and details
     * only when the stored string equals this value, so changing it makes streams carrying the old
     * value skip those two fields.
     */
    @IgnoreProtoGen
    private static final String VERSION = "3";

    @FieldPosition(2)
    private String summary;

    @FieldPosition(3)
    private NameValuePair[] metaInfo;

    /**
     * Diagnosis key.
     */
    @FieldPosition(4)
    private String key;

    @FieldPosition(5)
    private boolean excluded;

    @FieldPosition(6)
    private long applicationComponentNodeId;

    @FieldPosition(7)
    private boolean applicationComponentDiagnosticData;

    @FieldPosition(8)
    private Date createdOn;

    @FieldPosition(9)
    private ApplicationDiagnosticDataType diagnosticType;

    @FieldPosition(10)
    private EntityDefinition[] configEntities;

    /**
     * transient only affects default serialization; writeObject still writes details explicitly
     * for every non-ERROR record.
     */
    @FieldPosition(11)
    private transient byte[] details;

    @IgnoreProtoGen
    private Date lastUsedTimestamp;

    /**
     * A boxed Long, so unlike the primitive fields it can hold null.
     */
    @IgnoreProtoGen
    private Long lastReferenceUsedTimestamp;

    @FieldPosition(12)
    private EntityDefinition entityDefinition;

    @IgnoreProtoGen
    private long detailsId;

    public ApplicationDiagnosticDataType getDiagnosticType() {
        return diagnosticType;
    }

    public void setDiagnosticType(ApplicationDiagnosticDataType diagnosticType) {
        this.diagnosticType = diagnosticType;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

    /**
     * Stores the key exactly as setKey does, with no uniqueness check; readObject uses this setter
     * when restoring the key.
     */
    public void setUniqueKey(String key) {
        this.key = key;
    }

    public NameValuePair[] getMetaInfo() {
        return metaInfo;
    }

    /**
     * As a varargs setter, calling it with no arguments stores an empty array, while passing null
     * stores null.
     */
    public void setMetaInfo(NameValuePair... metaInfo) {
        this.metaInfo = metaInfo;
    }

    public boolean isExcluded() {
        return excluded;
    }

    public void setExcluded(boolean excluded) {
        this.excluded = excluded;
    }

    public long getApplicationComponentNodeId() {
        return applicationComponentNodeId;
    }

    public void setApplicationComponentNodeId(long applicationComponentNodeId) {
        this.applicationComponentNodeId = applicationComponentNodeId;
    }

    public boolean isApplicationComponentDiagnosticData() {
        return applicationComponentDiagnosticData;
    }

    public void setApplicationComponentDiagnosticData(boolean applicationComponentDiagnosticData) {
        this.applicationComponentDiagnosticData = applicationComponentDiagnosticData;
    }

    public long getDetailsId() {
        return detailsId;
    }

    public void setDetailsId(long detailsId) {
        this.detailsId = detailsId;
    }

    /**
     * The order of writes here is the stream format, and readObject must follow it: name, summary,
     * type and key, then the versioned part. For an ERROR record only those four objects are
     * written, so its metaInfo, configEntities and details are not carried over.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeObject(getName());
        out.writeObject(getSummary());
        out.writeObject(getDiagnosticType());
        out.writeObject(key);
        if (diagnosticType != ApplicationDiagnosticDataType.ERROR) {
            out.writeObject(VERSION);
            out.writeObject(metaInfo);
            out.writeObject(configEntities);
            out.writeObject(details);
        }
    }

    private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
        setName((String) in.readObject());
        setSummary((String) in.readObject());
        setDiagnosticType((ApplicationDiagnosticDataType) in.readObject());
        setUniqueKey((String) in.readObject());
        // Stays null for ERROR records, which makes the check below skip configEntities and
        // details; an ERROR stream therefore takes four reads and leaves metaInfo, configEntities
        // and details null.
        String version = null;
        if(getDiagnosticType() != ApplicationDiagnosticDataType.ERROR) {
            version = (String) in.readObject();
            setMetaInfo((NameValuePair[]) in.readObject());
        }
        // A non-ERROR stream carrying a version other than VERSION has its metaInfo read, but
        // configEntities and details are left null. The null check comes first so equals is never
        // called on a null version.
        if (version != null && version.equals(VERSION)) {
            configEntities = (EntityDefinition[]) in.readObject();
            details = (byte[]) in.readObject();
        }
    }

    public Date getCreatedOn() {
        return createdOn;
    }

    public void setCreatedOn(Date createdOn) {
        this.createdOn = createdOn;
    }

    public EntityDefinition[] getConfigEntities() {
        return configEntities;
    }

    public void setConfigEntities(EntityDefinition... configEntities) {
        this.configEntities = configEntities;
    }

    public byte[] getDetails() {
        return details;
    }

    public void setDetails(byte[] details) {
        this.details = details;
    }

    /**
     * Prints only key, name, type, configEntities and summary; metaInfo and details are left out.
     * A null key or summary prints as null inside the quotes, while null configEntities is written
     * as the bare word null.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("ApplicationDiagnosticData");
        sb.append("{key='").append(key).append('\'');
        sb.append(", name=").append(getName());
        sb.append(", diagnosticType=").append(diagnosticType);
        sb.append(", configEntities=").append(configEntities == null ? "null" : CollectionHelper.arrayToString(configEntities));
        sb.append(", summary='").append(summary).append('\'');
        sb.append('}');
        return sb.toString();
    }

    public EntityDefinition getEntityDefinition() {
        return entityDefinition;
    }

    public void setEntityDefinition(EntityDefinition entityDefinition) {
        this.entityDefinition = entityDefinition;
    }

    public Date getLastUsedTimestamp() {
        return lastUsedTimestamp;
    }

    public void setLastUsedTimestamp(Date lastUsedTimestamp) {
        this.lastUsedTimestamp = lastUsedTimestamp;
    }

    public Long getLastReferenceUsedTimestamp() {
        return lastReferenceUsedTimestamp;
    }

    public void setLastReferenceUsedTimestamp(Long lastReferenceUsedTimestamp) {
        this.lastReferenceUsedTimestamp = lastReferenceUsedTimestamp;
    }
}
