/*
 * Covers the setup screen's other controls after Host.launch: the first start's status texts and
 * the folder tree it creates, a rescan after files are copied by hand, copying the data path,
 * clearing imported data after a confirmation, the help and about dialogs, and storage access. For
 * storage, the all-files-access app op is set through the AppOpsManager shadow before launch and
 * changed again before a pause and resume, so the screen is expected to check access again on
 * resume and move its data path.
 */
package com.dravedex.redalert;

import static com.dravedex.redalert.Host.click;
import static com.dravedex.redalert.Host.shown;
import static com.dravedex.redalert.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Process;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SetupScreenTest {
    private Application app;

    @Before
    public void setUp() {
        app = Host.prepare();
    }

    private File allies() {
        // Where the app keeps Allied data, under the root it chose at launch.
        return GameDataStore.sideDir(app, GameDataStore.Side.ALLIES);
    }

    @Test
    public void firstStartCreatesTheDataTreeAndAsksForData() throws Exception {
        Activity activity = Host.launch().get();

        assertEquals("Not imported", text(activity, R.id.allied_status));
        assertEquals("Not imported", text(activity, R.id.soviet_status));
        // With both sides empty, the warning, the disabled Play button and its caption all say
        // data is needed.
        assertTrue(text(activity, R.id.warning).startsWith("No game data found yet"));
        assertFalse(activity.findViewById(R.id.play).isEnabled());
        assertEquals(app.getString(R.string.play_needs_data), text(activity, R.id.play));
        File assets = GameDataStore.gameAssetsDir(app);
        assertEquals(assets.getAbsolutePath(), text(activity, R.id.data_path));
        // Each side is expected to get its INSTALL folder on first start.
        for (GameDataStore.Side side : GameDataStore.Side.values()) {
            assertTrue(new File(GameDataStore.sideDir(app, side), "INSTALL").isDirectory());
        }
        // Hint files are expected at the root, in the Allied folder and in the assets' soviet
        // folder, plus a root marker file in the app's private files folder.
        assertTrue(new File(GameDataStore.root(app), "PUT_GAME_FILES_HERE.txt").isFile());
        assertTrue(new File(allies(), "PUT_ALLIED_FILES_HERE.txt").isFile());
        assertTrue(new File(assets, "soviet/PUT_SOVIET_FILES_HERE.txt").isFile());
        assertTrue(new File(app.getFilesDir(), "dravedex-root.txt").isFile());
    }

    @Test
    public void rescanFindsFilesCopiedByHand() throws Exception {
        Activity activity = Host.launch().get();
        // Written to the path the screen shows, as a user copying by hand would; only the rescan
        // makes the screen notice it.
        Host.write(new File(text(activity, R.id.data_path)), "allies/REDALERT.MIX", "mix");

        click(activity, R.id.rescan);

        assertTrue(text(activity, R.id.allied_status).contains(" • Ready"));
        assertTrue(activity.findViewById(R.id.play).isEnabled());
        assertEquals("Folders rescanned", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void copyPathPutsTheDataPathOnTheClipboard() throws Exception {
        Activity activity = Host.launch().get();

        click(activity, R.id.copy_path);

        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        assertEquals(text(activity, R.id.data_path),
            clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Path copied", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void clearRemovesImportedDataAndRecreatesTheFolders() throws Exception {
        Host.write(allies(), "REDALERT.MIX", "mix");
        // Data left under the private root is expected to be removed by Clear as well.
        File privateRoot = new File(app.getFilesDir(), GameDataStore.ROOT_DIR);
        Host.write(privateRoot, "OLD.MIX", "old");
        Activity activity = Host.launch().get();

        click(activity, R.id.clear);
        // Confirms the dialog, then drains the looper so the confirmed work has run before the
        // checks.
        Host.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();

        assertFalse(new File(allies(), "REDALERT.MIX").exists());
        assertFalse(privateRoot.exists());
        // The folder tree is recreated empty after the data is removed.
        assertTrue(new File(text(activity, R.id.data_path), "allies/INSTALL").isDirectory());
        assertEquals("Not imported", text(activity, R.id.allied_status));
        assertEquals("Imported data removed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void helpAndAboutShowTheirDialogs() throws Exception {
        Activity activity = Host.launch().get();

        click(activity, R.id.help);
        assertEquals(app.getString(R.string.import_help_title), Host.dialogTitle());
        assertEquals(app.getString(R.string.import_help_body), Host.dialogMessage());

        click(activity, R.id.about);
        assertEquals(app.getString(R.string.about), Host.dialogTitle());
        assertEquals(app.getString(R.string.about_body), Host.dialogMessage());
    }

    @Test
    public void grantAccessMovesTheDataToSharedStorage() throws Exception {
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        // With all-files access refused, the launch is expected to show the grant button and a
        // note naming the shared folder, and to keep data in the private files folder.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(),
            app.getPackageName(), AppOpsManager.MODE_ERRORED);
        ActivityController<? extends Activity> controller = Host.launch();
        Activity activity = controller.get();
        File shared = new File(GameDataStore.sharedStorageRoot(), GameDataStore.PUBLIC_DIR);

        assertTrue(shown(activity, R.id.grant_access));
        assertTrue(text(activity, R.id.storage_note).contains(shared.getAbsolutePath()));
        assertTrue(text(activity, R.id.data_path).startsWith(app.getFilesDir().getPath()));

        click(activity, R.id.grant_access);
        // The button opens the system settings page for this package's all-files access.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION",
            settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getData().toString());

        // Granting access and passing through pause and resume is expected to switch the data path
        // to shared storage and hide both the button and the note.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(),
            app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        controller.pause().resume();

        assertTrue(text(activity, R.id.data_path).startsWith(shared.getAbsolutePath()));
        assertFalse(shown(activity, R.id.grant_access));
        assertFalse(shown(activity, R.id.storage_note));
    }

    @Test
    public void deniedLegacyPermissionExplainsTheImportButtons() throws Exception {
        Activity activity = Host.launch().get();

        // Delivers a denial for request code 1003 directly, as the system would after the legacy
        // storage prompt.
        activity.onRequestPermissionsResult(1003,
            new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
            new int[] {PackageManager.PERMISSION_DENIED});

        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Without file access"));
    }
}
