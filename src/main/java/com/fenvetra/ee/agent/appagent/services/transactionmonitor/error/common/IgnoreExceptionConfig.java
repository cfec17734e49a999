/*
 * Holds the message patterns and cause-chain tree for one ignored exception name. update adds one
 * configured entry. The wildcard "*" or a single class name appends its pattern to a flat list,
 * while a chain such as A:B:C walks or creates nested ExceptionCauseMap nodes for B and then C and
 * sets the pattern on the last one. patternMatchFoundInMessage tests the flat list against
 * messages down the cause chain, and messageAndCauseMatchFoundInException uses the tree, which
 * requires the configured causes to appear in order among the throwable's causes. Several updates
 * can share one instance.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.util.reflect.ReflectionUtilityCommon;
import com.fenvetra.ee.util.spi.IStringTokenizer;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Ignore rule for one exception class. The configured name may be a colon separated chain,
 * e.g. java.lang.Exception:java.lang.RuntimeException, where the following names are the
 * expected causes; "*" matches every exception.
 */

public class IgnoreExceptionConfig {
	private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.error.IgnoreExceptionConfig");
	public static final String ALL_EXCEPTIONS_WILDCARD = "*";
	public static final String COLON_DELIMITER = ":";
	/**
	 * Only the last name passed to update is kept; the wildcard checks in the match methods read
	 * it.
	 */
	private String exceptionClassNames;
	
	/**
	 * Patterns from wildcard and single-name entries; one match among them is enough.
	 */
	private ArrayList<StringMatch> matchingPatternsInMessage = new ArrayList<>();
	
	/**
	 * Root of the cause tree; keys are cause class names, and each child holds the next cause
	 * level.
	 */
	private ExceptionCauseMap causeMap = new ExceptionCauseMap();
	

	
    /**
     * Reflects only the latest non-wildcard update, since each such call overwrites it.
     */
    boolean msgPatternConfigured;
    /**
     * Once any chained entry has been added, this stays true.
     */
    boolean causeConfigured;
	/**
	 * 
	 * @param exceptionClassNames
	 * @param matchingPatternInMessage
	 * @return true if the exceptionClassNames is a wildcard
	 */
	public boolean update(String exceptionClassNames, StringMatch matchingPatternInMessage){
		this.exceptionClassNames = exceptionClassNames;
		//for Exceptionclassname = "*" it matches every exception
		if ( StringOperations.eqIgnoresCase(this.exceptionClassNames, ALL_EXCEPTIONS_WILDCARD )){
		    matchingPatternsInMessage.add(matchingPatternInMessage);
		    return true;
		}
		IStringTokenizer st = StringOperations.createStringTokenizer(exceptionClassNames, COLON_DELIMITER);
        msgPatternConfigured = hasValidPattern(matchingPatternInMessage);
        // Example: "java.lang.Exception:java.lang.RuntimeException" has two tokens, so
        // causeConfigured becomes true and the tree is built.
        causeConfigured |= (st.countTokens() > 1);
        if(st.countTokens() == 1){
		    matchingPatternsInMessage.add(matchingPatternInMessage);
		    return false;
		}
        ExceptionCauseMap currentCauseMap = causeMap;
        // The first token names the exception itself, not a cause, so the tree records only the
        // tokens after it.
        st.nextToken();
		while(st.hasMoreElements()){
			String causeClassName = st.nextToken();
			if(!currentCauseMap.containsKey(causeClassName))	{
				currentCauseMap.put(causeClassName, new ExceptionCauseMap());
			}
			currentCauseMap =  currentCauseMap.get(causeClassName);
		}
		// A later chain with the same causes reaches this same node through containsKey and calls
		// setEnd on it again.
		currentCauseMap.setEnd(matchingPatternInMessage);
		return false;
	}
    private boolean hasValidPattern(StringMatch matchPattern) {
        // null gives no pattern; NOT_EMPTY counts even without pattern text; any other type needs
        // non-empty pattern text.
        if (matchPattern == null)
            return false;
        if (matchPattern.getMatchType() == StringMatchType.NOT_EMPTY)
            return true;
        return !StringMatch.isEmptyPattern(matchPattern.getMatchPattern());
    }
    
