package com.fenvetra.ee.util.version;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Represent compatible Controller version from reading Agent Version string.
 */
public final class CompatibleControllerVersion {
	private int major;
	private int minor;
	private int patch;
	private int hotfix;
	
	private static final CharSequence COMPATIBLE_WITH = "compatible with";
	
	/**
	 * The greedy ".*compatible with " prefix makes the match land on the version after the last
	 * occurrence of the phrase; without the phrase it falls back to a version at the start or
	 * after 'v' or '#'.
	 */
	private static final Pattern COMPAT_PATTERN = Pattern.compile("(?:.*compatible with |^|(?<=[v#]))([0-9]+)[.-]([0-9]+)[.-]([0-9]+)(?:[.-]([0-9]+))?(?![\\.])");
	
	public CompatibleControllerVersion(int major, int minor, int patch, int hotfix) {
		super();
		this.major = major;
		this.minor = minor;
		this.patch = patch;
		this.hotfix = hotfix;
	}

	public int getMajor() {
		return major;
	}

	public int getMinor() {
		return minor;
	}

	public int getPatch() {
		return patch;
	}

	public int getHotfix() {
		return hotfix;
	}
	
	/**
	 * Parse and extract compatible controller version information
	 */
	public void parseFrom(final String agentVersionString) {
		if (agentVersionString != null && agentVersionString.contains(COMPATIBLE_WITH)) {
            Matcher m = COMPAT_PATTERN.matcher(agentVersionString);
            if (!m.find()) {
            	//no match, set all to zero
            	major = minor = patch = hotfix = 0;
            } else {
	            try {
					major = Integer.parseInt(m.group(1));
					minor = Integer.parseInt(m.group(2));
					patch = Integer.parseInt(m.group(3));
					// A missing fourth segment gives a hotfix of 0.
					hotfix = (m.group(4) != null ? Integer.parseInt(m.group(4)) : 0);	//optional hotfix		            
				} catch (NumberFormatException e) {
					//  just in case some number can't get parsed properly
					major = minor = patch = hotfix = 0;
				}
           }
		} else {
        	// No compatible version fields - set all to zero                    
		 	major = minor = patch = hotfix = 0;                        
	    }		
	}
}
