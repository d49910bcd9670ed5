/*
 * Checks SpeechRecognitionPlugin: Available is true only once the package manager resolves a
 * recognition service, a started recognition forwards readiness, partial results, final results
 * and errors to the SpeechRecognition game object, and dispose destroys the recognizer so that
 * getInstance then returns a new plug-in.
 */
package com.norrino.speechrecognition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.norrino.UnityGame;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SpeechRecognitionPluginTest {
    @Rule
    public UnityGame game = new UnityGame();

    private static Bundle results(String... candidates) {
        Bundle results = new Bundle();
        // RESULTS_RECOGNITION is the key under which recognizers return their candidate strings.
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(candidates)));
        return results;
    }

    @Test
    public void availableOnlyWithARecognitionService() {
        // Robolectric's package manager resolves no recognition service until one is added.
        assertFalse(SpeechRecognitionPlugin.Available(game.activity));
        ResolveInfo service = new ResolveInfo();
        service.serviceInfo = new ServiceInfo();
        service.serviceInfo.packageName = "com.example.recognizer";
        service.serviceInfo.name = "Recognizer";
        // Any package and class name will do; only a resolve entry for the recognition service
        // intent is needed.
        shadowOf(game.activity.getPackageManager()).addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), service);
        assertTrue(SpeechRecognitionPlugin.Available(game.activity));
    }

    @Test
    public void recognitionReachesTheGame() {
        SpeechRecognitionPlugin plugin = SpeechRecognitionPlugin.getInstance(game.activity);
        plugin.Start("de-DE");
        ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        Intent intent = recognizer.getLastRecognizerIntent();
        // Start passes the language tag through unchanged and asks for partial results.
        assertEquals("de-DE", intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        assertTrue(intent.getBooleanExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false));

        recognizer.triggerOnReadyForSpeech(new Bundle());
        recognizer.triggerOnPartialResults(results("Sat"));
        recognizer.triggerOnResults(results("Saturn", "Saturday"));
        recognizer.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        plugin.Stop();
        // Final candidates reach the game joined by "|", and the error message starts with 7, the
        // value of ERROR_NO_MATCH.
        assertTrue(game.received(), game.received().contains("UnitySendMessage SpeechRecognition.OnRecognitionStarted: 1\n"
                + "UnitySendMessage SpeechRecognition.OnPartialRecognitionResult: Sat\n"
                + "UnitySendMessage SpeechRecognition.OnRecognitionResult: Saturn|Saturday\n"
                + "UnitySendMessage SpeechRecognition.OnRecognitionError: 7 some error\n"));

        plugin.dispose();
        // dispose destroys the recognizer that Start created.
        assertTrue(recognizer.isDestroyed());
        // After dispose, getInstance builds a new plug-in rather than returning the disposed one.
        assertNotSame(plugin, SpeechRecognitionPlugin.getInstance(game.activity));
    }
}
