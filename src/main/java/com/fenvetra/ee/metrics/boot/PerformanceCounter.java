package com.fenvetra.ee.metrics.boot;

/**
 * The full name of one metric: a category path and the counter's name, for example
 * "Agent|BT Registration".
 */
public class PerformanceCounter {

    private final CategoryNav category;

    private final String counterName;

    public PerformanceCounter(CategoryNav category, String counterName) {
        this.category = category;
        this.counterName = counterName;
    }

    public CategoryNav getCategory() {
        return category;
    }

    public String getCounterName() {
        return counterName;
    }

    /** The metric name: the category path, "|" and the counter name. */
    public String getStringRepresentation() {
        String path = category == null ? "" : category.getStringRepresentation();
        // An empty or null category gives the bare counter name without a leading "|". Category
        // "Agent" and counter "BT Registration" give "Agent|BT Registration".
        return path.isEmpty() ? counterName : path + CategoryNav.SEPARATOR + counterName;
    }

    @Override
    public String toString() {
        return getStringRepresentation();
    }
}
