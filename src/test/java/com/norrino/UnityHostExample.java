/*
 * Drives the plug-ins once each inside one Robolectric test, in the order a game session would use
 * them: permissions, file check, text to speech, speech recognition, sensors and location, the log
 * writer, the HD image loader and the texture loader. Where a device would answer, the test acts
 * through Robolectric shadows instead, granting permissions, initialising the speech engine,
 * feeding recogniser results, sensor events and a location fix, and creating the started service.
 * The image and texture system properties must name readable files, because they go straight into
 * File and the loaders.
 */
package com.norrino;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import com.norrino.common.FilePlugin;
import com.norrino.common.PermissionFragment;
import com.norrino.common.TextToSpeechPlugin;
import com.norrino.logwriter.Constants;
import com.norrino.logwriter.LogWriterService;
import com.norrino.plugin.SensorPlugin;
import com.norrino.speechrecognition.SpeechRecognitionPlugin;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * The start: does the game's part, calling each plug-in once as the game's scripts do, and nudging
 * Android's side where a device would act. The UnityPlayer stand-in prints what the game receives;
 * the game's own calls and their answers are printed as "game: ..." lines. Run it with
 * mvn -q test -Dtest=UnityHostExample -Dimage=example/planet.jpeg -Dtexture=example/sky
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    /**
     * The prefix keeps the values the game reads back apart from the UnitySendMessage lines that
     * UnityPlayer prints.
     */
    private static void game(String line) {
        System.out.println("game: " + line);
    }

    /** Calls a method by name, as Unity's AndroidJavaObject does, whatever its Java access. */
    private static Object call(Object target, String name, Object... args) throws Exception {
        // A Class target means a static call: its methods are searched and invoked with a null
        // receiver, as call(Class.forName(...), "instance") does below.
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        // Only methods declared on the exact class are searched, and the first whose name and
        // argument count match wins, whatever its parameter types; call(speech, "Start", "en-US")
        // picks the one-argument Start.
        for (Method method : type.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                // Lets the call reach methods that Java access rules would hide from this package.
                method.setAccessible(true);
                return method.invoke(target instanceof Class ? null : target, args);
            }
        }
        // Reached only when no declared method matched both the name and the argument count.
        throw new NoSuchMethodException(name);
    }

    private static void runMainLooper() {
        // Runs the tasks queued on the main looper, such as fragment transactions and broadcast
        // delivery, which Robolectric otherwise leaves pending.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playTheGame() throws Exception {
        // setup drives the activity through create, start and resume before it is stored as
        // UnityPlayer.currentActivity.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;

        // Permissions: the player grants both when asked.
        PermissionFragment permissions = PermissionFragment.getInstance();
        permissions.SetPermissionCallback("Permissions", "OnPermissionResult");
        // Idling lets the fragment be added before it is asked to check or request permissions, as
        // PermissionFragmentTest checks with isAdded.
        runMainLooper();
        String[] wanted = {Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION};
        game("hasPermissions " + permissions.hasPermissions(wanted));
        permissions.requestPermissions(wanted, 1);
        // Under Robolectric no dialog answers the request, so the grant is made on the shadow
        // application and the result delivered by hand; the second hasPermissions line then prints
        // true.
        shadowOf(activity.getApplication()).grantPermissions(wanted);
        int granted = PackageManager.PERMISSION_GRANTED;
        permissions.onRequestPermissionsResult(1, wanted, new int[] {granted, granted});
        game("hasPermissions " + permissions.hasPermissions(wanted));

        // File check
        String imageUrl = new File(System.getProperty("image")).toURI().toString();
        game("FilePlugin.Exists " + FilePlugin.getInstance().Exists(imageUrl));

        // Text to speech: the engine reports that it is ready.
        TextToSpeechPlugin tts = TextToSpeechPlugin.getInstance();
        tts.setSpeechRate(1.2f);
        tts.setVolume(0.8f);
        tts.start(activity);
        // Without language data for the default locale, TextToSpeechPluginTest shows the engine is
        // shut down on init, so this has to come before onInit.
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        game("TextToSpeech isStarted " + tts.isStarted() + ", speak " + tts.speak("Welcome to the sky"));
        tts.stop();

        // Speech recognition: the recogniser hears the player.
        game("SpeechRecognition Available " + SpeechRecognitionPlugin.Available(activity));
        SpeechRecognitionPlugin speech = SpeechRecognitionPlugin.getInstance(activity);
        // Start is called by name with the language tag, the way Unity reaches it.
        call(speech, "Start", "en-US");
        ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        recognizer.triggerOnReadyForSpeech(new Bundle());
        Bundle heard = new Bundle();
        // Two candidates go in; SpeechRecognitionPluginTest shows the final result reaching the
        // game as the candidates joined by "|".
        heard.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("show Mars", "show Mass")));
        recognizer.triggerOnPartialResults(heard);
        recognizer.triggerOnResults(heard);
        call(speech, "Stop");
        speech.dispose();

        // Sensors and location: the device turns a quarter east and gets a fix.
        SensorPlugin sensors = SensorPlugin.getInstance();
        // Location updates must be running before the fix is simulated, or the declination stays
        // zero.
        sensors.StartLocationManager();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(51.5);
        fix.setLongitude(-0.1);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // The fix is handled away from the test thread, so this polls up to 100 times 10 ms until
        // MagneticDeclination leaves zero; a place where it is exactly zero would simply use the
        // whole wait.
        for (int tries = 0; tries < 100 && sensors.MagneticDeclination() == 0; tries++) {
            Thread.sleep(10);
        }
        SensorManager sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // sqrt(0.5) is sin 45°, so a rotation vector with z of minus this value is a 90° turn
        // about z, the opposite sign to the turn SensorPluginTest reads as heading 270.
        float quarterTurn = (float) Math.sqrt(0.5);
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR)).setValues(new float[] {0, 0, -quarterTurn})
                .setTimestamp(1_000_000_000L).build());
        // 9.81 along z is gravity for a device lying flat.
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] {0, 0, 9.81f})
                .setTimestamp(1_000_000_000L).build());
        game("GyroRotation " + Arrays.toString(sensors.GyroRotation()) + ", MagneticDeclination " + sensors.MagneticDeclination()
                + ", Heading " + sensors.Heading() + ", Acceleration " + Arrays.toString(sensors.Acceleration()));
        sensors.StopLocationManager();
        sensors.Stop();

        // Log writer: Android creates the service that the broadcast started.
        File log = new File("target/example-device.log");
        // The receiver starts LogWriterService for an enabled command carrying a path, as
        // LogWriterReceiverTest checks.
        activity.sendBroadcast(new Intent(Constants.ACTION_COMMAND).putExtra(Constants.EXTRA_ENABLED, true)
                .putExtra(Constants.EXTRA_PATH, log.getAbsolutePath()));
        runMainLooper();
        // Robolectric only records the started intent, so the service is built from it and create
        // runs onCreate, which starts logcat writing to the given path.
        ServiceController<LogWriterService> logWriter = Robolectric.buildService(LogWriterService.class,
                shadowOf(activity.getApplication()).getNextStartedService()).create();
        Log.i("Game", "the game writes to the device log");
        // Gives the separate logcat process time to copy the logged line into the file before it
        // is stopped.
        Thread.sleep(500);
        activity.sendBroadcast(new Intent(Constants.ACTION_COMMAND).putExtra(Constants.EXTRA_ENABLED, false));
        runMainLooper();
        // destroy runs onDestroy, which kills logcat and clears the running flag, so the line
        // below prints running false.
        logWriter.destroy();
        // readAllLines throws if logcat never created the file, ending the test there.
        game("log file " + log + " holds " + Files.readAllLines(log.toPath()).size() + " lines, running " + LogWriterService.isRunning());

        // HD image loader
        Object hdLoader = call(Class.forName("com.norrino.solarwalk.HDSurfaceLoader"), "instance");
        call(hdLoader, "SetDataLoadedCallback", "Surface", "OnDataLoaded");
        call(hdLoader, "SetTextureLoadedCallback", "Surface", "OnTextureLoaded");
        // Loader 0 is created, filled from the image file, uploaded as texture 1, that texture
        // freed and the loader destroyed; HDSurfaceLoaderTest runs the same order.
        call(hdLoader, "CreateImageLoader", 0);
        call(hdLoader, "LoadImageData", 0, System.getProperty("image"));
        call(hdLoader, "LoadImageTexture", 0, 1);
        call(hdLoader, "FreeImageTexture", 1);
        call(hdLoader, "Destroy", 0);

        // Texture loader
        Object textures = call(Class.forName("com.norrino.solarwalk.TextureLoaderPlugin"), "instance");
        call(textures, "SetDataLoadedCallback", "Sky", "OnDataLoaded");
        call(textures, "SetTextureLoadedCallback", "Sky", "OnTextureLoaded");
        // The texture property names a PVR file without its ".pvr" ending, as
        // TextureLoaderPluginTest's pvr helper returns; 1024 is the largest size to load.
        call(textures, "LoadTextureData", System.getProperty("texture"), 1024, true);
        // TextureLoaderPluginTest reads size and format back straight after a load into the true
        // slot, but waits for the callback after one into the false slot.
        game("GetPictureSize " + call(textures, "GetPictureSize", true) + ", GetFormat " + call(textures, "GetFormat", true));
        call(textures, "LoadTexture", 2, true, true);
        call(textures, "Free", 2);
    }
}
