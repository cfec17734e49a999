/*
 * Describes a configurable database custom event: its event type, whether its criteria are ALL or
 * SPECIFIC, the database server type, optional extra properties and an enabled flag. The id and
 * name live in AConfigObject and are set through its setters. Equality relies on the parent's
 * check plus the three enum fields, while the hash mixes the id, the name and those same enums.
 */
package com.fenvetra.ee.controller.api.dto.dbmon;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;
import com.fenvetra.ee.controller.api.dto.AConfigObject;
import com.fenvetra.ee.controller.api.dto.annotations.IgnoreProtoGen;

import java.util.Arrays;

@IgnoreProtoGen
@UiCodeGen
@TSCodeGen(
        exclude = true
)
public class DBCustomEvent extends AConfigObject {

    /**
     * Changing this value makes previously serialized instances fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    private DBCustomEventType dbCustomEventType;

    private DBCustomEventCriteriaType dbCustomEventCriteriaType;

    private DBServerType dbServerType;

    // Additional properties specific to particular event types
    private ExtraProperty[] extraProperties;

    //flag to indicate custom event is enabled/disabled
    private boolean enabled;

    /**
     * Leaves every field declared here null and enabled false until the setters fill them.
     */
    public DBCustomEvent() { super(); }

    // We have to explicitly include the ID in the ctor call, or the id property is not set
    // (It's set on the parent class, AConfigObject)
    public DBCustomEvent(long id, String name, DBCustomEventType dbCustomEventType, DBCustomEventCriteriaType dbCustomEventCriteriaType, DBServerType dbServerType, ExtraProperty[] extraProperties, boolean enabled) {
        super();
        setId(id);
        setName(name);
        this.dbCustomEventType = dbCustomEventType;
        this.dbCustomEventCriteriaType = dbCustomEventCriteriaType;
        this.dbServerType = dbServerType;
        // Stores the caller's array reference without copying it, so later edits to that array
        // show up in this event; the getter and setter share it the same way.
        this.extraProperties = extraProperties;
        this.enabled = enabled;
    }

    public DBCustomEventType getDbCustomEventType() {
        return dbCustomEventType;
    }

    public void setDbCustomEventType(DBCustomEventType dbCustomEventType) {
        this.dbCustomEventType = dbCustomEventType;
    }

    public DBCustomEventCriteriaType getDbCustomEventCriteriaType() {
        return dbCustomEventCriteriaType;
    }

    public void setDbCustomEventCriteriaType(DBCustomEventCriteriaType dbCustomEventCriteriaType) {
        this.dbCustomEventCriteriaType = dbCustomEventCriteriaType;
    }

    public DBServerType getDbServerType() {
        return dbServerType;
    }

    public void setDbServerType(DBServerType dbServerType) {
        this.dbServerType = dbServerType;
    }

    public ExtraProperty[] getExtraProperties() {
        return extraProperties;
    }

    public void setExtraProperties(ExtraProperty[] extraProperties) {
        this.extraProperties = extraProperties;
    }

    public boolean isEnabled() { return this.enabled; }

    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    @Override
    public String toString() {
        // Prints the array's elements through Arrays.toString, which gives null for a null array,
        // and leaves out the id.
        return "DBCustomEvent{" + "name='" + getName() + '\'' +
                ", dbCustomEventType=" + dbCustomEventType +
                ", dbCustomEventCriteriaType=" + dbCustomEventCriteriaType +
                ", dbServerType=" + dbServerType +
                ", extraProperties=" + Arrays.toString(extraProperties) +
                ", enabled=" + enabled + '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // instanceof rejects null and accepts subclasses of DBCustomEvent.
        if (!(o instanceof DBCustomEvent)) return false;
        if (!super.equals(o)) return false;

        DBCustomEvent that = (DBCustomEvent) o;

        // Enum constants are singletons, so reference comparison is enough and handles a null on
        // either side.
        if (dbCustomEventType != that.dbCustomEventType) return false;
        if (dbCustomEventCriteriaType != that.dbCustomEventCriteriaType) return false;
        if (dbServerType != that.dbServerType) return false;

        // extraProperties and enabled are not compared, so events that differ only in them count
        // as equal.
        return true;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits by XORing its high and low halves; for id 2^32 + 5 the
        // shift gives 1, the XOR gives 2^32 + 4, and the int cast keeps 4.
        int result = (int) (getId() ^ (getId() >>> 32));
        // Each null field adds 0, and each step multiplies by 31 before it adds the next field's
        // hash.
        result = 31 * result + (getName() != null ? getName().hashCode() : 0);
        result = 31 * result + (dbCustomEventType != null ? dbCustomEventType.hashCode() : 0);
        result = 31 * result + (dbCustomEventCriteriaType != null ? dbCustomEventCriteriaType.hashCode() : 0);
        result = 31 * result + (dbServerType != null ? dbServerType.hashCode() : 0);
        return result;
    }

}
