package com.dravedex.redalert;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Stand-in for the game engine's activity. The engine is not part of this project; this only
 * shows that the game would start here, and the data folder the engine would load.
 */
public class RedAlertActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("Stand-in for the game engine, which is not part of this app.\nGame data: "
                + GameDataStore.gameAssetsDir(this).getAbsolutePath());
        setContentView(text);
    }
}
