/*
 * Decides where imported Red Alert data lives, builds its folder tree, and copies user-chosen
 * folders into it. The base is the public Dravedex folder on shared storage when access is granted
 * and it is writable; otherwise it is the app's private files directory, with the cache directory
 * as a last resort. Every path comes from root(), which re-checks access on each call, so paths
 * from separate calls can land on different bases if permission changes. ensureFolders and
 * prepareForLaunch set up the tree and config before a launch. importTree copies a Storage Access
 * Framework tree into one side's folder, reports progress, and then checks for REDALERT.MIX.
 */
package com.dravedex.redalert;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

public final class GameDataStore {
    public static final String PUBLIC_DIR = "Dravedex";
    public static final String ROOT_DIR = "redalert-root";

    /**
     * Name of the pointer file. It is always written into the private files directory, whichever
     * base is active.
     */
    private static final String POINTER_FILE = "dravedex-root.txt";
    private static final String ASSETS_DIR = "assets";
    private static final String GAME_ASSETS_DIR = "redalert";

    /**
     * Called during an import with the current file name, the number of files finished so far and
     * the running byte total across the whole import, not per file.
     */
    public interface ProgressListener {
        void onProgress(String label, int filesCopied, long bytesCopied);
    }

    /**
     * Thrown for problems with the chosen folder rather than disk failures. Because it extends
     * IOException, callers of importTree can catch a single type.
     */
    public static final class ImportException extends IOException {
        ImportException(String message) { super(message); }
    }

    /**
     * folder is the lowercase subfolder name under gameAssetsDir and also the child name
     * resolveSource looks for; displayName is used only in error messages.
     */
    public enum Side {
        ALLIES("allies", "Allied"),
        SOVIET("soviet", "Soviet");

        public final String folder;
        public final String displayName;
        Side(String folder, String displayName) {
            this.folder = folder;
            this.displayName = displayName;
        }
    }

    private GameDataStore() {}

    // ---------------------------------------------------------------- volume

    /** Conventional visible internal-storage root. */
    public static File sharedStorageRoot() {
        return Environment.getExternalStorageDirectory();
    }

