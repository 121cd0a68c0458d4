/*
 * Dashboard activity for importing user-supplied Red Alert data into separate Allied and Soviet
 * folders, granting storage access, clearing data and launching the game. A folder import starts
 * at a button, goes through the system folder picker, returns in onActivityResult, and then runs
 * GameDataStore.importTree on a single background thread. Progress and the final result are posted
 * back to the main thread. The importing flag and canPlay are shared by setBusy, refreshStatus and
 * the click handlers. refreshStatus rebuilds every status label from GameDataStore, so it is
 * called after every action that can change the data on disk.
 */
package com.dravedex.redalert;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Folder-based importer for user-provided Red Alert data. */
public class SetupActivity extends Activity {
    /**
     * These request codes are passed to startActivityForResult and requestPermissions.
     * onActivityResult maps the two folder codes back to a side, and onRequestPermissionsResult
     * ignores every code except REQUEST_STORAGE.
     */
    private static final int REQUEST_ALLIES = 1001;
    private static final int REQUEST_SOVIET = 1002;
    private static final int REQUEST_STORAGE = 1003;

    /**
     * Worker code must post through mainHandler because views may only be touched on the UI
     * thread. The executor has one thread, so imports queue rather than overlap, and onDestroy
     * shuts it down.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private TextView alliedStatus;
    private TextView sovietStatus;
    private TextView warning;
    private TextView busyLabel;
    private TextView progressText;
    private TextView dataPath;
    private TextView storageNote;
    private LinearLayout progressContainer;
    private Button grantAccess;
    private Button importAllied;
    private Button importSoviet;
    private Button copyPath;
    private Button rescan;
    private Button play;
    private Button clear;
    private Button help;
    private Button about;

    /**
     * importing is true from startImport until finishImport and blocks new folder picks, launches
     * and onResume rescans. canPlay caches the last playability check so setBusy can restore the
     * play button. lastProgressAt is the uptime of the last progress update shown.
     */
    private boolean importing;
    private boolean canPlay;
    private long lastProgressAt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup);

        alliedStatus = findViewById(R.id.allied_status);
        sovietStatus = findViewById(R.id.soviet_status);
        warning = findViewById(R.id.warning);
        busyLabel = findViewById(R.id.busy_label);
        progressText = findViewById(R.id.progress_text);
        progressContainer = findViewById(R.id.progress_container);
        dataPath = findViewById(R.id.data_path);
        storageNote = findViewById(R.id.storage_note);
        grantAccess = findViewById(R.id.grant_access);
        importAllied = findViewById(R.id.import_allied);
        importSoviet = findViewById(R.id.import_soviet);
        copyPath = findViewById(R.id.copy_path);
        rescan = findViewById(R.id.rescan);
        play = findViewById(R.id.play);
        clear = findViewById(R.id.clear);
        help = findViewById(R.id.help);
        about = findViewById(R.id.about);

        try {
            GameDataStore.ensureFolders(this);
        } catch (Exception ignored) {
            // The dashboard still explains any fallback storage problem.
        }

        // Each import button opens the folder picker for its own side; the side comes back encoded
        // in the request code.
        importAllied.setOnClickListener(v -> pickFolder(GameDataStore.Side.ALLIES));
        importSoviet.setOnClickListener(v -> pickFolder(GameDataStore.Side.SOVIET));
        copyPath.setOnClickListener(v -> copyDataPath());
        // Rescan only rebuilds the dashboard from disk; it does not import anything.
        rescan.setOnClickListener(v -> {
            refreshStatus();
            Toast.makeText(this, "Folders rescanned", Toast.LENGTH_SHORT).show();
        });
        play.setOnClickListener(v -> launchGame());
        clear.setOnClickListener(v -> confirmClear());
        help.setOnClickListener(v -> showTextDialog(
                getString(R.string.import_help_title), getString(R.string.import_help_body)));
        about.setOnClickListener(v -> showTextDialog(
                getString(R.string.about), getString(R.string.about_body)));
        grantAccess.setOnClickListener(v -> requestStorageAccess());

        refreshStatus();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning from the all-files-access settings screen lands here, so the refresh picks up
        // a newly granted permission. It is skipped while an import runs so the folders are not
        // rescanned mid-import.
        if (!importing) {
            try {
                GameDataStore.ensureFolders(this);
            } catch (Exception ignored) {}
            refreshStatus();
        }
    }

    @Override
    protected void onDestroy() {
        // shutdownNow interrupts a running import. A result or error posted afterwards still
        // reaches finishImport, which checks isDestroyed before showing a dialog.
        executor.shutdownNow();
        super.onDestroy();
    }

    private void requestStorageAccess() {
        // On Android 11 (R) and later, broad file access is a special permission granted in
        // Settings rather than a runtime prompt. The code first tries the app-specific screen,
        // then the general list, then falls back to a dialog with instructions. No result is
        // returned; onResume refreshes the dashboard when the user comes back.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (Environment.isExternalStorageManager()) {
                refreshStatus();
                return;
            }
            Intent intent = new Intent(
                    Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    Uri.parse("package:" + getPackageName()));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                try {
                    startActivity(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
                } catch (ActivityNotFoundException fallbackError) {
                    showError("File access unavailable",
                            "Open Settings > Apps > Dravedex > Permissions and allow access to files and media, then return here.");
                }
            }
            return;
        }
        // Below R, this is a runtime request, and the answer arrives in
        // onRequestPermissionsResult.
        requestPermissions(
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_STORAGE) return;
        // Only one permission is requested, so only the first result is checked; an empty array,
        // as on a cancelled prompt, counts as denied. Folders and status are refreshed whether or
        // not access was granted.
        boolean granted = grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        try {
            GameDataStore.ensureFolders(this);
        } catch (Exception ignored) {}
        refreshStatus();
        if (!granted) {
            Toast.makeText(this,
                    "Without file access, use the Import buttons to add game data.",
                    Toast.LENGTH_LONG).show();
        }
    }

    private void pickFolder(GameDataStore.Side side) {
        if (importing) return;
        // ACTION_OPEN_DOCUMENT_TREE lets the user choose a whole folder through the Storage Access
        // Framework. The result intent does not carry the side, which is why the side travels in
        // the request code.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        try {
            startActivityForResult(intent,
                    side == GameDataStore.Side.ALLIES ? REQUEST_ALLIES : REQUEST_SOVIET);
        } catch (ActivityNotFoundException e) {
            showError("No file picker",
                    "This device does not provide a folder picker. Install a file manager that supports Android's Storage Access Framework and try again.");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_ALLIES && requestCode != REQUEST_SOVIET) return;
        // A cancelled picker or a missing URI ends here silently, without changing the busy state.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) return;
        Uri tree = data.getData();
        try {
            getContentResolver().takePersistableUriPermission(tree, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (SecurityException ignored) {
            // One-shot grants are still valid during this import operation.
        }
        GameDataStore.Side side = requestCode == REQUEST_ALLIES
                ? GameDataStore.Side.ALLIES : GameDataStore.Side.SOVIET;
        startImport(side, tree);
    }

    private void startImport(GameDataStore.Side side, Uri tree) {
        // The flag is set on the main thread before the worker starts, so onResume, pickFolder and
        // launchGame see it at once. Resetting lastProgressAt to 0 lets the first progress
        // callback through.
        importing = true;
        lastProgressAt = 0L;
        setBusy(true, "Importing " + side.displayName + " data…");
        progressText.setText("Scanning the selected folder…");
        // Throwable is caught so that any failure, including errors, still reaches finishImport
        // and ends the busy state.
        executor.execute(() -> {
            try {
                GameDataStore.ImportResult result = GameDataStore.importTree(
                        this, tree, side, (name, files, bytes) -> publishProgress(name, files, bytes));
                mainHandler.post(() -> finishImport(side, result, null));
            } catch (Throwable error) {
                mainHandler.post(() -> finishImport(side, null, error));
            }
        });
    }

    /**
     * This throttles updates to at most one per 120 ms. For example, with callbacks at uptimes
     * 5000, 5050 and 5130, the first passes, the second is dropped (50 < 120), and the third
     * passes (130 ≥ 120). Dropped updates are not replayed.
     */
    private void publishProgress(String name, int files, long bytes) {
        long now = SystemClock.uptimeMillis();
        if (now - lastProgressAt < 120L) return;
        lastProgressAt = now;
        mainHandler.post(() -> {
            // A posted update that runs after finishImport would otherwise rewrite the progress
            // text of a finished import.
            if (!importing) return;
            // Long names keep their last 43 characters behind an ellipsis, 44 characters in all,
            // so the file name at the end stays visible. A 50-character path, for instance, shows
            // "…" plus characters 7 to 49.
            String shortName = name.length() > 44 ? "…" + name.substring(name.length() - 43) : name;
            progressText.setText(String.format(Locale.US, "%d files • %s\n%s",
                    files, GameDataStore.formatBytes(bytes), shortName));
        });
    }

    private void finishImport(GameDataStore.Side side, GameDataStore.ImportResult result, Throwable error) {
        // Busy state is dropped before refreshStatus so the play button can come back on if the
        // new data made a side playable.
        importing = false;
        setBusy(false, null);
        refreshStatus();
        // A screen that was rotated away or closed during the import has no window for a dialog.
        if (isDestroyed()) return;
        if (error != null) {
            String message = error.getMessage();
            // Exceptions without a message fall back to toString, which at least names the
            // exception class, so the dialog is never blank.
            if (message == null || message.isEmpty()) message = error.toString();
            showError("Import failed", message);
            return;
        }

        // result is non-null here, because finishImport is only called with a null error together
        // with a result. For example, 120 files gives "Imported 120 files (<size>)." followed by
        // the optional config note and the ready line.
        String message = String.format(Locale.US,
                "Imported %d files (%s).",
                result.importedFiles, GameDataStore.formatBytes(result.importedBytes));
        if (result.configCreated) {
            message += "\n\nA REDALERT.INI was created because the selected folder did not contain one.";
        }
        message += "\n\n" + side.displayName + " data is ready.";

        new AlertDialog.Builder(this)
                .setTitle("Import complete")
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    private void setBusy(boolean busy, String label) {
        // setBusy rewrites importing as well, keeping the flag in step with the enabled state of
        // the controls.
        importing = busy;
        progressContainer.setVisibility(busy ? View.VISIBLE : View.GONE);
        // A null label leaves the previous busy text in place, as when hiding the panel.
        if (label != null) busyLabel.setText(label);
        grantAccess.setEnabled(!busy);
        importAllied.setEnabled(!busy);
        importSoviet.setEnabled(!busy);
        copyPath.setEnabled(!busy);
        rescan.setEnabled(!busy);
        clear.setEnabled(!busy);
        help.setEnabled(!busy);
        about.setEnabled(!busy);
        // Play needs both an idle screen and playable data on at least one side.
        play.setEnabled(!busy && canPlay);
    }

    private void refreshStatus() {
        boolean hasSharedAccess = GameDataStore.isUsingSharedStorage(this);
        // Without shared-storage access, the grant button appears along with a note naming the
        // shared folder that access would unlock. The data path label shows the folder actually in
        // use.
        grantAccess.setVisibility(hasSharedAccess ? View.GONE : View.VISIBLE);
        storageNote.setVisibility(hasSharedAccess ? View.GONE : View.VISIBLE);
        if (!hasSharedAccess) {
            String sharedRoot = new File(GameDataStore.sharedStorageRoot(), GameDataStore.PUBLIC_DIR).getAbsolutePath();
            storageNote.setText(getString(R.string.storage_private_note, sharedRoot));
        }
        dataPath.setText(GameDataStore.gameAssetsDir(this).getAbsolutePath());
        GameDataInspector.Status allied = GameDataStore.status(this, GameDataStore.Side.ALLIES);
        GameDataInspector.Status soviet = GameDataStore.status(this, GameDataStore.Side.SOVIET);

        alliedStatus.setText(describe(allied));
        sovietStatus.setText(describe(soviet));
        // Green means playable, the warning colour means some MIX data exists but the side cannot
        // be played yet, and the secondary colour means nothing has been imported.
        alliedStatus.setTextColor(getColor(allied.isPlayable() ? R.color.text_ok
                : allied.hasMix ? R.color.text_warning : R.color.text_secondary));
        sovietStatus.setTextColor(getColor(soviet.isPlayable() ? R.color.text_ok
                : soviet.hasMix ? R.color.text_warning : R.color.text_secondary));

        // One playable side is enough to launch; the missing side only limits its campaign and
        // movies.
        canPlay = allied.isPlayable() || soviet.isPlayable();
        play.setEnabled(canPlay && !importing);
        play.setText(canPlay ? R.string.play : R.string.play_needs_data);

        // Branch order matters. The first branch covers both sides empty, then both ready, then
        // one ready. The final else is reached only when some MIX data exists but neither side is
        // playable.
        if (!allied.hasMix && !soviet.hasMix) {
            warning.setText("No game data found yet. Copy your Allied and Soviet files into the folders above, then tap Rescan.");
        } else if (allied.isPlayable() && soviet.isPlayable()) {
            warning.setText("Allied and Soviet data are ready.");
        } else if (allied.isPlayable()) {
            warning.setText("Allied data is ready. Soviet data is missing or incomplete, so the Soviet campaign and some movies may not work.");
        } else if (soviet.isPlayable()) {
            warning.setText("Soviet data is ready. Allied data is missing or incomplete, so the Allied campaign and some movies may not work.");
        } else {
            warning.setText("Game files were found, but REDALERT.MIX is missing. Copy the complete disc contents into the folders above.");
        }
    }

    private String describe(GameDataInspector.Status status) {
        // For example, a side with 12 files, the main MIX, both expansions and no config reads "12
        // files • <size> • <ready> • CS & AM • settings will be generated".
        if (!status.hasMix) return getString(R.string.not_imported);
        StringBuilder text = new StringBuilder();
        text.append(status.fileCount).append(" files • ")
                .append(GameDataStore.formatBytes(status.byteCount));
        if (status.hasMainMix) {
            text.append(" • ").append(getString(R.string.ready));
        } else {
            text.append(" • missing ").append(GameDataInspector.MAIN_MIX);
        }
        if (status.hasCounterstrike && status.hasAftermath) {
            text.append(" • CS & AM");
        } else if (status.hasCounterstrike) {
            text.append(" • Counterstrike");
        } else if (status.hasAftermath) {
            text.append(" • Aftermath");
        }
        if (!status.hasConfig) {
            text.append(" • settings will be generated");
        }
        return text.toString();
    }

    private void copyDataPath() {
        String path = GameDataStore.gameAssetsDir(this).getAbsolutePath();
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // If the clipboard service is unavailable, nothing is copied and no toast appears.
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText("Dravedex game data path", path));
            Toast.makeText(this, "Path copied", Toast.LENGTH_SHORT).show();
        }
    }

    private void launchGame() {
        if (importing) return;
        // prepareForLaunch decides whether data is usable. On failure the dashboard is refreshed
        // so it matches the error shown.
        if (!GameDataStore.prepareForLaunch(this)) {
            refreshStatus();
            showError("Game data missing",
                    "Import the original Red Alert data before playing. REDALERT.MIX was not found in either the Allied or Soviet folder.");
            return;
        }
        startActivity(new Intent(this, RedAlertActivity.class));
    }

    private void confirmClear() {
        new AlertDialog.Builder(this)
                .setTitle("Clear imported data?")
                .setMessage("This removes the imported game files, saves, and options from this app. Your original files are not affected.")
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton("Clear", (dialog, which) -> {
                    // Folders are recreated right after clearing so the dashboard shows empty,
                    // ready-to-fill paths. A failure still falls through to the refresh and the
                    // toast.
                    GameDataStore.clear(this);
                    try {
                        GameDataStore.ensureFolders(this);
                    } catch (Exception e) {
                        showError("Unable to recreate folders", e.getMessage());
                    }
                    refreshStatus();
                    Toast.makeText(this, "Imported data removed", Toast.LENGTH_SHORT).show();
                })
                .show();
    }

    private void showTextDialog(String title, String body) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(body)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Every failure path in this screen uses this plain OK-only dialog.
     */
    private void showError(String title, String message) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
