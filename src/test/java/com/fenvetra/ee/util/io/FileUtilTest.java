package com.fenvetra.ee.util.io;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The access checks the proxy runs at start on its log configuration file and log directory.
 */
public class FileUtilTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void proxyStartChecksPassOnReadableConfigAndWritableLogTree() throws Exception {
        File config = tmp.newFile("proxyCtrlLog4j2.xml");
        File logs = tmp.newFolder("logs");
        // A nested directory and file, so the recursive check has to go down more than one level.
        new File(logs, "node").mkdir();
        new File(logs, "node/agent.log").createNewFile();

        // The two booleans are read and write: the configuration needs only read, and the log tree
        // needs both throughout.
        FileUtil.checkAccessPermissionsForFile(config, true, false);
        FileUtil.checkAccessPermissionsRecursively(logs.getPath(), true, true);
        FileUtil.checkAccessPermissionsForDirectory(logs, true, true);
    }

    @Test
    public void missingFileAndWrongKindAreRejected() throws Exception {
        File dir = tmp.newFolder("d");
        // A missing file is rejected with IllegalStateException, the same as an unreadable one.
        assertThrows(new File(dir, "missing.xml"), true);
        // A directory passed to the file check is rejected.
        assertThrows(dir, true);
        try {
            FileUtil.checkAccessPermissionsForDirectory(tmp.newFile("plain"), true, false);
            fail("a plain file is not a directory");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void unwritableFileBelowDirectoryFailsRecursiveWriteCheck() throws Exception {
        File logs = tmp.newFolder("logs2");
        File locked = new File(logs, "locked.log");
        assertTrue(locked.createNewFile());
        assertTrue(locked.setWritable(false));
        if (locked.canWrite()) {
            return; // running as a user that ignores permissions
        }
        try {
            FileUtil.checkAccessPermissionsRecursively(logs.getPath(), true, true);
            fail("write access is missing below the directory");
        } catch (IllegalStateException expected) {
            assertTrue(expected.getMessage().contains("write"));
        }
        // read-only access is still enough
        FileUtil.checkAccessPermissionsRecursively(logs.getPath(), true, false);
    }

    @Test
    public void deleteRecursiveRemovesTree() throws Exception {
        File root = tmp.newFolder("old");
        new File(root, "a/b").mkdirs();
        new File(root, "a/b/c.log").createNewFile();
        // Directories two levels deep are removed even though they are not empty, so the delete
        // has to empty each one before deleting it.
        FileUtil.deleteRecursive(root, null);
        assertFalse(root.exists());
    }

    /**
     * Expects the file check, with read asked and write not, to throw IllegalStateException.
     */
    private static void assertThrows(File f, boolean read) {
        try {
            FileUtil.checkAccessPermissionsForFile(f, read, false);
            fail("expected rejection of " + f);
        } catch (IllegalStateException expected) {
        }
    }
}
