/*
 * Checks the plain rules of the game-data helpers against real files in temporary folders, with no
 * screen involved: how a side folder is inspected, when its config is kept, copied or written,
 * which file names are refused, how a path segment is normalized and how a byte count is printed.
 * Each test builds its own folders through the temporary-folder rule, so the tests share no state.
 */
package com.dravedex.redalert;

import static com.dravedex.redalert.Host.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;

public class GameDataRulesTest {
    /**
     * The rule gives each test fresh folders and deletes them when the test ends.
     */
    @Rule public TemporaryFolder temp = new TemporaryFolder();

    private static String read(File file) throws Exception {
        // Decodes as UTF-8 to match the bytes Host.write stores.
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    @Test
    public void inspectFindsNestedLowerCaseNamesExpansionsAndConfigs() throws Exception {
        File side = temp.newFolder();
        // The 5 bytes here plus 1 byte below give the expected 2 files and 6 bytes; the main mix
        // sits two folders deep and in lower case, so inspection is expected to search subfolders
        // and ignore case.
        write(side, "cd/main/redalert.mix", "12345");
        write(side, "expand.mix", "1");
        GameDataInspector.Status status = GameDataInspector.inspect(side);
        assertEquals(2, status.fileCount);
        assertEquals(6, status.byteCount);
        assertTrue(status.isPlayable());
        assertTrue(status.hasCounterstrike);
        assertFalse(status.hasAftermath);
        assertFalse(status.hasConfig);

        // Adding these two files flips the expansion and config flags on a second inspection of
        // the same folder.
        write(side, "afterm.mix", "1");
        write(side, "REDALERT.INI", "");
        status = GameDataInspector.inspect(side);
        assertTrue(status.hasAftermath);
        assertTrue(status.hasConfig);

        File other = temp.newFolder();
        // A config and a mix but no main mix: the folder is expected to count as having data but
        // not as playable.
        write(other, "INSTALL/REDALERT.INI", "");
        write(other, "conquer.mix", "1");
        status = GameDataInspector.inspect(other);
        assertTrue(status.hasConfig);
        assertTrue(status.hasMix);
        assertFalse(status.isPlayable());
    }

    @Test
    public void ensureConfigKeepsCopiesOrWritesTheConfig() throws Exception {
        // Three cases: a config already under INSTALL is left as it is and reported false; one at
        // the root is copied and reported true; with none, a new config with an Options section is
        // written and reported true.
        File kept = temp.newFolder();
        write(kept, "INSTALL/REDALERT.INI", "mine");
        assertFalse(GameDataInspector.ensureConfig(kept));
        assertEquals("mine", read(GameDataInspector.configFile(kept)));

        File rooted = temp.newFolder();
        write(rooted, "REDALERT.INI", "root");
        assertTrue(GameDataInspector.ensureConfig(rooted));
        assertEquals("root", read(GameDataInspector.configFile(rooted)));

        File empty = temp.newFolder();
        assertTrue(GameDataInspector.ensureConfig(empty));
        assertTrue(read(GameDataInspector.configFile(empty)).contains("[Options]\n"));
    }

    @Test
    public void onlyTheLastExtensionAndSystemNamesAreBlocked() {
        // The extension match ignores case, so "Disc1.iso" is blocked, and it looks only at the
        // last extension, so "disc.iso.part" passes; a null name counts as blocked.
        assertTrue(GameDataInspector.isBlockedFile("Disc1.iso"));
        assertTrue(GameDataInspector.isBlockedFile("Thumbs.db"));
        assertTrue(GameDataInspector.isBlockedFile(null));
        assertFalse(GameDataInspector.isBlockedFile("disc.iso.part"));
        // A trailing dot leaves an empty extension, which is not blocked.
        assertFalse(GameDataInspector.isBlockedFile("README."));
        assertFalse(GameDataInspector.isBlockedFile("redalert.mix"));
    }

    @Test
    public void segmentsAreUpperCasedAndMadeSafe() {
        // Surrounding spaces are trimmed, both kinds of slash become underscores and the rest is
        // upper-cased; "..", a blank and null each collapse to a single underscore.
        assertEquals("A_B", GameDataInspector.normalizeSegment(" a/b "));
        assertEquals("C_D.MIX", GameDataInspector.normalizeSegment("c\\d.mix"));
        assertEquals("_", GameDataInspector.normalizeSegment(".."));
        assertEquals("_", GameDataInspector.normalizeSegment(" "));
        assertEquals("_", GameDataInspector.normalizeSegment(null));
    }

    @Test
    public void formatBytesAtItsUnitEdges() {
        // 1023 is the last value shown in bytes; each factor of 1024 moves up one unit with one
        // decimal, e.g. 1536 / 1024 = 1.5 KB, and 2^50 prints as 1024.0 TB, so the units stop at
        // TB.
        assertEquals("1023 B", GameDataStore.formatBytes(1023));
        assertEquals("1.0 KB", GameDataStore.formatBytes(1024));
        assertEquals("1.5 KB", GameDataStore.formatBytes(1536));
        assertEquals("1.0 MB", GameDataStore.formatBytes(1024L * 1024));
        assertEquals("1024.0 TB", GameDataStore.formatBytes(1L << 50));
    }
}
