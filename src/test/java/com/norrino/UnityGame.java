package com.norrino;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * The game's part in a test: a started activity as UnityPlayer.currentActivity, and the messages
 * that UnitySendMessage prints.
 */
public class UnityGame extends ExternalResource {
    public Activity activity;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private PrintStream standardOutput;

    @Override
    protected void before() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        standardOutput = System.out;
        System.setOut(new PrintStream(printed, true));
    }

    @Override
    protected void after() {
        System.setOut(standardOutput);
        System.out.print(printed);
    }

    /** What the game has received, one "UnitySendMessage object.method: message" line each. */
    public String received() {
        return printed.toString();
    }
}
