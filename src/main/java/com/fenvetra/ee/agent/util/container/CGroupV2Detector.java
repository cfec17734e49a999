/*
 * Finds the container ID in the process's mountinfo listing by looking in each line for a path
 * section equal to containers and taking the section right after it.
 */
package com.fenvetra.ee.agent.util.container;

import com.fenvetra.ee.util.logging.ILogger;

final class CGroupV2Detector extends AbstractCGroupDetector {
    private static final String FILE_PATHNAME = "/proc/self/mountinfo";
    private static final String MARKING_PREFIX = "containers";

    protected CGroupV2Detector(ILogger logger){
        super(logger);
    }

    @Override
    public String discoverContainerId() {
        return getContainerIdFromFile(FILE_PATHNAME);
    }

    @Override
    protected String extractContainerIdFromLine(String line) {
        if (line.contains(MARKING_PREFIX)) {

            String[] sections = line.split("/");

            for (int i = 0; i < sections.length - 1; i++){
                if (MARKING_PREFIX.equals(sections[i])) {
                    String section = sections[i + 1];

                    // For .../containers/<64 hex digits>/hostname, the middle section is returned;
                    // a shorter or non-hex section is skipped and the scan goes on.
                    if (section.length() == CONTAINER_ID_EXPECTED_LENGTH
                            && section.matches(HEX_STRING_REGEX)) {

                        return section;
                    }
                }
            }

        }
        return null;
    }

}
