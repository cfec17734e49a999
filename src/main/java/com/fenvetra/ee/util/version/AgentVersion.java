/*
 * Parses an agent version string into four numeric parts and keeps the raw string for toString.
 * When the string contains "compatible with", the four fields hold the version after that phrase.
 * realAgentVersion then holds a separate instance built from the first version at the start or
 * after 'v' or '#'; otherwise it is this same object. A CompatibleControllerVersion is also parsed
 * from the same string. Equality, hashing and ordering use only the four numbers.
 */
package com.fenvetra.ee.util.version;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AgentVersion {

    private final int majorRelease;

    private final int minorRelease;

    private final int pointRelease;
    
    /**
     * Fourth version segment; it is 0 whenever the parsed version has only three segments.
     */
    private final int agentPointRelease;

    private final String agentReportedString;

    /**
     * Either this object or a separate instance built by parseRealAgentVersion; never null.
     */
    private final AgentVersion realAgentVersion;
    
    private final CompatibleControllerVersion compatibleControllerVersion;

    /**
     * Checked with contains, so the match is case-sensitive and needs no trailing space, unlike
     * the patterns below.
     */
    private static final CharSequence COMPATIBLE_WITH = "compatible with";

    // Matches a version, optionally preceded by "compatible with "
    private static final Pattern pattern = Pattern.compile("(?:.*compatible with |^|(?<=[v#]))([0-9]+)[.-]([0-9]+)[.-]([0-9]+)(?:[.-]([0-9]+))?(?![\\.])");

    // Matches a version at the start of the string or right after 'v' or '#'
    private static final Pattern realAgentPattern = Pattern.compile("(?:^|(?<=[v#]))([0-9]+)[.-]([0-9]+)[.-]([0-9]+)(?:[.-]([0-9]+))?(?![\\.])");

    
    public AgentVersion() {
        this(0, 0, 0, 0);
    }

    public AgentVersion(int major, int minor, int point, int agentPoint) {
        majorRelease = major;
        minorRelease = minor;
        pointRelease = point;
        this.agentPointRelease = agentPoint;
        agentReportedString = major + "." + minor + "." + point + "." + agentPoint;
        realAgentVersion = this;
        
        this.compatibleControllerVersion = new CompatibleControllerVersion(0, 0, 0, 0);
    }

    /**
     * A null argument gives all-zero fields and a null toString result, because
     * agentReportedString is stored as given.
     */
    public AgentVersion(String agentVersion) {
        //If the string does not match the regex, all version numbers are 0.
        if (agentVersion != null) {
            // find() prefers the version after "compatible with ", so in "v4.5.1
            // compatible with 4.3.0" the fields are 4.3.0, the compatible version.
            Matcher m = pattern.matcher(agentVersion);
            // For "v4.5.1", the match fails at index 0 because 'v' is not a digit. At index 1 the
            // lookbehind on 'v' succeeds, giving 4, 5 and 1.
            if (m.find()) {
                // A digit run too large for an int makes parseInt throw NumberFormatException out
                // of this constructor; nothing here catches it.
                majorRelease = Integer.parseInt(m.group(1));
                minorRelease = Integer.parseInt(m.group(2));
                pointRelease = Integer.parseInt(m.group(3));
                // Group 4 is the optional fourth segment, so "4.3.0" leaves agentPointRelease at
                // 0.
                if (m.group(4) != null) {
                    this.agentPointRelease = Integer.parseInt(m.group(4));
                } else {
                    this.agentPointRelease = 0;
                }
            } else {
                majorRelease = 0;
                minorRelease = 0;
                pointRelease = 0;
                this.agentPointRelease = 0;
            }
            // The fields above may already hold the compatible version, so the agent's own version
            // is parsed again into a separate object.
            if (agentVersion.contains(COMPATIBLE_WITH)) {
                this.realAgentVersion = parseRealAgentVersion(agentVersion);
            } else {
                this.realAgentVersion = this;
            }
        } else {
            majorRelease = 0;
            minorRelease = 0;
            pointRelease = 0;
            this.agentPointRelease = 0;
            this.realAgentVersion = this;
        }
        this.agentReportedString = agentVersion;
        
        // parseFrom sets all parts to zero when the string is null or lacks the phrase, so the
        // zeros given here are only a starting value.
        CompatibleControllerVersion newCompatibleControllerVersion = new CompatibleControllerVersion(0,0,0,0);
        newCompatibleControllerVersion.parseFrom(agentVersion);
        this.compatibleControllerVersion = newCompatibleControllerVersion;
    }

    public int getMajorRelease() {
        return majorRelease;
    }

    public int getMinorRelease() {
        return minorRelease;
    }

    public int getPointRelease() {
        return pointRelease;
    }
    
    public int getAgentPointRelease() {
        return this.agentPointRelease;
    }

    public AgentVersion getRealAgentVersion() {
        return realAgentVersion;
    }
    
    public CompatibleControllerVersion getCompatibleControllerVersion() {
		return this.compatibleControllerVersion;
	}

    private AgentVersion parseRealAgentVersion(String agentVersion) {
        // Takes the first version at the start or after 'v' or '#', the agent's own version,
        // while the constructor's fields hold the compatible version.
        Matcher m = realAgentPattern.matcher(agentVersion);
        AgentVersion realAgentVersion;
        try {
            if (m.find()) {
            	int agentPoint = 0;
            	if (m.group(4) != null) {
            		agentPoint = Integer.parseInt(m.group(4));
            	}
            	realAgentVersion = new AgentVersion(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)), agentPoint);
            } else {
                //no match, set to this object
                realAgentVersion = this;
            }
        } catch (NumberFormatException ex) {
            // An overflowing segment falls back to this object instead of failing the constructor.
            realAgentVersion = this;
        }
        return realAgentVersion;
    }    
    
    public int compareTo(AgentVersion av) {
        if (majorRelease > av.majorRelease) {
            return 1;
        }
        else if (majorRelease == av.majorRelease) {
            if (minorRelease > av.minorRelease) {
                return 1;
            }
            else if (minorRelease == av.minorRelease) {
                if (pointRelease > av.pointRelease) {
                    return 1;
                }
                else if (pointRelease == av.pointRelease) {
                	if (agentPointRelease > av.agentPointRelease) {
                		return 1;
                	}
                	else if (agentPointRelease == av.agentPointRelease) {
                        return 0;
                	}
                	
                }
            }
        }
        return -1;
    }

    public boolean greaterOrEqualsTo(AgentVersion av) {
        return compareTo(av) >= 0;
    }

    public String toString() {
        return agentReportedString;
    }

    /**
     * Uses the same four fields as equals, so equal versions hash alike even when their reported
     * strings differ.
     */
    @Override
    public int hashCode() {
        int result = 17;
        result = 37 * result + majorRelease;
        result = 37 * result + minorRelease;
        result = 37 * result + pointRelease;
        result = 37 * result + agentPointRelease;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if(obj==null) {
            return false;
        }

        if (obj instanceof AgentVersion) {
            AgentVersion av = (AgentVersion) obj;

            return (av.majorRelease==majorRelease &&
                    av.minorRelease==minorRelease &&
                    av.pointRelease==pointRelease &&
                    av.agentPointRelease==agentPointRelease);
        }
        return false;
    }

}
