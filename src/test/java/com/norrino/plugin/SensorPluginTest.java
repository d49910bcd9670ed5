/*
 * Feeds SensorPlugin rotation-vector and accelerometer events and a simulated location fix through
 * Robolectric shadows, then reads back rotation, heading, filtered acceleration and declination.
 * The send helper advances a shared timestamp by 20 ms per event, so the acceleration filter sees
 * a fixed interval. One test covers the rotation, the filter, ResetFilter, Stop and Resume; the
 * other shows a fix adding the declination to the heading until location updates stop.
 */
package com.norrino.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;

import com.norrino.UnityGame;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SensorPluginTest {
    @Rule
    public UnityGame game = new UnityGame();

    private SensorPlugin plugin;
    /**
     * Nanoseconds, starting at 1 s; JUnit builds a new test instance for each test, so each starts
     * here.
     */
    private long timestamp = 1_000_000_000L;

    /** sin(45°): a rotation vector turning the device by 90° about z. */
    private static final float QUARTER_TURN = (float) Math.sqrt(0.5);

    @Before
    public void newPlugin() {
        // Clearing the static instance gives each test a new plug-in with empty filter state.
        ReflectionHelpers.setStaticField(SensorPlugin.class, "instance", null);
        plugin = SensorPlugin.getInstance();
    }

    /** Sends an event 20 ms after the last one, as the device's sensors do. */
    private void send(int type, float... values) {
        SensorManager sensors = (SensorManager) game.activity.getSystemService(Context.SENSOR_SERVICE);
        // 20_000_000 ns is 20 ms.
        timestamp += 20_000_000L;
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(ShadowSensor.newInstance(type)).setValues(values).setTimestamp(timestamp).build());
    }

    @Test
    public void fusesRotationAndFiltersAcceleration() {
        send(Sensor.TYPE_ROTATION_VECTOR, 0, 0, QUARTER_TURN);
        // GyroRotation is x, y, z, w; the fourth value is sqrt(1 − 0.5) ≈ 0.7071, derived from the
        // three given.
        assertArrayEquals(new double[] {0, 0, QUARTER_TURN, QUARTER_TURN}, plugin.GyroRotation(), 1e-6);
        // A 90° turn about z in this direction reads as heading 270.
        assertEquals(270, plugin.Heading(), 1e-3);

        send(Sensor.TYPE_ACCELEROMETER, 0, 0, 10);
        // The first reading after start is taken as it is, with nothing to blend with.
        assertArrayEquals(new float[] {0, 0, 10}, plugin.Acceleration(), 1e-6f);
        // 20 ms later a new reading weighs 4 * 0.02 = 0.08.
        send(Sensor.TYPE_ACCELEROMETER, 0, 0, 0);
        // 10 × (1 − 0.08) + 0 × 0.08 = 9.2.
        assertArrayEquals(new float[] {0, 0, 9.2f}, plugin.Acceleration(), 1e-4f);

        plugin.ResetFilter();
        // ResetFilter returns the identity rotation, zero acceleration and a magnet accuracy of
        // −1.
        assertArrayEquals(new double[] {0, 0, 0, 1}, plugin.GyroRotation(), 0);
        assertArrayEquals(new float[3], plugin.Acceleration(), 0);
        assertEquals(-1, plugin.MagnetAccuracy());

        plugin.Stop();
        send(Sensor.TYPE_ACCELEROMETER, 0, 0, 10);
        // Events after Stop leave the values untouched.
        assertArrayEquals(new float[3], plugin.Acceleration(), 0);
        plugin.Resume();
        send(Sensor.TYPE_ACCELEROMETER, 0, 0, 10);
        // After Resume the first reading is again taken as it is.
        assertArrayEquals(new float[] {0, 0, 10}, plugin.Acceleration(), 1e-6f);
    }

    @Test
    public void locationCorrectsTheHeadingByTheDeclination() {
        plugin.StartLocationManager();
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(60);
        location.setLongitude(30);
        // A fixed time keeps the declination the same on every run.
        location.setTime(1_700_000_000_000L);
        LocationManager locations = (LocationManager) game.activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).simulateLocation(location);
        // The fix is handled on the plug-in's own handler thread, so its looper is idled for the
        // update to take effect.
        shadowOf(plugin.handlerThread.getLooper()).idle();

        float declination = plugin.MagneticDeclination(60, 30, 0, location.getTime());
        // A delta of 1 means the declination here must be at least 1° away from zero, so adding it
        // visibly moves the heading.
        assertNotEquals(0, declination, 1);
        assertEquals(declination, plugin.MagneticDeclination(), 0);
        // 1_700_000_000_000 ms from the fix becomes 1_700_000_000 s.
        assertEquals(1_700_000_000, plugin.SensorState().headingTime, 1e-3);
        send(Sensor.TYPE_ROTATION_VECTOR, 0, 0, QUARTER_TURN);
        assertEquals(270 + declination, plugin.Heading(), 1e-3);

        plugin.StopLocationManager();
        send(Sensor.TYPE_ROTATION_VECTOR, 0, 0, QUARTER_TURN);
        // Once location updates stop, the heading is back to 270 with no declination.
        assertEquals(270, plugin.Heading(), 1e-3);
    }
}
