/*
 * Describes one data file of a database: its name, type, state and path, plus its growth settings,
 * namely whether it grows automatically, how many growth steps remain, the unit of a step, a size
 * ceiling and whether steps are percentages. It is a flat value object with a getter and setter
 * for every field and a constructor that sets them all together with the inherited id. equals
 * requires APersistentObject.equals to agree and then every field here to match, while hashCode
 * uses only the fields declared here.
 */
package com.fenvetra.ee.controller.api.dto.dbmon;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;
import com.fenvetra.ee.controller.api.dto.APersistentObject;

import java.util.Objects;

@UiCodeGen
@TSCodeGen(exclude = true)
public class DBSqlServerDatabaseFile extends APersistentObject {
    private static final long serialVersionUID = 1L;


    private String name;
    private String type;
    private String state;
    private String path;
    /**
     * With the no-argument constructor these primitives start as false and 0, so a fresh instance
     * cannot tell an unset count or size from a real 0.
     */
    private boolean autoGrow;
    private long remainingGrowthIncrements;
    private String growthIncrementUnit;
    private long maxSize;
    /**
     * Because the field name already begins with is, its accessors are getIsPercentGrowth and
     * setIsPercentGrowth rather than isPercentGrowth.
     */
    private boolean isPercentGrowth;

    public DBSqlServerDatabaseFile() {
        super();
    }

    /**
     * The arguments follow field order; type, placed between name and state, is the only
     * positional difference from the DBSqlServerLogFile constructor.
     */
    public DBSqlServerDatabaseFile(long id, String name, String type, String state, String path, boolean autoGrow,
            long remainingGrowthIncrements, String growthIncrementUnit, long maxSize, boolean isPercentGrowth) {
        super();
        setId(id);
        this.name = name;
        this.type = type;
        this.state = state;
        this.path = path;
        this.autoGrow = autoGrow;
        this.remainingGrowthIncrements = remainingGrowthIncrements;
        this.growthIncrementUnit = growthIncrementUnit;
        this.maxSize = maxSize;
        this.isPercentGrowth = isPercentGrowth;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public boolean isAutoGrow() {
        return autoGrow;
    }

    public void setAutoGrow(boolean autoGrow) {
        this.autoGrow = autoGrow;
    }

    public long getRemainingGrowthIncrements() {
        return remainingGrowthIncrements;
    }

    public void setRemainingGrowthIncrements(long remainingGrowthIncrements) {
        this.remainingGrowthIncrements = remainingGrowthIncrements;
    }

    public String getGrowthIncrementUnit() {
        return growthIncrementUnit;
    }

    public void setGrowthIncrementUnit(String growthIncrementUnit) {
        this.growthIncrementUnit = growthIncrementUnit;
    }

    public long getMaxSize() {
        return maxSize;
    }

    public void setMaxSize(long maxSize) {
        this.maxSize = maxSize;
    }

    public boolean getIsPercentGrowth() {
        return isPercentGrowth;
    }

    public void setIsPercentGrowth(boolean isPercentGrowth) {
        this.isPercentGrowth = isPercentGrowth;
    }

    @Override
    public String toString() {
        // Prints every field without quotes and leaves out the id, so a null path shows as
        // path=null.
        final StringBuilder sb = new StringBuilder("DBSqlServerDatabaseFile{");
        sb.append("name=").append(name);
        sb.append(", type=").append(type);
        sb.append(", state=").append(state);
        sb.append(", path=").append(path);
        sb.append(", autoGrow=").append(autoGrow);
        sb.append(", remainingGrowthIncrements=").append(remainingGrowthIncrements);
        sb.append(", growthIncrementUnit=").append(growthIncrementUnit);
        sb.append(", maxSize=").append(maxSize);
        sb.append(", isPercentGrowth=").append(isPercentGrowth);
        return sb.toString();
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;

        if (!(o instanceof DBSqlServerDatabaseFile)) return false;

        // Runs after the instanceof check, so the cast below cannot fail; a false from the base
        // class ends the comparison before any field here is read.
        if (!super.equals(o)) {
            return false;
        }

        final DBSqlServerDatabaseFile that = (DBSqlServerDatabaseFile) o;

        // Primitives are compared with == and strings with Objects.equals, so two files whose path
        // is null on both sides count as equal, while null against a real path does not.
        return autoGrow == that.autoGrow &&
               remainingGrowthIncrements == that.remainingGrowthIncrements &&
               maxSize == that.maxSize &&
               isPercentGrowth == that.isPercentGrowth &&
               Objects.equals(name, that.name) &&
               Objects.equals(type, that.type) &&
               Objects.equals(state, that.state) &&
               Objects.equals(path, that.path) &&
               Objects.equals(growthIncrementUnit, that.growthIncrementUnit);
    }

    @Override
    public int hashCode() {
        // Covers the same nine fields that equals compares; Objects.hash boxes the primitives, so
        // a maxSize of 1024 contributes Long.hashCode(1024), which is 1024.
        return Objects.hash(
                name,
                type,
                state,
                path,
                autoGrow,
                remainingGrowthIncrements,
                growthIncrementUnit,
                maxSize,
                isPercentGrowth);
    }
}
