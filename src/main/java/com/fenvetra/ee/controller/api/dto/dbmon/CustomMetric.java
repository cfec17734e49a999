/*
 * Holds one query-based metric definition: the query text, how often it runs, whether it applies
 * by database server type, the config ids it covers, and whether it is treated as an event. Id and
 * name live in the inherited AConfigObject state and are set through its setters. Value equality
 * compares every local field after the superclass check, and hashCode mixes id and name with the
 * same local fields.
 */
package com.fenvetra.ee.controller.api.dto.dbmon;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;
import com.fenvetra.ee.controller.api.dto.AConfigObject;
import com.fenvetra.ee.controller.api.dto.annotations.IgnoreProtoGen;

import java.util.List;

@IgnoreProtoGen
@UiCodeGen
@TSCodeGen(exclude = true)
public class CustomMetric extends AConfigObject {

    private static final long serialVersionUID = 1L;

    private String queryText;
    private int timeIntervalInMin;
    /**
     * Exposed as getIsDBTypeMetric/setIsDBTypeMetric rather than the usual isX form, so callers
     * and generated code must use those names.
     */
    private boolean isDBTypeMetric;
    private DBServerType dbServerType;
    /**
     * Stored by reference in both the constructor and setConfigIds, so later changes to the
     * caller's list show up here and in equals/hashCode.
     */
    private List<Long> configIds;
    private boolean isEvent;

    public CustomMetric() {
    }

    /**
     * The id and name go through the inherited setters, not fields, so any logic in
     * AConfigObject's setters also runs here.
     */
    public CustomMetric(long dbMetricConfigId, String dbMetricConfigName, String queryText, int timeIntervalInSec,
                        boolean isDBTypeMetric, DBServerType dbServerType, List<Long> configIds, boolean isEvent) {
        this.setId(dbMetricConfigId);
        this.setName(dbMetricConfigName);
        this.queryText = queryText;
        // The constructor argument is stored unchanged; no unit conversion happens between the
        // parameter and the field.
        this.timeIntervalInMin = timeIntervalInSec;
        this.isDBTypeMetric = isDBTypeMetric;
        this.dbServerType = dbServerType;
        this.configIds = configIds;
        this.isEvent=isEvent;
    }

    public String getQueryText() {
        return queryText;
    }

    public void setQueryText(String queryText) {
        this.queryText = queryText;
    }

    public int getTimeIntervalInMin() {
        return timeIntervalInMin;
    }

    public void setTimeIntervalInMin(int timeIntervalInSec) {
        this.timeIntervalInMin = timeIntervalInSec;
    }

    public boolean getIsDBTypeMetric() {
        return isDBTypeMetric;
    }

    public void setIsDBTypeMetric(boolean forDbType) {
        this.isDBTypeMetric = forDbType;
    }

    public DBServerType getDbServerType() {
        return dbServerType;
    }

    public void setDbServerType(DBServerType dbServerType) {
        this.dbServerType = dbServerType;
    }

    public List<Long> getConfigIds() {
        return configIds;
    }

    public void setConfigIds(List<Long> configIds) {
        this.configIds = configIds;
    }

    public boolean getIsEvent() {
        return isEvent;
    }

    public void setIsEvent(boolean isEvent) {
        this.isEvent = isEvent;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("CustomMetric{");
        sb.append("name=").append(getName());
        sb.append(", queryText=").append(queryText);
        sb.append(", configIds=").append(configIds);
        sb.append(", timeIntervalInMin=").append(timeIntervalInMin);
        sb.append(", isEvent=").append(isEvent);
        sb.append(", isDBTypeMetric=").append(isDBTypeMetric);
        sb.append(", dbServerType=").append(dbServerType);
        sb.append('}');
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass() rather than instanceof means a subclass instance is never equal to a plain
        // CustomMetric, keeping equals symmetric.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        CustomMetric that = (CustomMetric) o;

        if (timeIntervalInMin != that.timeIntervalInMin) return false;
        if (isDBTypeMetric != that.isDBTypeMetric) return false;
        if (isEvent != that.isEvent) return false;
        // A null queryText on both sides counts as equal, and a null on one side only counts as
        // unequal.
        if (queryText != null ? !queryText.equals(that.queryText) : that.queryText != null) return false;
        // Compared with !=, so equality here means the same referenced object.
        if (dbServerType != that.dbServerType) return false;
        // Relies on List.equals, so order matters: [1, 2] and [2, 1] are not equal.
        return configIds != null ? configIds.equals(that.configIds) : that.configIds == null;

    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int by XOR-ing its high and low halves, e.g. id
        // 0x0000000100000007 gives 0x0000000100000006, whose int cast is 6.
        int result = (int) (getId() ^ (getId() >>> 32));
        // Each later field is folded in with the usual multiply-by-31 chain, and null references
        // contribute 0.
        result = 31 * result + (getName() != null ? getName().hashCode() : 0);
        result = 31 * result + (queryText != null ? queryText.hashCode() : 0);
        result = 31 * result + timeIntervalInMin;
        result = 31 * result + (isDBTypeMetric ? 1 : 0);
        result = 31 * result + (dbServerType != null ? dbServerType.hashCode() : 0);
        result = 31 * result + (configIds != null ? configIds.hashCode() : 0);
        result = 31 * result + (isEvent ? 1 : 0);
        return result;
    }
}
