package com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Class and method pairs that a rule must leave alone even though its filter matches them. A pair
 * is a class name (dots) with a method name and descriptor. Pairs are only added, never removed.
 */
public class ClassMethodExcludeFilter {

    /**
     * Keyed by dotted class name; each set holds method name and descriptor joined, for example
     * "run()V". Sets are never removed, so a key, once present, stays.
     */
    private final Map<String, Set<String>> excludes = new ConcurrentHashMap<String, Set<String>>();

    public void addClassMethodPairToExclude(String className, String methodName, String methodDesc) {
        Set<String> methods = excludes.get(className);
        if (methods == null) {
            // Two threads may both see no set here. The one whose putIfAbsent loses adopts the
            // winner's set, so neither addition is lost. The cast holds because the field is
            // always a ConcurrentHashMap.
            methods = ConcurrentHashMap.newKeySet();
            Set<String> raced = ((ConcurrentHashMap<String, Set<String>>) excludes).putIfAbsent(className, methods);
            if (raced != null) {
                methods = raced;
            }
        }
        methods.add(methodName + methodDesc);
    }

    /**
     * Whether any pair is held for this class.
     */
    public boolean hasClassMethodExcludeFilter(String className) {
        // True as soon as one pair was added for the class, whatever the method; use isExcluded
        // for the exact pair.
        return excludes.containsKey(className);
    }

    public boolean isExcluded(String className, String methodName, String methodDesc) {
        Set<String> methods = excludes.get(className);
        return methods != null && methods.contains(methodName + methodDesc);
    }
}
