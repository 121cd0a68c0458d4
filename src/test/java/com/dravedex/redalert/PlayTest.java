/*
 * Checks the Play button's two outcomes, with an Allied main mix written before launch. With the
 * data present, Play creates the Allied config, leaves the Soviet side untouched and starts
 * RedAlertActivity, whose screen shows the game assets path; with the mix deleted after launch, it
 * shows a missing-data dialog, resets the status and disables Play.
 */
package com.dravedex.redalert;

import static com.dravedex.redalert.Host.click;
import static com.dravedex.redalert.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PlayTest {
    private Application app;
    private File allies;

    @Before
    public void setUp() throws Exception {
        app = Host.prepare();
        allies = GameDataStore.sideDir(app, GameDataStore.Side.ALLIES);
        // Written before launch, so the first scan enables Play.
        Host.write(allies, "REDALERT.MIX", "mix");
    }

    @Test
    public void playMakesTheConfigAndStartsTheGame() throws Exception {
        Activity activity = Host.launch().get();

        click(activity, R.id.play);

        // Only the Allied side has data, so only its config is expected.
        assertTrue(GameDataInspector.configFile(allies).isFile());
        File soviet = GameDataStore.sideDir(app, GameDataStore.Side.SOVIET);
        assertFalse(GameDataInspector.configFile(soviet).exists());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(RedAlertActivity.class.getName(), started.getComponent().getClassName());
        // Builds the started activity from the exact intent to read what its content view shows.
        Activity game = Robolectric.buildActivity(RedAlertActivity.class, started).setup().get();
        ViewGroup content = game.findViewById(android.R.id.content);
        String shown = ((TextView) content.getChildAt(0)).getText().toString();
        assertTrue(shown.contains(GameDataStore.gameAssetsDir(app).getAbsolutePath()));
    }

    @Test
    public void playWithoutMainMixSaysDataIsMissing() throws Exception {
        Activity activity = Host.launch().get();
        // Deleted after the screen scanned, so Play is still enabled and the click itself must
        // notice the missing file.
        new File(allies, "REDALERT.MIX").delete();

        click(activity, R.id.play);

        assertEquals("Game data missing", Host.dialogTitle());
        assertEquals("Not imported", text(activity, R.id.allied_status));
        assertFalse(activity.findViewById(R.id.play).isEnabled());
        // No activity was started.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