    /**
     * Method to check whether a pattern match is found in any message in the chained exception
     */
    public boolean patternMatchFoundInMessage(Throwable t){
        // Integer.MAX_VALUE lets the loop follow the whole cause chain.
        return patternMatchFoundInMessage(t,Integer.MAX_VALUE);
    }
    public boolean patternMatchFoundInMessage(Throwable t, int depth){
        final boolean isTraceEnabled = logger.isTraceEnabled();
        
        if (t == null)
            return false;

        // given depth starts at 1, so 0 means all
        if (depth < 1)
            depth = Integer.MAX_VALUE;

        // curDepth counts the levels checked: depth 2 tests t and its direct cause only.
        for (int curDepth = 0; t != null && curDepth < depth; t = t.getCause(), curDepth++) {
            String throwableMsg = t.getMessage();

            for (Iterator<StringMatch> it = matchingPatternsInMessage.iterator(); it.hasNext();) {
                StringMatch currPattern = it.next();

                if (isTraceEnabled)
                    logger.traceParams("Attempting to match pattern : {}", new Object[] { currPattern });

                // Each message, including a null one, is passed to the pattern as is; the first
                // match ends the search.
                if (currPattern.matchString(throwableMsg))
                    return true;

                if (isTraceEnabled)
                    logger.traceParams("Did not match pattern : {}", new Object[] { currPattern });
            }
            // For the wildcard only the top-level message is tested, e.g. "*" with a pattern that
            // matches only the cause's message returns false.
            if(StringOperations.eqIgnoresCase(exceptionClassNames, ALL_EXCEPTIONS_WILDCARD))
                return false;
        }

        return false;
    }
    /**
     * method to check whether the message is to be ignored based on the cause(chained exceptions) configuration also
     * @param t
     * @return
     */
	public boolean messageAndCauseMatchFoundInException(Throwable t){
	    final boolean isTraceEnabled = logger.isTraceEnabled();
        
		// The wildcard ignores every throwable, whatever its causes.
		if ( StringOperations.eqIgnoresCase(exceptionClassNames, ALL_EXCEPTIONS_WILDCARD) )
			return true;
		// The top-level message is the one tested against every pattern in the tree, including
		// patterns stored under cause nodes.
		String errorMessage = t.getMessage();
		ExceptionCauseMap currentChm = causeMap;
        if(isTraceEnabled && currentChm.isEnd() )
            logger.traceParams("With cause set attempting to match pattern: {}", new Object[] { currentChm.getMatchingPatternInMessage() });
		// Checked before any cause is walked, so an end pattern on the root itself would need no
		// cause.
		if (currentChm.isEnd() && currentChm.matchErrorMessage(errorMessage)){
		    if(isTraceEnabled)
		        logger.traceParams("Matched pattern: {}", new Object[] { currentChm.getMatchedPatternInMessage() });
			return true;
		}
		
		return messageAndCauseMatchFoundHelper(t, currentChm, errorMessage);
	}
	
	/**
	 * Scans t's causes from nearest to deepest. A cause whose class is a key of currentChm either
	 * matches that child's end pattern, or the search recurses one tree level down from that
	 * cause; otherwise the scan goes deeper with the same node. Configured causes must therefore
	 * occur in order but need not be adjacent. Example: rule A:B:C against A caused by X caused by
	 * B caused by C: X is no key, B is, and C under B is an end point whose pattern is tested
	 * against A's message.
	 */
	private boolean messageAndCauseMatchFoundHelper(Throwable t, ExceptionCauseMap currentChm, String errorMessage){
	    final boolean isTraceEnabled = logger.isTraceEnabled();
	    
		while (t != null) {
			Throwable cause = t.getCause();
			if(isTraceEnabled &&  cause == null )
				logger.trace("Cause configured but cause in the exception is null so not ignoring");
			if ( cause == null )
				return false;
			
			// The lookup uses the runtime class name string, so a subclass of a configured cause
			// is not found under its parent's key.
			String causeClassName = ReflectionUtilityCommon.getName(cause.getClass());
			if(isTraceEnabled)
				logger.traceParams("Cause Class Name is: {}", new Object[] { causeClassName });
			if(currentChm.containsKey(causeClassName))
			{
				ExceptionCauseMap childMap = currentChm.get(causeClassName);
				if(isTraceEnabled && childMap.isEnd() )
					logger.traceParams("With cause set attempting to match pattern: {} with: {}", 
	                        new Object[] { childMap.getMatchingPatternInMessage(), errorMessage });
				if (childMap.isEnd() && childMap.matchErrorMessage(errorMessage)){
					if(isTraceEnabled )
				        logger.traceParams("Matched pattern: {}", new Object[] { childMap.getMatchedPatternInMessage() });
					return true;
				}
				
				// If the deeper search fails, the loop keeps scanning further causes at the
				// current tree level.
				boolean found = messageAndCauseMatchFoundHelper(cause, childMap, errorMessage);
				if(found)
					return true;
			}		
			t = cause;
		}
		return false;
	}
}
