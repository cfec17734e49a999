/*
 * Builds ignore rules from two parallel arrays, pairing name i with pattern i, into two maps of
 * IgnoreExceptionConfig. ignoredExceptions is keyed by the part of each name before the first
 * colon, and its config receives the full chain so that it builds the cause tree.
 * ignoredChainedExceptions is filled only when IgnoreNestedExceptionMessageConfig is enabled, and
 * is keyed by each colon prefix of the chain. Any "*" entry sets
 * allExceptionsWildcardPresentField.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

import java.util.HashMap;

/**
 * Ignore rules keyed by exception class name; chained rules are keyed by the colon
 * separated prefix of the configured chain.
 */

public class IgnoreExceptionsConfiguration {

	HashMap<String, IgnoreExceptionConfig> ignoredExceptions = new HashMap<String, IgnoreExceptionConfig>(1);

	HashMap<String, IgnoreExceptionConfig> ignoredChainedExceptions = new HashMap<String, IgnoreExceptionConfig>(1);
    boolean allExceptionsWildcardPresentField = false;
	public IgnoreExceptionsConfiguration(String ignoredExceptionClassNames[], StringMatch[] ignoredMsgPatterns){
		// A null name array leaves both maps empty, whatever patterns are given.
		if(ignoredExceptionClassNames == null)
		return;

		// An empty pattern array counts as no patterns, so it never fails the size check below.
		if(ignoredMsgPatterns != null && ignoredMsgPatterns.length == 0)
			ignoredMsgPatterns = null;
		if(ignoredMsgPatterns != null && ignoredExceptionClassNames.length != ignoredMsgPatterns.length )
			throw new IllegalArgumentException("The sizes of ignoredExceptionClasses[" + ignoredExceptionClassNames.length
					+ "] and ignoredMsgPatterns[" + ignoredMsgPatterns.length + "] arrays are not equal");

		for (int i = 0; i < ignoredExceptionClassNames.length; i++) {
			IgnoreExceptionConfig ignoreExceptionConfig =null;
			// A null name is written back into the caller's array as "*", so it becomes an
			// ignore-all rule.
			if(ignoredExceptionClassNames[i] == null)
				ignoredExceptionClassNames[i] = IgnoreExceptionConfig.ALL_EXCEPTIONS_WILDCARD;
			StringMatch pattern = ignoredMsgPatterns != null ? ignoredMsgPatterns[i] : null;
			if(IgnoreNestedExceptionMessageConfig.isPropertyEnabled()){
				handleAddNestedException(ignoredExceptionClassNames[i], pattern);
			}
			handleAddNonNestedException(ignoredExceptionClassNames[i], pattern);
		}
	}

	private void handleAddNestedException(String ignoredExceptionClassName, StringMatch pattern){
		// Example: "A:B:C" yields keys "A", "A:B" and "A:B:C", whose configs are updated with "A",
		// "B" and "C" alone; each update appends the same pattern.
		String exceptionChains[] = ignoredExceptionClassName.split(":");
		for (int i = 1; i <= exceptionChains.length; i++) {
			String className = createPrefixTill(exceptionChains, i);
			IgnoreExceptionConfig ignoreExceptionConfig = ignoredChainedExceptions.get(className);
			if(ignoreExceptionConfig == null){
				ignoreExceptionConfig = new IgnoreExceptionConfig();
			}
			ignoreExceptionConfig.update(exceptionChains[i-1], pattern);;
			ignoredChainedExceptions.put(className, ignoreExceptionConfig);
		}
	}

	private String createPrefixTill(String exceptionChains[], int until){
		StringBuilder result = new StringBuilder();
		for (int start = 0; start < until; start++) {
			result.append(exceptionChains[start]);
			result.append(":");
		}
		// Drops the colon appended after the last element.
		result.deleteCharAt(result.length()-1);
		return result.toString();
	}

	private void handleAddNonNestedException(String ignoredExceptionClassName, StringMatch pattern){
		// Example: "java.lang.Exception:java.lang.RuntimeException" is stored under key
		// "java.lang.Exception"; a name without a colon is its own key.
		int j = ignoredExceptionClassName.indexOf(":");
		if( j < 0)
			j = ignoredExceptionClassName.length();
		String className = ignoredExceptionClassName.substring(0, j);
		IgnoreExceptionConfig ignoreExceptionConfig = ignoredExceptions.get(className);
		if (ignoreExceptionConfig == null) {
			ignoreExceptionConfig = new IgnoreExceptionConfig();
			boolean wildcardMatch = ignoreExceptionConfig.update(ignoredExceptionClassName, pattern);
			if(wildcardMatch)
			    allExceptionsWildcardPresentField = true;
			ignoredExceptions.put(className, ignoreExceptionConfig);
		} else {
			// A reused config lets entries with the same first name accumulate patterns and cause
			// paths in one object.
			boolean wildcardMatch = ignoreExceptionConfig.update(ignoredExceptionClassName, pattern);
            if(wildcardMatch)
                allExceptionsWildcardPresentField = true;
            
        }
	}
	
	public boolean allExceptionsWildcardPresent(){
	    return allExceptionsWildcardPresentField;
	}

}
