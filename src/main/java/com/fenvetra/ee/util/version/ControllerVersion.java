package com.fenvetra.ee.util.version;

import com.fenvetra.ee.util.string.StringOperations;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Represents the version of a controller. This class can be used to test whether a given controller meets a minimum 
 * version or whether two controllers have the same version.
 */
public class ControllerVersion
{
    public enum Size {
        HUGE,
        LARGE,
        MEDIUM,
        SMALL;
    }

    /**
     * The reluctant prefix lets the first "a.b.c" in the string be captured rather than the last.
     */
    private static final String RELUCTANT_WILDCARD = ".*?";
    private static final String VERSION_SEGMENT = "[0-9]+";
    private static final String VERSION_DELIMITER = "[.-]";  //segments may be separated by '.' or '-'
    private static final String GREEDY_WILDCARD = ".*";
    private static final String ONE_OR_NONE_QUALIFIER = "?";


    private static final String VERSION_REGEX = RELUCTANT_WILDCARD + 
    		"(" + VERSION_SEGMENT + ")" + VERSION_DELIMITER + "(" + VERSION_SEGMENT + ")" + 
    		VERSION_DELIMITER + "(" + VERSION_SEGMENT + ")(" + VERSION_DELIMITER + VERSION_SEGMENT + ")?" +
    		GREEDY_WILDCARD;
    private static final Pattern CONTROLLER_VER_PATTERN = Pattern.compile(
    		RELUCTANT_WILDCARD + //skip any prefix before the version
    		"(" + VERSION_SEGMENT + ")" + VERSION_DELIMITER + "(" + VERSION_SEGMENT + ")" + 
    		VERSION_DELIMITER + "(" + VERSION_SEGMENT + ")(" + VERSION_DELIMITER + VERSION_SEGMENT + ")?" +
    		GREEDY_WILDCARD); 

    int major = 0;
    int minor = 0;
    int patch = 0;
    int hotfix = 0;
    Size size = Size.SMALL;

    /**
     * Create a Version for the controller indicated by the controllerVersion string.
     * The version is read from the first numeric segments separated by '.' or '-'.
     * @param controllerVersion string representing version number.
     * @param controllerSize string describing the controller size.
     */
    public ControllerVersion(String controllerVersion, String controllerSize) {
        setVersionSegments(controllerVersion);
        setControllerSize(controllerSize);
    }

    private void setVersionSegments(String controllerVersion) {

        Matcher matcher;

        // Empty or non-matching input leaves the version at 0.0.0.
        if (StringOperations.isEmpty(controllerVersion)){
            return;
        }

        matcher = CONTROLLER_VER_PATTERN.matcher(controllerVersion);

        // matches() needs the whole string; the surrounding wildcards allow any text before and
        // after the version.
        if(!matcher.matches()){
            return;
        }
        
        this.major = getVersionSegment(matcher.group(1));
        this.minor = getVersionSegment(matcher.group(2));
        this.patch = getVersionSegment(matcher.group(3));
        String hotfixString = matcher.group(4);
        // A length above 1 ensures digits follow the delimiter before the substring is parsed.
        if (hotfixString != null && hotfixString.length() > 1) {
        	this.hotfix = getVersionSegment(hotfixString.substring(1));	//delimiter in group is also matched, so we need to drop that char.
        }
    }

    private void setControllerSize(String controllerSize) {
        if (controllerSize == null)
            return;

        // Lowercased so size matching ignores case; checks run medium, large, huge in that order,
        // so "medium-large" becomes MEDIUM.
        controllerSize = controllerSize.toLowerCase();
        if (controllerSize.contains("medium"))
            this.size = Size.MEDIUM;
        else if (controllerSize.contains("large"))
            this.size = Size.LARGE;
        else if (controllerSize.contains("huge"))
            this.size = Size.HUGE;
        else
            this.size = Size.SMALL;

    }

    public int getVersionSegment(String version) {
        if (StringOperations.isEmpty(version)) {
            return 0;
        }

        // The pattern allows digit runs beyond int range, which make this throw
        // NumberFormatException.
        return Integer.parseInt(version);
    }

    public ControllerVersion(int major, int minor, int patch) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
    }

    public boolean isGreaterThanEquals(ControllerVersion otherVersion) {
        return ((this.major > otherVersion.major) ||
                (this.major == otherVersion.major && this.minor > otherVersion.minor) ||
                (this.major == otherVersion.major && this.minor == otherVersion.minor && this.patch >= otherVersion.patch));
    }

    public boolean isEquals(ControllerVersion otherVersion) {
        return this.major == otherVersion.major &&
               this.minor == otherVersion.minor &&
               this.patch == otherVersion.patch;
    }
    
    /**
     * Given this controller version, check if it is compatible with a given Agent version, according to rule defined in
     * {@link CompatibleControllerVersion}.
     * 
     * @param agentVersion agent version string
     * @return true iff both Agent and Controller are compatible, false otherwise
     */
    public boolean isCompatibleWithAgentVersion(String agentVersion) {
		final AgentVersion agentVer = new AgentVersion(agentVersion);
		return isCompatibleWithAgentVersion(agentVer);
	}
	
	/**
	 * See {@link #isCompatibleWithAgentVersion(String)}
	 */
	public boolean isCompatibleWithAgentVersion(AgentVersion agentVersion) {
		final CompatibleControllerVersion cv = agentVersion.getCompatibleControllerVersion();
		// A zero major and minor means no compatibility requirement was read, so any controller
		// passes.
		if (cv.getMajor() == 0 && cv.getMinor() == 0) {
			//AgentVersion parse may have failed, or Agent version does not have compatible controller field
			return true;
		} else {
			//If Controller is higher major and minor version than required by Agent, then they are compatible
			return this.major > cv.getMajor() ||
					(this.major == cv.getMajor() && this.minor >= cv.getMinor());
		}
	}

    /**
     * Returns controller size
     */
    public Size getSize() {
        return size;
    }

    public String toString() {
        return this.major + "." + this.minor + "." + this.patch;
    }
}
