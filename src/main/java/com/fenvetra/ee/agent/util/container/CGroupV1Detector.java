/*
 * Finds the container ID in the process's cgroup v1 listing by parsing the last path section of
 * each line. Known runtime prefixes, or one named by a system property, are stripped. Any part
 * from the first dot onward is dropped, and what remains is accepted if it is all hex digits.
 */
package com.fenvetra.ee.agent.util.container;

import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.string.StringOperations;

import java.io.File;

final class CGroupV1Detector extends AbstractCGroupDetector {
    private static final String UNIQUE_HOST_NAME_FILE_NAME = "/proc/self/cgroup";
    private static final String CRIO = "crio-";
    private static final String CRI_CONTAINERD = "cri-containerd-";
    private static final String DOCKER = "docker-";
    private static final String PREFIX_KEY = "appdynamics.container.id.prefix";
    /**
     * Read once per detector. A value such as foo is matched at the start of a section and removed
     * together with one following character, the expected dash.
     */
    private final String otherPrefix = System.getProperty(PREFIX_KEY);

    protected CGroupV1Detector(ILogger logger) {
        super(logger);
    }

    @Override
    public String discoverContainerId() {
        return getContainerIdFromFile(UNIQUE_HOST_NAME_FILE_NAME);
    }

    @Override
    protected String extractContainerIdFromLine(String line) {
        if (StringOperations.isNotEmpty(line)) {
            String[] sections = line.split(File.separator);
            // Expect multiple elements to exist when container id has been found
            if (sections.length > 1) {
                String lastSection = sections[sections.length - 1];

                if (lastSection.startsWith(CRIO)) {
                    lastSection = truncatePrefix(lastSection, CRIO);
                } else if (lastSection.startsWith(DOCKER)) {
                    lastSection = truncatePrefix(lastSection, DOCKER);
                } else if (lastSection.startsWith(CRI_CONTAINERD)) {
                    lastSection = truncatePrefix(lastSection, CRI_CONTAINERD);
                } else if (otherPrefix != null && lastSection.startsWith(otherPrefix)) {
                    lastSection = truncatePrefix(lastSection, otherPrefix + "-");
                }

                // The ID may be of the format "xyz.scope", in which case split based on '.'
                if (lastSection.contains(".")) {
                    lastSection = lastSection.split("\\.")[0];
                }

                // There is no length check here, so a hex section of any length, such as abc123,
                // is accepted.
                if (lastSection.matches(HEX_STRING_REGEX)) {
                    logger.debug("Detected appropriate hex string container ID: " + lastSection);
                    return lastSection;
                }
            }
        }

        logger.debug("Container ID is not a valid hex string");
        return null;
    }

    private String truncatePrefix(String lastSection, String prefix) {
        // Truncate the prefix
        lastSection = lastSection.substring(prefix.length());
        return lastSection;
    }
}
