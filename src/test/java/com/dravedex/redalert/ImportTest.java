/*
 * Tests importing game data through the setup screen end to end: a click opens the folder picker,
 * Host answers it with a temporary folder's tree Uri, and the copy runs until the progress view
 * goes away. Assertions then read the result dialog, the status texts and the files under each
 * side's data folder. One test calls GameDataStore.importTree directly, with null as its last
 * argument, to check where a folder named INSTALL lands without the screen.
 */
package com.dravedex.redalert;

import static com.dravedex.redalert.Host.click;
import static com.dravedex.redalert.Host.text;
import static com.dravedex.redalert.Host.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ImportTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();

    private Application app;
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        app = Host.prepare();
        controller = Host.launch();
        activity = controller.get();
        // The progress throttle counts from the clock's start; a device has long been up.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
    }

    /**
     * The folder the app stores a side's imported files in, and the one the assertions inspect.
     */
    private File side(GameDataStore.Side side) {
        return GameDataStore.sideDir(app, side);
    }

    private void importFolder(int button, File folder) throws Exception {
        // The click opens the picker; pick answers it and waits for the copy to end.
        click(activity, button);
        Host.pick(activity, folder);
    }

    @Test
    public void importAlliedCopiesTheDiscWithUpperCasedNames() throws Exception {
        File disc = temp.newFolder("disc");
        // Of these four files setup.exe is expected to be skipped; the other three, "[Options]\n"
        // (10 bytes), "main mix" (8) and "movies" (6), give the 3 files and 24 B in the message.
        write(disc, "INSTALL/redalert.ini", "[Options]\n");
        write(disc, "redalert.mix", "main mix");
        write(disc, "movies/movies1.mix", "movies");
        write(disc, "setup.exe", "exe");

        importFolder(R.id.import_allied, disc);

        assertEquals("Import complete", Host.dialogTitle());
        assertTrue(Host.dialogMessage().startsWith("Imported 3 files (24 B)."));
        File allies = side(GameDataStore.Side.ALLIES);
        assertTrue(new File(allies, "INSTALL/REDALERT.INI").isFile());
        assertTrue(new File(allies, "REDALERT.MIX").isFile());
        assertTrue(new File(allies, "MOVIES/MOVIES1.MIX").isFile());
        // The skipped file is absent under its upper-cased name too.
        assertFalse(new File(allies, "SETUP.EXE").exists());
        // The label and progress text remain after the import ends; the text is expected to show a
        // count of 1, not the final 3.
        assertEquals("Importing Allied data…", text(activity, R.id.busy_label));
        assertTrue(text(activity, R.id.progress_text).startsWith("1 files • "));
        assertTrue(text(activity, R.id.allied_status).endsWith(" • Ready"));
        assertTrue(activity.findViewById(R.id.play).isEnabled());
    }

    @Test
    public void importSovietPrefersTheSovietSubFolder() throws Exception {
        // The picked folder holds both sides; the Soviet import is expected to take only the
        // soviet subfolder, flattened into the side's folder without a SOVIET level, and leave the
        // Allied side empty.
        File both = temp.newFolder("both");
        write(both, "allies/REDALERT.MIX", "allied");
        write(both, "soviet/REDALERT.MIX", "soviet");
        write(both, "soviet/INSTALL/REDALERT.INI", "[Options]\n");

        importFolder(R.id.import_soviet, both);

        assertEquals("Import complete", Host.dialogTitle());
        File soviet = side(GameDataStore.Side.SOVIET);
        assertTrue(new File(soviet, "REDALERT.MIX").isFile());
        assertFalse(new File(soviet, "SOVIET").exists());
        assertFalse(new File(side(GameDataStore.Side.ALLIES), "REDALERT.MIX").exists());
    }

    @Test
    public void importErrorsAreShownAndACancelChangesNothing() throws Exception {
        // A cancel shows no dialog and leaves the status unchanged.
        importFolder(R.id.import_allied, null);
        assertNull(Host.dialog());
        assertEquals("Not imported", text(activity, R.id.allied_status));

        // A mix without the main mix fails, with a message naming the missing file.
        File noMain = temp.newFolder("nomain");
        write(noMain, "conquer.mix", "mix");
        importFolder(R.id.import_allied, noMain);
        assertEquals("Import failed", Host.dialogTitle());
        assertTrue(Host.dialogMessage().startsWith("No REDALERT.MIX was found"));

        File alliedOnly = temp.newFolder("alliedonly");
        // Only an allies subfolder: importing it as Soviet is refused with a message naming the
        // Allied data, and the Soviet status stays "Not imported".
        write(alliedOnly, "allies/REDALERT.MIX", "mix");
        importFolder(R.id.import_soviet, alliedOnly);
        assertEquals("Import failed", Host.dialogTitle());
        assertTrue(Host.dialogMessage().startsWith("This folder contains the Allied data."));
        assertEquals("Not imported", text(activity, R.id.soviet_status));
    }

    @Test
    public void anImportThatOutlivesItsScreenStillCopiesAndShowsNoDialogThere() throws Exception {
        File disc = temp.newFolder("disc");
        write(disc, "REDALERT.MIX", "mix");
        click(activity, R.id.import_allied);
        // Answers the picker without waiting, then destroys the activity while the copy may still
        // be running.
        Host.answer(activity, disc);
        controller.pause().stop().destroy();

        // The destroyed activity's views are still read here; the wait ends once the progress
        // container is hidden or the time limit passes.
        Host.waitForImport(activity);

        // No dialog opens for the destroyed screen, yet the file still arrives.
        assertNull(Host.dialog());
        assertTrue(new File(side(GameDataStore.Side.ALLIES), "REDALERT.MIX").isFile());
    }

    @Test
    public void anInstallFolderIsImportedIntoInstall() throws Exception {
        // The picked folder is itself named "install" in lower case; its files are expected under
        // the side's INSTALL folder, not its root.
        File install = temp.newFolder("install");
        write(install, "redalert.mix", "mix");

        // Runs on the test thread, without the screen or the picker.
        GameDataStore.importTree(app, FolderDocumentsProvider.treeUri(install),
            GameDataStore.Side.ALLIES, null);

        File allies = side(GameDataStore.Side.ALLIES);
        assertTrue(new File(allies, "INSTALL/REDALERT.MIX").isFile());
        assertFalse(new File(allies, "REDALERT.MIX").exists());
    }
}
