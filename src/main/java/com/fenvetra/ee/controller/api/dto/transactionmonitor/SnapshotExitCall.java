package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

/**
 * One exit call (or a group of equal exit calls) recorded in a snapshot: type, target, timing, properties and errors.
 */
public class SnapshotExitCall implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    private TransactionExitPointType type;

    private String exitPointName;

    private String toComponentId;

    private String detailString;

    private String callingMethod;

    private NameValuePair[] properties;

    private int count;

    /**
     * An int of milliseconds tops out at 2,147,483,647 ms, about 24.8 days; the nanosecond time is
     * kept separately as a long.
     */
    private int timeTakenInMillis;

    private long timeTakenInNanos;

    private int minTimeTakenInMs;

    private int maxTimeTakenInMs;

    private long timestamp;

    private int errorCount;

    private String errorDetails;

    private String snapshotSequenceCounter;

    private long customExitPointId;

    private boolean customActivity;

    private boolean addedToCG;

    private boolean prepStmtValuesSubstituted;

    /**
     * One row per set of bound values, in the order addBindVariables received them; null until the
     * first row is added.
     */
    private String[][] bindVariables;

    private CallElement callElement;

    /**
     * Null until set; the copy constructor shares this list with its source.
     */
    private List<SnapshotExitCall> nestedAsyncCalls;

    public SnapshotExitCall() {
    }

    public TransactionExitPointType getType() {
        return type;
    }

    public void setType(TransactionExitPointType type) {
        this.type = type;
    }

    public String getExitPointName() {
        return exitPointName;
    }

    public void setExitPointName(String exitPointName) {
        this.exitPointName = exitPointName;
    }

    public String getToComponentId() {
        return toComponentId;
    }

    public void setToComponentId(String toComponentId) {
        this.toComponentId = toComponentId;
    }

    public String getDetailString() {
        return detailString;
    }

    public void setDetailString(String detailString) {
        this.detailString = detailString;
    }

    public String getCallingMethod() {
        return callingMethod;
    }

    public void setCallingMethod(String callingMethod) {
        this.callingMethod = callingMethod;
    }

    public NameValuePair[] getProperties() {
        return properties;
    }

    public void setProperties(NameValuePair[] properties) {
        this.properties = properties;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getTimeTakenInMillis() {
        return timeTakenInMillis;
    }

    public void setTimeTakenInMillis(int timeTakenInMillis) {
        this.timeTakenInMillis = timeTakenInMillis;
    }

    public long getTimeTakenInNanos() {
        return timeTakenInNanos;
    }

    public void setTimeTakenInNanos(long timeTakenInNanos) {
        this.timeTakenInNanos = timeTakenInNanos;
    }

    public int getMinTimeTakenInMs() {
        return minTimeTakenInMs;
    }

    public void setMinTimeTakenInMs(int minTimeTakenInMs) {
        this.minTimeTakenInMs = minTimeTakenInMs;
    }

    public int getMaxTimeTakenInMs() {
        return maxTimeTakenInMs;
    }

    public void setMaxTimeTakenInMs(int maxTimeTakenInMs) {
        this.maxTimeTakenInMs = maxTimeTakenInMs;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public int getErrorCount() {
        return errorCount;
    }

    public void setErrorCount(int errorCount) {
        this.errorCount = errorCount;
    }

    public String getErrorDetails() {
        return errorDetails;
    }

    public void setErrorDetails(String errorDetails) {
        this.errorDetails = errorDetails;
    }

    public String getSnapshotSequenceCounter() {
        return snapshotSequenceCounter;
    }

    public void setSnapshotSequenceCounter(String snapshotSequenceCounter) {
        this.snapshotSequenceCounter = snapshotSequenceCounter;
    }

    public long getCustomExitPointId() {
        return customExitPointId;
    }

    public void setCustomExitPointId(long customExitPointId) {
        this.customExitPointId = customExitPointId;
    }

    public boolean isCustomActivity() {
        return customActivity;
    }

    public void setCustomActivity(boolean customActivity) {
        this.customActivity = customActivity;
    }

    public boolean isAddedToCG() {
        return addedToCG;
    }

    public void setAddedToCG(boolean addedToCG) {
        this.addedToCG = addedToCG;
    }

    public boolean isPrepStmtValuesSubstituted() {
        return prepStmtValuesSubstituted;
    }

    public void setPrepStmtValuesSubstituted(boolean prepStmtValuesSubstituted) {
        this.prepStmtValuesSubstituted = prepStmtValuesSubstituted;
    }

    public String[][] getBindVariables() {
        return bindVariables;
    }

    public void setBindVariables(String[][] bindVariables) {
        this.bindVariables = bindVariables;
    }

    public CallElement getCallElement() {
        return callElement;
    }

    public void setCallElement(CallElement callElement) {
        this.callElement = callElement;
    }

    public List<SnapshotExitCall> getNestedAsyncCalls() {
        return nestedAsyncCalls;
    }

    public void setNestedAsyncCalls(List<SnapshotExitCall> nestedAsyncCalls) {
        this.nestedAsyncCalls = nestedAsyncCalls;
    }

    /** A copy of another exit call's values (the call element is not copied). */
    public SnapshotExitCall(SnapshotExitCall other) {
        this.type = other.type;
        this.exitPointName = other.exitPointName;
        this.toComponentId = other.toComponentId;
        this.detailString = other.detailString;
        this.callingMethod = other.callingMethod;
        // The new array holds the same NameValuePair objects, so adding properties to the copy
        // leaves the source's array unchanged.
        this.properties = other.properties == null ? null : other.properties.clone();
        this.count = other.count;
        this.timeTakenInMillis = other.timeTakenInMillis;
        this.timeTakenInNanos = other.timeTakenInNanos;
        this.minTimeTakenInMs = other.minTimeTakenInMs;
        this.maxTimeTakenInMs = other.maxTimeTakenInMs;
        this.timestamp = other.timestamp;
        this.errorCount = other.errorCount;
        this.errorDetails = other.errorDetails;
        this.snapshotSequenceCounter = other.snapshotSequenceCounter;
        this.customExitPointId = other.customExitPointId;
        this.customActivity = other.customActivity;
        this.addedToCG = other.addedToCG;
        this.prepStmtValuesSubstituted = other.prepStmtValuesSubstituted;
        // Shared with the source. Appending through addBindVariables is still separate, because it
        // replaces the array, but edits to existing rows show in both objects.
        this.bindVariables = other.bindVariables;
        // The same list object as the source's, so adding or removing a nested call on one shows
        // in the other.
        this.nestedAsyncCalls = other.nestedAsyncCalls;
    }

    /** Adds properties to the ones already set. */
    public void addProperties(NameValuePair... added) {
        // Null or empty input leaves properties exactly as it was; a null properties field stays
        // null.
        if (added == null || added.length == 0) {
            return;
        }
        // Builds a new array each time, with existing entries first and then the added ones.
        // Duplicates are kept: two existing plus one added gives three. Arrays handed out earlier
        // by getProperties are not changed.
        List<NameValuePair> all = new ArrayList<NameValuePair>();
        if (properties != null) {
            all.addAll(Arrays.asList(properties));
        }
        all.addAll(Arrays.asList(added));
        properties = all.toArray(new NameValuePair[all.size()]);
    }

    /** Adds properties to the ones already set. */
    public void addProperties(Collection<NameValuePair> added) {
        // A null collection is ignored; an empty one reaches the array overload, which returns
        // without changes.
        if (added != null) {
            addProperties(added.toArray(new NameValuePair[added.size()]));
        }
    }

    /** Whether a property of the name and value is set. */
    public boolean containsProperty(String name, String value) {
        // The name must not be null, because it is the receiver of equals. Null entries in the
        // array are skipped.
        if (properties != null) {
            for (NameValuePair property : properties) {
                // Objects.equals lets a null value match a property whose value is null.
                if (property != null && name.equals(property.getName()) && Objects.equals(value, property.getValue())) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Whether a property of the name is set. */
    public boolean containsProperty(String name) {
        // As with the two-argument form, name must not be null and null entries are skipped.
        if (properties != null) {
            for (NameValuePair property : properties) {
                if (property != null && name.equals(property.getName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The properties as "name=value" separated by ", ". */
    public String getPropertiesAsString() {
        // An empty string when properties is null or empty.
        StringBuilder text = new StringBuilder();
        if (properties != null) {
            for (NameValuePair property : properties) {
                // The separator goes only before the second and later entries: "a=1, b=2". A null
                // value is appended as "null".
                if (text.length() > 0) {
                    text.append(", ");
                }
                text.append(property.getName()).append('=').append(property.getValue());
            }
        }
        return text.toString();
    }

    /** Adds one set of bound values of a prepared statement. */
    public void addBindVariables(String[] values) {
        // Grows by exactly one row per call; rows 0 to 1 are copied and the new row goes at index
        // 2. A null values array is stored as a null row.
        String[][] all = bindVariables == null ? new String[1][] : Arrays.copyOf(bindVariables, bindVariables.length + 1);
        all[all.length - 1] = values;
        bindVariables = all;
    }

    @Override
    public String toString() {
        // Properties, bind variables and nested calls are left out of this text.
        return "SnapshotExitCall[type=" + type + ", exitPointName=" + exitPointName + ", to=" + toComponentId
                + ", detail=" + detailString + ", count=" + count + ", time=" + timeTakenInMillis + "]";
    }
}