    /**
     * On API 30 (R) and above this requires all-files access; below that it checks the runtime
     * WRITE_EXTERNAL_STORAGE permission.
     */
    public static boolean hasSharedStorageAccess(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Environment.isExternalStorageManager();
        }
        return context.checkSelfPermission(
            Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns null when access is missing, the folder cannot be created, or it is not writable. It
     * may create the public folder as a side effect.
     */
    private static File sharedBase(Context context) {
        if (!hasSharedStorageAccess(context)) return null;
        File base = new File(sharedStorageRoot(), PUBLIC_DIR);
        if (!base.isDirectory() && !base.mkdirs()) return null;
        return base.canWrite() ? base : null;
    }

    /**
     * Storage base for all imported files. Shared storage is used only when
     * access has been granted and the folder is writable; otherwise private
     * app storage is used.
     */
    private static File storageBase(Context context) {
        File sharedBase = sharedBase(context);
        if (sharedBase != null) return sharedBase;

        // The private files directory is used when it exists or can be created. The cache
        // directory is returned without any existence check.
        File privateBase = context.getFilesDir();
        if (privateBase != null && (privateBase.isDirectory()
                || privateBase.mkdirs())) {
            return privateBase;
        }
        return context.getCacheDir();
    }

    /**
     * Re-runs the full access and writability check, so it may create the public folder, and the
     * answer can change between calls.
     */
    public static boolean isUsingSharedStorage(Context context) {
        return sharedBase(context) != null;
    }

    /**
     * Not cached. For example, with access granted this gives <sdcard>/Dravedex/redalert-root;
     * without it, <filesDir>/redalert-root.
     */
    public static File root(Context context) {
        return new File(storageBase(context), ROOT_DIR);
    }

    /**
     * Overwrites the pointer file with the current root's absolute path in UTF-8.
     */
    private static void writePointer(Context context) throws IOException {
        File pointer = new File(context.getFilesDir(), POINTER_FILE);
        try (OutputStream output = new FileOutputStream(pointer)) {
            output.write(root(context).getAbsolutePath().getBytes("UTF-8"));
        }
    }

    /**
     * mkdirs creates intermediate assets/redalert folders as needed. Each side gets its INSTALL
     * subfolder, and the first folder that cannot be made aborts with an IOException before the
     * pointer or notes are written.
     */
    public static void ensureFolders(Context context) throws IOException {
        File data = root(context);
        File allies = sideDir(context, Side.ALLIES);
        File soviet = sideDir(context, Side.SOVIET);
        for (File dir : new File[] {
                data, allies, new File(allies, GameDataInspector.INSTALL_DIR),
                soviet, new File(soviet, GameDataInspector.INSTALL_DIR) }) {
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Unable to create " + dir.getAbsolutePath());
            }
        }
        writePointer(context);
        // Each note is written only when absent, so repeated calls keep an existing file. The
        // notes embed the real side paths resolved in this call.
        writeIfMissing(new File(data, "PUT_GAME_FILES_HERE.txt"),
            "DRAVEDEX GAME DATA\n" +
            "==================\n\n" +
            "This folder is on internal storage (/sdcard/Dravedex), not a\n" +
            "removable SD card. This app does not include Red Alert game files.\n" +
            "Copy your own legally obtained Allied and Soviet disc/install\n" +
            "contents into:\n\n" +
            "  " + allies.getAbsolutePath() + "\n" +
            "  " + soviet.getAbsolutePath() + "\n\n" +
            "Each folder should contain INSTALL\\REDALERT.INI and the .MIX files\n" +
            "(REDALERT.MIX, CONQUER.MIX, GENERAL.MIX, and so on).\n\n" +
            "Mount or extract ISO/BIN/CUE images first; disc images and archives\n" +
            "are not read by the game. After copying, open Dravedex and tap\n" +
            "\"Rescan\".\n");
        writeIfMissing(new File(allies, "PUT_ALLIED_FILES_HERE.txt"),
            "ALLIED RED ALERT DATA\n" +
            "=====================\n\n" +
            "Copy the contents of your Allied disc or full installation here.\n" +
            "Expected: INSTALL\\REDALERT.INI and the .MIX files from the disc.\n" +
            "Do not put .ISO, .BIN, or .CUE images here; mount or extract them first.\n");
        writeIfMissing(new File(soviet, "PUT_SOVIET_FILES_HERE.txt"),
            "SOVIET RED ALERT DATA\n" +
            "=====================\n\n" +
            "Copy the contents of your Soviet disc or full installation here.\n" +
            "Expected: INSTALL\\REDALERT.INI and the .MIX files from the disc.\n" +
            "Do not put .ISO, .BIN, or .CUE images here; mount or extract them first.\n");
    }

    /**
     * Skips only when a regular file exists. If the path is a directory, opening the stream throws
     * instead.
     */
    private static void writeIfMissing(File file, String text) throws IOException {
        if (file.isFile()) return;
        try (OutputStream output = new FileOutputStream(file)) {
            output.write(text.getBytes("UTF-8"));
        }
    }

    /**
     * Yields <root>/assets/redalert; sideDir then appends allies or soviet.
     */
    public static File gameAssetsDir(Context context) {
        return new File(new File(root(context), ASSETS_DIR), GAME_ASSETS_DIR);
    }

    public static File sideDir(Context context, Side side) {
        return new File(gameAssetsDir(context), side.folder);
    }

    // ----------------------------------------------------------------- state

    public static GameDataInspector.Status status(Context context, Side side) {
        return GameDataInspector.inspect(sideDir(context, side));
    }

    /**
     * Inspects both side folders from disk on every call; nothing is cached.
     */
    public static boolean isPlayable(Context context) {
        return status(context, Side.ALLIES).isPlayable()
            || status(context, Side.SOVIET).isPlayable();
    }

    /**
     * Creates the expected folder tree and config files. File creation is
     * best-effort; failures are ignored. Returns whether any side is playable.
     */
    public static boolean prepareForLaunch(Context context) {
        // A folder-creation failure is swallowed so each side is still inspected and can still
        // report playable data.
        try {
            ensureFolders(context);
        } catch (IOException ignored) {}
        boolean playable = false;
        for (Side side : Side.values()) {
            File dir = sideDir(context, side);
            GameDataInspector.Status status =
                GameDataInspector.inspect(dir);
            // Config is ensured for a side only when it has MIX files, except Allies, which gets
            // one even when empty. The status was taken before ensureConfig, so a config created
            // here does not affect this call's result.
            if (status.hasMix || side == Side.ALLIES) {
                try {
                    GameDataInspector.ensureConfig(dir);
                } catch (IOException ignored) {}
            }
            if (status.isPlayable()) playable = true;
        }
        return playable;
    }

