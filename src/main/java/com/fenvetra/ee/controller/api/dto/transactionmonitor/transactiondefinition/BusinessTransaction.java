/*
 * Data object describing one business transaction: its internal name, entry point type, owning
 * component id, match criteria, configuration and a set of flags. The entry point type is held
 * twice, as a deprecated enum and as a string. setEntryPointTypeString also fills the enum, but
 * only for legacy type strings, and getEntryPointTypeString converts the enum back to a string
 * when no string was stored. equals and hashCode use only internal name, both entry point fields
 * and component id, so the same name under another component is a different transaction. Fields
 * with a FieldPosition carry a position number; those marked IgnoreProtoGen carry none.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;
import com.fenvetra.ee.controller.api.constants.EumAutoEnablePossibleType;
import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.controller.api.dto.annotations.FieldPosition;
import com.fenvetra.ee.controller.api.dto.annotations.GenProto;
import com.fenvetra.ee.controller.api.dto.annotations.IgnoreProtoGen;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointTypeHelper;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointTypeStringHelper;
import com.fenvetra.ee.util.enums.EnumHelper;

import java.util.Date;

@GenProto(protoFile = "TransactionMonitor.proto", needsList = true)
@UiCodeGen
@TSCodeGen(exclude = true)
public class BusinessTransaction extends ABusinessTransactionObject implements SingularitySerializable
{
    @IgnoreProtoGen
    public static final String DEFAULT_TRANSACTION_NAME = "_APPDYNAMICS_DEFAULT_TX_";
    @IgnoreProtoGen
    public static final String OVERFLOW_BT_NAME = "All Other Traffic";
    /**
     * Built from OVERFLOW_BT_NAME plus " - ", so component "orders" gives the pretty name "All
     * Other Traffic - orders".
     */
    @IgnoreProtoGen
    public static final String DEFAULT_TRANSACTION_PRETTY_NAME_PREFIX = OVERFLOW_BT_NAME + " - ";

    @IgnoreProtoGen
    private static final long serialVersionUID = 1L;

    /**
     * Enum form of the entry point type. It is set from the string only for legacy strings;
     * setEntryPointType changes it alone and leaves entryPointTypeString untouched.
     */
    @Deprecated
    @FieldPosition(2)
    private TransactionEntryPointType entryPointType;

    @FieldPosition(3)
    private String internalName;

    @FieldPosition(4)
    private long componentId;

    @IgnoreProtoGen
    private String applicationComponentName;

    @IgnoreProtoGen
    private boolean excluded;

    @FieldPosition(5)
    private MatchCriteria matchCriteria;

    @FieldPosition(6)
    private long[] dataGathererConfigIds;

    @FieldPosition(7)
    private Date createdOn;

    @FieldPosition(8)
    private boolean background;

    @FieldPosition(9)
    private BusinessTransactionConfiguration configuration;

    @FieldPosition(10)
    private boolean analyticsDataCollectionEnabled;

    @FieldPosition(11)
    private long[] async2ConfigurationIds;

    /**
     * Defaults to false; only the four-argument constructor or setPermanent makes it true.
     */
    @FieldPosition(12)
    private boolean permanent = false;

    @IgnoreProtoGen
    private long createdNodeId;

    @IgnoreProtoGen
    private boolean discovered;

    @IgnoreProtoGen
    private boolean enabledForEUM;

    @IgnoreProtoGen
    private EumAutoEnablePossibleType eumAutoEnablePossible = null;

    /**
     * String form of the entry point type; stays null when only the enum was set, and
     * getEntryPointTypeString then derives a value from the enum.
     */
    @FieldPosition(13)
    private String entryPointTypeString;

    @FieldPosition(14)
    private String ruleId;

    @FieldPosition(15)
    private boolean btRuleMappingEnabled;

    public String getRuleId() {
        return ruleId;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }

    public boolean isBtRuleMappingEnabled() {
        return btRuleMappingEnabled;
    }

    public void setBtRuleMappingEnabled(boolean btRuleMappingEnabled) {
        this.btRuleMappingEnabled = btRuleMappingEnabled;
    }

    public BusinessTransaction() {
    }

    /**
     * Goes through setEntryPointTypeString rather than a plain assignment, so a legacy type string
     * also fills the enum field.
     */
    public BusinessTransaction(String internalName, String entryPointTypeString, long componentId)
    {
        this.internalName = internalName;
        this.componentId = componentId;
        this.permanent = false;
        setEntryPointTypeString(entryPointTypeString);
    }

    /**
     * Same as the three-argument constructor, except the permanent flag is taken from the caller.
     */
    public BusinessTransaction(String internalName, String entryPointTypeString, long componentId, boolean bPermanent)
    {
        this.internalName = internalName;
        this.componentId = componentId;
        this.permanent = bPermanent;
        setEntryPointTypeString(entryPointTypeString);
    }

    public long getComponentId()
    {
        return componentId;
    }

    public void setComponentId(long componentId)
    {
        this.componentId = componentId;
    }

    public TransactionEntryPointType getEntryPointType()
    {
        return entryPointType;
    }

    public void setEntryPointType(TransactionEntryPointType entryPointType)
    {
        this.entryPointType = entryPointType;
    }

    /**
     * The derived string is returned but not stored, so the field stays null and equals, hashCode
     * and toString still see null.
     */
    public String getEntryPointTypeString() {
        if (entryPointTypeString == null && entryPointType != null) {
            return TransactionEntryPointTypeStringHelper.getString(entryPointType);
        }
        return entryPointTypeString;
    }

    /**
     * For a legacy string the enum is overwritten with the matching value; for any other string
     * the enum keeps whatever value it had before. The string is stored in both cases.
     */
    public void setEntryPointTypeString(String entryPointTypeString) {
        if (TransactionEntryPointTypeHelper.isLegacyType(entryPointTypeString)) {
            this.entryPointType = TransactionEntryPointTypeStringHelper.getEnum(entryPointTypeString);
        }
        this.entryPointTypeString = entryPointTypeString;
    }

    public MatchCriteria getMatchCriteria()
    {
        return matchCriteria;
    }

    public void setMatchCriteria(MatchCriteria matchCriteria)
    {
        this.matchCriteria = matchCriteria;
    }

    public String getInternalName()
    {
        return internalName;
    }

    public void setInternalName(String internalName)
    {
        this.internalName = internalName;
    }

    /**
     * Two transactions are equal if their internal name, entry point type,
     * entry point type string and component id are equal.
     */
    public boolean equals(Object o)
    {
        // instanceof is false for null, so equals(null) returns false here.
        if (!(o instanceof BusinessTransaction))
        {
            return false;
        }

        BusinessTransaction other = (BusinessTransaction) o;
        // internalName must be non-null on this object, or this call throws NullPointerException.
        if (!internalName.equals(other.getInternalName()))
        {
            return false;
        }

        // Enum values are compared by identity; two null enums count as equal.
        if (entryPointType != other.getEntryPointType())
        {
            return false;
        }

        // Null-safe comparison of the raw string fields: both null is equal. The other side's
        // field is read directly, so a string derived by its getter plays no part.
        if (entryPointTypeString != null ? !entryPointTypeString.equals(other.entryPointTypeString) : other.entryPointTypeString != null) {
            return false;
        }

        // Id, name and every other field are ignored, so two transactions differing only in those
        // are equal.
        if (this.componentId != other.getComponentId())
            return false;

        return true;
    }

    public long[] getDataGathererConfigIds()
    {
        return dataGathererConfigIds;
    }

    public void setDataGathererConfigIds(long[] dataGathererConfigIds)
    {
        this.dataGathererConfigIds = dataGathererConfigIds;
    }

    public long[] getAsync2ConfigurationIds()
    {
        return async2ConfigurationIds;
    }

    public void setAsync2ConfigurationIds(long[] async2ConfigurationIds)
    {
        this.async2ConfigurationIds = async2ConfigurationIds;
    }

    public boolean isPermanent()
    {
        return permanent;
    }

    public void setPermanent(boolean bPermanent)
    {
        this.permanent = bPermanent;
    }

    /**
     * Uses the same four fields as equals, combined with the 17/37 multiply-and-add scheme, so
     * equal objects hash alike. A null internalName throws NullPointerException here too.
     */
    public int hashCode()
    {
        int result = 17;
        result = 37 * result + internalName.hashCode();
        result = 37 * result + (entryPointType != null ? entryPointType.hashCode() : 0);
        result = 37 * result + (entryPointTypeString != null ? entryPointTypeString.hashCode() : 0);
        // Long.hashCode folds the high and low 32 bits of the id together, so large ids still
        // spread across the int range.
        result = 37 * result + Long.valueOf(componentId).hashCode();
        return result;
    }

    public String toString()
    {
        // Id, name and application id come from the parent's getters. The enum part prints the
        // literal "null" when unset, and fields such as excluded, discovered and the id arrays are
        // not included.
        return "BusinessTransaction{" +
               "id=" + getId() +
               ", name=" + getName() +
               ", entryPointType=" + (entryPointType != null ? EnumHelper.getName(entryPointType, entryPointType) : "null") +
               ", entryPointTypeString=" + entryPointTypeString +
               ", internalName=" + internalName +
               ", componentId=" + componentId +
               " ,applicationId=" + getApplicationId() +
               ", applicationComponentName=" + applicationComponentName +
               ", matchCriteria=" + matchCriteria +
               ", createdOn=" + createdOn +
               ", background=" + background +
               ", analyticsDataCollectionEnabled=" + analyticsDataCollectionEnabled +
               ", configuration=" + configuration +
               ", createdNodeId=" + createdNodeId +
               ", enabledForEUM=" + enabledForEUM +
               ", eumAutoEnablePossible=" + eumAutoEnablePossible +
               '}';
    }

    public Date getCreatedOn()
    {
        return createdOn;
    }

    public void setCreatedOn(Date createdOn)
    {
        this.createdOn = createdOn;
    }

    public boolean isBackground()
    {
        return background;
    }

    public void setBackground(boolean background)
    {
        this.background = background;
    }

    public BusinessTransactionConfiguration getConfiguration()
    {
        return configuration;
    }

    public void setConfiguration(BusinessTransactionConfiguration configuration)
    {
        this.configuration = configuration;
    }

    public void setCreatedNodeId(long createdNodeId)
    {
        this.createdNodeId = createdNodeId;
    }

    public long getCreatedNodeId()
    {
        return createdNodeId;
    }

    public String getApplicationComponentName()
    {
        return applicationComponentName;
    }

    public void setApplicationComponentName(String applicationComponentName)
    {
        this.applicationComponentName = applicationComponentName;
    }

    public boolean isExcluded()
    {
        return excluded;
    }

    public void setExcluded(boolean excluded)
    {
        this.excluded = excluded;
    }

    public boolean isEnabledForEUM()
    {
        return enabledForEUM;
    }

    public void setEnabledForEUM(boolean enabledForEUM)
    {
        this.enabledForEUM = enabledForEUM;
    }

    public EumAutoEnablePossibleType getEumAutoEnablePossible()
    {
        return eumAutoEnablePossible;
    }

    public void setEumAutoEnablePossible(EumAutoEnablePossibleType eumAutoEnablePossible)
    {
        this.eumAutoEnablePossible = eumAutoEnablePossible;
    }

    public boolean isAnalyticsDataCollectionEnabled()
    {
        return analyticsDataCollectionEnabled;
    }

    public void setAnalyticsDataCollectionEnabled(boolean analyticsDataCollectionEnabled)
    {
        this.analyticsDataCollectionEnabled = analyticsDataCollectionEnabled;
    }

    public boolean isDiscovered() {
        return discovered;
    }

    public void setDiscovered(boolean discovered) {
        this.discovered = discovered;
    }

    public static String getDefaultPrettyNameForComponent (String componentName) {
        // A null or empty component name yields just "All Other Traffic"; any other name, even
        // blank spaces, gets the prefix.
        if (componentName == null || "".equals(componentName)) {
            return OVERFLOW_BT_NAME;
        }
        return DEFAULT_TRANSACTION_PRETTY_NAME_PREFIX + componentName;
    }
}
