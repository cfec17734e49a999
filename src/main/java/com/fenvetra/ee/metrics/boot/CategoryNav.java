package com.fenvetra.ee.metrics.boot;

import java.util.ArrayList;
import java.util.List;

/**
 * A metric path under construction: categories joined by "|", for example
 * "JVM|Memory|Heap".
 */
public class CategoryNav {

    public static final String SEPARATOR = "|";

    private final List<String> links = new ArrayList<String>();

    /**
     * A path that starts with the category; a null category starts an empty path.
     */
    public CategoryNav(String rootCategory) {
        if (rootCategory != null) {
            links.add(rootCategory);
        }
    }

    /** Appends the categories to the path, in order. */
    public void addMetricLink(String... categories) {
        for (String category : categories) {
            // Null categories are skipped; empty ones are kept.
            if (category != null) {
                links.add(category);
            }
        }
    }

    /** An independent copy of this path. */
    public CategoryNav cloneNav() {
        // Starts empty and copies the list; later changes to either path do not affect the other.
        CategoryNav copy = new CategoryNav(null);
        copy.links.addAll(links);
        return copy;
    }

    /** The path as text, the categories joined by "|". */
    public String getStringRepresentation() {
        StringBuilder path = new StringBuilder();
        for (String link : links) {
            // A separator goes in only after some text, so a leading empty category vanishes from
            // the text yet still counts for equals: ["", "a"] prints "a".
            if (path.length() > 0) {
                path.append(SEPARATOR);
            }
            path.append(link);
        }
        return path.toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CategoryNav && ((CategoryNav) o).links.equals(links);
    }

    @Override
    public int hashCode() {
        return links.hashCode();
    }

    @Override
    public String toString() {
        return getStringRepresentation();
    }
}