    public static void clear(Context context) {
        // Removes the current root, then redalert-root under the private files and external files
        // directories. Each equality check skips a tree already deleted as the current root.
        GameDataInspector.deleteTree(root(context));
        File legacyPrivate = new File(context.getFilesDir(), ROOT_DIR);
        if (!legacyPrivate.equals(root(context))) {
            GameDataInspector.deleteTree(legacyPrivate);
        }
        File legacyExternal = context.getExternalFilesDir(null);
        if (legacyExternal != null) {
            File legacyRoot = new File(legacyExternal, ROOT_DIR);
            if (!legacyRoot.equals(root(context))) {
                GameDataInspector.deleteTree(legacyRoot);
            }
        }
    }

    // ---------------------------------------------------------------- import

    public static final class ImportResult {
        /**
         * Status of the whole side folder after import, plus totals for this import only and
         * whether ensureConfig reported creating a config.
         */
        public final GameDataInspector.Status status;
        public final int importedFiles;
        public final long importedBytes;
        public final boolean configCreated;

        ImportResult(GameDataInspector.Status status, int importedFiles,
                     long importedBytes, boolean configCreated) {
            this.status = status;
            this.importedFiles = importedFiles;
            this.importedBytes = importedBytes;
            this.configCreated = configCreated;
        }
    }

    /**
     * Mutable totals shared through the recursive copy so counts accumulate across every file and
     * subfolder.
     */
    private static final class Counter {
        int files;
        long bytes;
    }

    /**
     * Copies a Storage Access Framework tree into the app's managed folder
     * for the given side.
     */
    public static ImportResult importTree(Context context, Uri treeUri, Side side,
                                          ProgressListener listener)
            throws IOException {
        if (treeUri == null) {
            throw new ImportException("No folder was selected.");
        }
        DocumentFile chosen = DocumentFile.fromTreeUri(context, treeUri);
        if (chosen == null || !chosen.isDirectory()) {
            throw new ImportException("The selected item is not a readable folder.");
        }
        // May narrow the choice to an allies/ or soviet/ child, or throw if only the other side's
        // folder is present.
        DocumentFile source = resolveSource(chosen, side);
        File targetSide = sideDir(context, side);
        File target = targetSide;
        // If the resolved source is itself named INSTALL (any case), its contents go into
        // <side>/INSTALL, so picking just the INSTALL folder keeps the expected layout.
        if (source.getName() != null
                && source.getName().equalsIgnoreCase(GameDataInspector.INSTALL_DIR)) {
            target = new File(targetSide, GameDataInspector.INSTALL_DIR);
        }
        if (!target.isDirectory() && !target.mkdirs()) {
            throw new IOException("Unable to create " + target.getAbsolutePath());
        }

        Counter counter = new Counter();
        copyDirectory(context.getContentResolver(), source, target, counter, listener);

        // Config and inspection use the side folder, not target. The missing-MIX error is raised
        // after copying, so copied files stay on disk.
        boolean configCreated = GameDataInspector.ensureConfig(targetSide);
        GameDataInspector.Status status =
            GameDataInspector.inspect(targetSide);
        if (!status.hasMainMix) {
            throw new ImportException("No REDALERT.MIX was found in the selected folder.\n\n" +
                "Choose the root of the " + side.displayName + " disc (the folder that " +
                "contains INSTALL and the .MIX files), not a single subfolder. " +
                "Disc images are not imported.");
        }
        return new ImportResult(status, counter.files, counter.bytes, configCreated);
    }

    /**
     * Example: a chosen tree with allies/ and soviet/ and side SOVIET returns the soviet child. A
     * tree with only allies/ for SOVIET throws naming Allied. A tree with neither child returns
     * the chosen folder itself.
     */
    private static DocumentFile resolveSource(DocumentFile chosen, Side side)
            throws ImportException {
        DocumentFile exact = findChild(chosen, side.folder);
        if (exact != null && exact.isDirectory()) return exact;

        DocumentFile allies = findChild(chosen, "allies");
        DocumentFile soviet = findChild(chosen, "soviet");
        if (allies != null || soviet != null) {
            Side wrong = side == Side.ALLIES ? Side.SOVIET : Side.ALLIES;
            throw new ImportException("This folder contains the " + wrong.displayName +
                " data. Use the \"" + wrong.displayName + "\" import button, or " +
                "select the folder that contains both allies/ and soviet/.");
        }
        return chosen;
    }

