/*
 * Checks that FilePlugin.Exists is true only for a URL whose stream opens, and that repeated calls
 * leave no descriptors open.
 */
package com.norrino.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FilePluginTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void existsOnlyWhereAStreamOpens() throws Exception {
        File file = folder.newFile("level.dat");
        assertTrue(FilePlugin.getInstance().Exists(file.toURI().toString()));
        assertFalse(FilePlugin.getInstance().Exists(new File(folder.getRoot(), "missing.dat").toURI().toString()));
        assertFalse(FilePlugin.getInstance().Exists("no scheme"));
    }

    @Test
    public void closesTheStreamItOpens() throws Exception {
        String url = folder.newFile("level.dat").toURI().toString();
        // /proc/self/fd lists this process's open descriptors; after 100 calls fewer than 50 new
        // ones are allowed, leaving room for unrelated ones while a leak of one per call would
        // fail.
        File descriptors = new File("/proc/self/fd");
        int open = descriptors.list().length;
        for (int call = 0; call < 100; call++) {
            FilePlugin.getInstance().Exists(url);
        }
        assertTrue(descriptors.list().length < open + 50);
    }
}
