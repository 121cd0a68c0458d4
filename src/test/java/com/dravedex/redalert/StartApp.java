/*
 * Runs the app's start once in Robolectric and prints its visible screen: the launched activity's
 * class name, then a depth-first walk of the view tree.
 */
package com.dravedex.redalert;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start in Robolectric, its host here: `mvn -q test -Dtest=StartApp`. Opens the
 * launcher activity as Android does and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Host.prepare();
        Activity activity = Host.launch().get();
        System.out.println("== " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // A hidden view and everything below it is skipped.
        if (!view.isShown()) return;
        // Button is tested before TextView because Button extends TextView; buttons print their
        // label in brackets with their enabled state, while other text views print only non-empty
        // text.
        if (view instanceof Button) {
            System.out.println("[" + ((Button) view).getText() + "] "
                + (view.isEnabled() ? "enabled" : "disabled"));
        } else if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() > 0) System.out.println(text);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Only view groups are descended into; other views print nothing.
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
        }
    }
}
