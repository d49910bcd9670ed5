/*
 * Drives TextToSpeechPlugin through Robolectric's TextToSpeech shadow, acting as the engine by
 * calling its init listener by hand. One test checks that a second start is refused while an
 * engine is pending, that speak fails before init, and that rate, pitch and volume reach the
 * engine; the other checks that engines without default-locale data, stopped while starting, or
 * failing init never leave the plug-in started.
 */
package com.norrino.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.speech.tts.TextToSpeech;

import com.norrino.UnityGame;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class TextToSpeechPluginTest {
    @Rule
    public UnityGame game = new UnityGame();

    private TextToSpeechPlugin plugin;

    @Before
    public void newPlugin() {
        // Clearing the singleton gives each test a new plug-in, since settings such as the rate
        // live on it.
        TextToSpeechPlugin.instance = null;
        plugin = TextToSpeechPlugin.getInstance();
    }

    /** Calls the init listener as the engine does once it is bound. */
    private TextToSpeech initEngine(int status) {
        // The shadow keeps the engine created most recently, which is the one the latest start
        // made.
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(engine).getOnInitListener().onInit(status);
        return engine;
    }

    @Test
    public void speaksWithRatePitchAndVolumeOnceStarted() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        plugin.setSpeechRate(1.5f);
        plugin.setPitch(0.8f);
        // Volume 3 is set, yet the spoken parameters below carry 1f, so the test expects it
        // clamped to 1.
        plugin.setVolume(3f);
        assertTrue(plugin.start(game.activity));
        assertFalse(plugin.start(game.activity));
        // Speaking before the engine reports init fails.
        assertFalse(plugin.speak("too early"));

        TextToSpeech engine = initEngine(TextToSpeech.SUCCESS);
        assertTrue(plugin.isStarted());
        assertTrue(plugin.speak("Jupiter"));
        assertEquals("Jupiter", shadowOf(engine).getLastSpokenText());
        // QUEUE_FLUSH means a new utterance replaces anything still queued.
        assertEquals(TextToSpeech.QUEUE_FLUSH, shadowOf(engine).getQueueMode());
        assertEquals(1f, ShadowTextToSpeech.getLastParams().getFloat("volume"), 0);
        // Rate and pitch are not exposed by the shadow, so they are read from the engine's private
        // mParams by reflection.
        Bundle engineParams = ReflectionHelpers.getField(engine, "mParams");
        // The float settings are scaled by 100 into the engine's integer parameters: 1.5 gives 150
        // and 0.8 gives 80.
        assertEquals(150, engineParams.getInt(TextToSpeech.Engine.KEY_PARAM_RATE));
        assertEquals(80, engineParams.getInt(TextToSpeech.Engine.KEY_PARAM_PITCH));

        plugin.stop();
        assertFalse(plugin.isStarted());
        assertTrue(shadowOf(engine).isShutdown());
    }

    @Test
    public void discardsEnginesThatCannotSpeak() {
        // No data for the default locale.
        assertTrue(plugin.start(game.activity));
        assertTrue(shadowOf(initEngine(TextToSpeech.SUCCESS)).isShutdown());
        assertFalse(plugin.isStarted());

        // Stopped while the engine was still starting.
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        assertTrue(plugin.start(game.activity));
        plugin.stop();
        // The init that arrives after stop still shuts the new engine down rather than starting
        // the plug-in.
        assertTrue(shadowOf(initEngine(TextToSpeech.SUCCESS)).isShutdown());
        assertFalse(plugin.isStarted());

        assertTrue(plugin.start(game.activity));
        initEngine(TextToSpeech.ERROR);
        assertFalse(plugin.isStarted());
        // After a failed init, start is accepted again.
        assertTrue(plugin.start(game.activity));
    }
}
