/*
 * Describes one log file of a database: its name, state and path, plus the same growth settings as
 * DBSqlServerDatabaseFile, which it mirrors field for field except that it has no type.
 * DBSqlServerDatabase keeps these in its logFiles set, so the equals and hashCode here decide when
 * two entries in that set count as duplicates. Equality requires APersistentObject.equals to agree
 * and then every field to match, while hashing covers only the eight fields declared here.
 */
package com.fenvetra.ee.controller.api.dto.dbmon;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;
import com.fenvetra.ee.controller.api.dto.APersistentObject;

import java.util.Objects;

@UiCodeGen
@TSCodeGen(exclude = true)
public class DBSqlServerLogFile extends APersistentObject {
	private static final long serialVersionUID = 1L;
	
	private String name;
	private String state;
	private String path;
	private boolean autoGrow;
	/**
	 * Primitive long, so an instance built with the no-argument constructor reports 0 remaining
	 * increments and a maxSize of 0 until the setters run.
	 */
	private long remainingGrowthIncrements;
	private String growthIncrementUnit;
	private long maxSize;
	/**
	 * Because the field name already begins with is, its accessors are getIsPercentGrowth and
	 * setIsPercentGrowth, the same names DBSqlServerDatabaseFile uses.
	 */
	private boolean isPercentGrowth;
	
	public DBSqlServerLogFile() {
		super();
	}

    /**
     * Takes the same arguments as the DBSqlServerDatabaseFile constructor minus type, in the same
     * order, and assigns the inherited id through setId before the fields.
     */
    public DBSqlServerLogFile(long id, String name, String state, String path, boolean autoGrow,
			long remainingGrowthIncrements, String growthIncrementUnit, long maxSize, boolean isPercentGrowth) {
		super();
		setId(id);
		this.name = name;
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
		// Lists the eight fields in declaration order without quotes; the id is not printed.
		final StringBuilder sb = new StringBuilder("DBSqlServerDatabaseFile{");
		sb.append("name=").append(name);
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
		
		// instanceof also rejects null, so equals(null) returns false without reaching
		// super.equals.
		if (!(o instanceof DBSqlServerLogFile)) return false;
		
		if (!super.equals(o)) { 
			return false;
		}
		
		final DBSqlServerLogFile that = (DBSqlServerLogFile) o;
		
		// Primitives are compared with == and strings with Objects.equals, so a name that is null
		// on both sides counts as equal.
		return autoGrow == that.autoGrow &&
		       remainingGrowthIncrements == that.remainingGrowthIncrements &&
		       maxSize == that.maxSize &&
		       isPercentGrowth == that.isPercentGrowth &&
		       Objects.equals(name, that.name) &&
		       Objects.equals(state, that.state) &&
		       Objects.equals(path, that.path) &&
		       Objects.equals(growthIncrementUnit, that.growthIncrementUnit);
	}
	
	@Override
	public int hashCode() {
		// Hashing the same eight fields that equals compares keeps equal log files in the same
		// bucket of the logFiles set in DBSqlServerDatabase.
		return Objects.hash(
		    name,
		    state,
		    path,
		    autoGrow,
		    remainingGrowthIncrements,
		    growthIncrementUnit,
		    maxSize,
		    isPercentGrowth);
	}	
}
