/*
 * Plays the Android host for the Robolectric tests: it adds an external storage volume, registers
 * FolderDocumentsProvider so the folder picker's tree Uris resolve to plain folders, starts the
 * app through its launch intent, and drives the screen through clicks, text reads and dialog
 * reads. After each action it drains the main looper, so work the app posted has run before a test
 * checks the result. Imports finish off the main thread, so waitForImport polls until the progress
 * view is hidden.
 */
package com.dravedex.redalert;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** The host's part, as Android plays it on a device, and the user's hands on the screen. */
final class Host {
    private Host() {}

    /** An external storage volume and the system's storage documents provider. */
    static Application prepare() {
        // Gives the app an external storage directory to resolve.
        ShadowEnvironment.addExternalDir("sdcard");
        ProviderInfo info = new ProviderInfo();
        // The provider is registered under the external-storage authority that treeUri builds its
        // Uris with, so DocumentFile queries on a picked folder reach it.
        info.authority = FolderDocumentsProvider.AUTHORITY;
        Robolectric.buildContentProvider(FolderDocumentsProvider.class).create(info);
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the manifest's MAIN/LAUNCHER activity as the launcher does. */
    static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        // The activity class comes from the manifest's launch intent rather than a fixed name, so
        // tests open whatever the launcher would open.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> cls =
            Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller =
            Robolectric.buildActivity(cls, intent).create().start().resume().visible();
        idle();
        return controller;
    }

    static void idle() {
        // Runs the main looper's pending tasks, so callbacks the app posted take effect before the
        // next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Drains the looper after the click so the click's posted work has run.
     */
    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static AlertDialog dialog() {
        // The most recent dialog shown in this test, or null when none was shown.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String dialogTitle() {
        return shadowOf(dialog()).getTitle().toString();
    }

    static String dialogMessage() {
        return shadowOf(dialog()).getMessage().toString();
    }

    /** Answers the folder picker that the last click opened, with a folder or a cancel. */
    static void pick(Activity activity, File folder) throws InterruptedException {
        answer(activity, folder);
        waitForImport(activity);
    }

    static void answer(Activity activity, File folder) {
        // Peeks at the picker request the last click started and answers it: a null folder is sent
        // as a cancel with no data, any other folder as OK with its tree Uri.
        Intent request = shadowOf(activity).peekNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request,
            folder == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
            folder == null ? null : new Intent().setData(FolderDocumentsProvider.treeUri(folder)));
    }

    /** Waits until the import's end reaches the screen's main thread. */
    static void waitForImport(Activity activity) throws InterruptedException {
        // Polls up to 500 times at 10 ms, about 5 seconds, draining the looper each round so the
        // import's completion can hide the progress container; on timeout it returns without error
        // and the test's own assertions fail instead.
        for (int i = 0; i < 500 && shown(activity, R.id.progress_container); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    static File write(File dir, String path, String content) throws IOException {
        File file = new File(dir, path);
        // Creates missing parent folders, so a nested path such as "cd/main/redalert.mix" is
        // written in one call.
        file.getParentFile().mkdirs();
        try (FileOutputStream output = new FileOutputStream(file)) {
            output.write(content.getBytes("UTF-8"));
        }
        return file;
    }
}