    /**
     * Linear, case-insensitive scan that matches files as well as folders and returns the first
     * hit; children with no name are ignored.
     */
    private static DocumentFile findChild(DocumentFile parent, String name) {
        DocumentFile[] children = parent.listFiles();
        if (children == null) return null;
        for (DocumentFile child : children) {
            String childName = child.getName();
            if (childName != null && childName.equalsIgnoreCase(name)) return child;
        }
        return null;
    }

    /**
     * Depth-first copy. Names are passed through normalizeSegment, but the blocked-file test uses
     * the original name. Folders are recreated even when empty, and children whose name is null
     * are skipped.
     */
    private static void copyDirectory(ContentResolver resolver, DocumentFile source,
                                      File target, Counter counter,
                                      ProgressListener listener) throws IOException {
        DocumentFile[] children = source.listFiles();
        if (children == null) return;
        for (DocumentFile child : children) {
            String originalName = child.getName();
            if (originalName == null) continue;
            String name = GameDataInspector.normalizeSegment(originalName);
            if (child.isDirectory()) {
                File childTarget = new File(target, name);
                if (!childTarget.isDirectory() && !childTarget.mkdirs()) {
                    throw new IOException("Unable to create " +
                        childTarget.getAbsolutePath());
                }
                copyDirectory(resolver, child, childTarget, counter, listener);
            } else if (child.isFile() &&
                    !GameDataInspector.isBlockedFile(originalName)) {
                copyFile(resolver, child, new File(target, name), counter, listener);
            }
        }
    }

    private static void copyFile(ContentResolver resolver, DocumentFile source,
                                 File target, Counter counter,
                                 ProgressListener listener) throws IOException {
        File parent = target.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Unable to create " + parent.getAbsolutePath());
        }
        // The copy is written to name.part and renamed afterwards, so the final name only ever
        // holds a completely copied file.
        File temporary = new File(parent, target.getName() + ".part");
        long lastProgress = 0;
        try (InputStream input = resolver.openInputStream(source.getUri())) {
            if (input == null) {
                throw new IOException("Unable to open " + target.getName());
            }
            try (OutputStream output = new FileOutputStream(temporary)) {
                // 128 KiB read buffer.
                byte[] buffer = new byte[128 * 1024];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                    counter.bytes += read;
                    // Reports at most once per 4 MiB. lastProgress restarts at 0 for each file
                    // while counter.bytes is cumulative, so once 4 MiB are copied overall, each
                    // file's first chunk triggers a report. For example, with 10 MiB done, 10 − 0
                    // ≥ 4 MiB.
                    if (listener != null &&
                            counter.bytes - lastProgress >= 4L * 1024 * 1024) {
                        lastProgress = counter.bytes;
                        listener.onProgress(target.getName(), counter.files,
                            counter.bytes);
                    }
                }
            }
        }
        // An existing target is deleted before renaming because File.renameTo can fail when the
        // destination exists. The .part file is removed whenever replacement or rename fails.
        if (target.exists() && !target.delete()) {
            //noinspection ResultOfMethodCallIgnored
            temporary.delete();
            throw new IOException("Unable to replace " + target.getAbsolutePath());
        }
        if (!temporary.renameTo(target)) {
            //noinspection ResultOfMethodCallIgnored
            temporary.delete();
            throw new IOException("Unable to finish writing " + target.getAbsolutePath());
        }
        // A file is counted only after its rename succeeds. A final report follows every completed
        // file, whatever the 4 MiB throttle.
        counter.files++;
        if (listener != null) {
            listener.onProgress(target.getName(), counter.files, counter.bytes);
        }
    }

    /**
     * Divides by 1024 until the value is below 1024 or TB is reached, so larger sizes show above
     * 1024 TB. For example, 1536 gives "1.5 KB" and 5,000,000 gives 4882.8 then 4.77, shown as
     * "4.8 MB". Values under 1024 are shown as plain bytes.
     */
    public static String formatBytes(long bytes) {
        if (bytes < 1024) return bytes + " B";
        double value = bytes;
        String[] units = {"KB", "MB", "GB", "TB"};
        int index = -1;
        do {
            value /= 1024.0;
            index++;
        } while (value >= 1024.0 && index < units.length - 1);
        return String.format(Locale.US, "%.1f %s", value, units[index]);
    }
}
