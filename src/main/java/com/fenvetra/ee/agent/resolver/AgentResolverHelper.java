package com.fenvetra.ee.agent.resolver;

import java.io.File;

/**
 * Small file checks the resolvers share.
 */
public final class AgentResolverHelper {

    private AgentResolverHelper() {
    }

    /**
     * @return true when the path names a readable file
     */
    public static boolean configFileExists(String path) {
        File f = new File(path);
        // A directory or an unreadable file gives false. A null path throws from the File
        // constructor.
        return f.isFile() && f.canRead();
    }
}
