/*
 * Tests the motion plug-in singleton: raw readings, time-based low-pass filtering, axis remapping
 * on a rotated display, rotation-vector quaternions and slerp, compass heading with declination,
 * stop and resume, and location-driven declination. Each test clears the private static instance
 * by reflection, builds a new activity set as Unity's current one, and adds one fake sensor for
 * each of six types before getInstance, so the plug-in can register for them. Readings are
 * delivered through send only to listeners registered for that sensor, so a type the plug-in did
 * not register for never reaches it. Location requests pass through a shadow that refuses callers
 * lacking the fine-location permission, as a device does.
 */
package com.norrino.gyrocompass;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.view.Surface;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/** Motion readings, orientation, heading, pause and location. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SensorPluginTest.PermissionCheckingLocationManager.class)
public class SensorPluginTest {
    /** Android refuses location updates to an app without the permission; Robolectric's shadow does not. */
    @Implements(LocationManager.class)
    public static class PermissionCheckingLocationManager extends ShadowLocationManager {
        @Implementation
        @Override
        protected void requestLocationUpdates(long minTime, float minDistance, Criteria criteria, LocationListener listener, Looper looper) {
            // Throws where a device would. This lets locationWithoutPermissionIsOnlyLogged check
            // that the refusal does not escape StartLocationManager.
            if (RuntimeEnvironment.getApplication().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                throw new SecurityException("no ACCESS_FINE_LOCATION");
            }
            super.requestLocationUpdates(minTime, minDistance, criteria, listener, looper);
        }
    }

    /**
     * The plain ROTATION_VECTOR sensor exists, but the first test shows the plug-in does not
     * register for it by default.
     */
    private static final int[] TYPES = {Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_MAGNETIC_FIELD,
            Sensor.TYPE_GAME_ROTATION_VECTOR, Sensor.TYPE_ROTATION_VECTOR, Sensor.TYPE_GRAVITY};
    /**
     * Sensor timestamps are in nanoseconds, so this is one second.
     */
    private static final long SECOND = 1_000_000_000L;
    private Activity activity;
    private SensorManager sensors;

    @Before
    public void addSensors() throws Exception {
        java.lang.reflect.Field instance = SensorPlugin.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        for (int type : TYPES) {
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(type));
        }
    }

    private void send(int type, long timestamp, float... values) {
        Sensor sensor = sensors.getDefaultSensor(type);
        // Every reading carries high accuracy, which MagneticAccuracy then reports.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
                .setValues(values).setTimestamp(timestamp).setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).build(), sensor);
    }

    private static void assertQuaternion(double[] expected, double[] actual) {
        assertArrayEquals(expected, actual, 1e-4);
    }

    /**
     * Builds a rotation vector in Android's order (x, y, z, w): the axis scaled by sin(angle/2)
     * after normalising, and w = cos(angle/2). An angle of 0 gives (0, 0, 0, 1).
     */
    private static float[] rotationVector(double angle, double x, double y, double z) {
        double norm = Math.sqrt(x * x + y * y + z * z);
        double s = Math.sin(angle / 2) / norm;
        return new float[] {(float) (x * s), (float) (y * s), (float) (z * s), (float) Math.cos(angle / 2)};
    }

    @Test
    public void readingsReachTheRegisteredListener() {
        SensorPlugin plugin = SensorPlugin.getInstance();
        ShadowSensorManager shadow = shadowOf(sensors);
        for (int type : TYPES) {
            // The plug-in is expected to listen to every added type except the plain rotation
            // vector.
            assertEquals(type != Sensor.TYPE_ROTATION_VECTOR, shadow.hasListener(plugin, sensors.getDefaultSensor(type)));
        }
        assertTrue(plugin.GyroAvailable() && plugin.MagneticAvailable() && plugin.HasGameRotation());

        send(Sensor.TYPE_ACCELEROMETER, SECOND, 0.1f, 0.2f, 9.7f);
        send(Sensor.TYPE_GRAVITY, SECOND, 0f, 0f, 9.81f);
        send(Sensor.TYPE_MAGNETIC_FIELD, SECOND, 0f, 20f, -40f);
        send(Sensor.TYPE_GYROSCOPE, SECOND, 0.5f, -0.5f, 1f);
        assertArrayEquals(new float[] {0.1f, 0.2f, 9.7f}, plugin.Acceleration(), 1e-6f);
        assertArrayEquals(new float[] {0f, 0f, 9.81f}, plugin.Gravity(), 1e-6f);
        assertArrayEquals(new float[] {0f, 20f, -40f}, plugin.Magnetic(), 1e-6f);
        // Zero tolerance here because gyroscope rates are expected to pass through unfiltered.
        assertArrayEquals(new float[] {0.5f, -0.5f, 1f}, plugin.RotationRate(), 0f);
        assertEquals(SensorManager.SENSOR_STATUS_ACCURACY_HIGH, plugin.MagneticAccuracy());
    }

    @Test
    public void lowPassFilterBlendsByTheTimeBetweenReadingsWithinTenthToOne() {
        SensorPlugin plugin = SensorPlugin.getInstance();
        plugin.ResetFilter();
        // Traced blend weights: after ResetFilter the first reading, 10, counts whole. 0.1 s later
        // a 0 reading gives 5 (weight 0.5). 1 ms later it gives 4.5, since the weight does not
        // fall below 0.1. About 9.9 s later a reading of 2 is taken whole (weight 1).
        send(Sensor.TYPE_ACCELEROMETER, 10 * SECOND, 10f, 0f, 0f);
        assertEquals(10f, plugin.Acceleration()[0], 1e-5f);
        send(Sensor.TYPE_ACCELEROMETER, 10 * SECOND + SECOND / 10, 0f, 0f, 0f);
        assertEquals(5f, plugin.Acceleration()[0], 1e-5f);
        send(Sensor.TYPE_ACCELEROMETER, 10 * SECOND + SECOND / 10 + SECOND / 1000, 0f, 0f, 0f);
        assertEquals(4.5f, plugin.Acceleration()[0], 1e-5f);
        send(Sensor.TYPE_ACCELEROMETER, 20 * SECOND, 2f, 0f, 0f);
        assertEquals(2f, plugin.Acceleration()[0], 1e-5f);
    }

    @Test
    public void xAndYAreRemappedWhenTheNaturalOrientationDiffers() {
        // A 90° display rotation remaps device (x, y, z) to (y, -x, z), so (1, 2, 3) reads back as
        // (2, -1, 3) for all four vector sensors.
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        SensorPlugin plugin = SensorPlugin.getInstance();
        assertTrue(plugin.NeedToRemapOrientation());
        send(Sensor.TYPE_ACCELEROMETER, SECOND, 1f, 2f, 3f);
        send(Sensor.TYPE_GYROSCOPE, SECOND, 1f, 2f, 3f);
        send(Sensor.TYPE_MAGNETIC_FIELD, SECOND, 1f, 2f, 3f);
        send(Sensor.TYPE_GRAVITY, SECOND, 1f, 2f, 3f);
        float[] remapped = {2f, -1f, 3f};
        assertArrayEquals(remapped, plugin.Acceleration(), 1e-6f);
        assertArrayEquals(remapped, plugin.RotationRate(), 1e-6f);
        assertArrayEquals(remapped, plugin.Magnetic(), 1e-6f);
        assertArrayEquals(remapped, plugin.Gravity(), 1e-6f);
        // No rotation in the device frame is a quarter turn about z in the screen frame.
        send(Sensor.TYPE_GAME_ROTATION_VECTOR, SECOND, rotationVector(0, 0, 0, 1));
        // The identity rotation read through the remap becomes (0, 0, √½, √½).
        double h = Math.sqrt(0.5);
        assertQuaternion(new double[] {0, 0, h, h}, plugin.GyroRotation());
    }

    @Test
    public void rotationVectorBecomesAQuaternionBlendedBySlerp() {
        SensorPlugin plugin = SensorPlugin.getInstance();
        plugin.ResetFilter();
        double h = Math.sqrt(0.5);
        // A quarter turn about z is (0, 0, √½, √½).
        send(Sensor.TYPE_GAME_ROTATION_VECTOR, SECOND, rotationVector(Math.PI / 2, 0, 0, 1));
        assertQuaternion(new double[] {0, 0, h, h}, plugin.GyroRotation());
        // A three-zero reading 20 ms later means no rotation. The result keeps 0.7 of the quarter
        // turn, 63° about z, so the new reading moved the estimate 0.3 of the way along the arc.
        send(Sensor.TYPE_GAME_ROTATION_VECTOR, SECOND + SECOND / 50, 0f, 0f, 0f);
        double angle = Math.PI / 2 * 0.7;
        assertQuaternion(new double[] {0, 0, Math.sin(angle / 2), Math.cos(angle / 2)}, plugin.GyroRotation());
    }

    @Test
    public void gameRotationVectorOnceSeenWinsOverThePlainOne() {
        SensorPlugin plugin = SensorPlugin.getInstance();
        plugin.ResetFilter();
        // Clearing the flag and registering for the plain vector by hand stands in for a device
        // without game rotation, so a plain reading is used. Once a game reading arrives, the flag
        // is set again and later plain readings are ignored.
        plugin.hasGameRotation = false;
        sensors.registerListener(plugin, sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR), SensorManager.SENSOR_DELAY_GAME);
        double h = Math.sqrt(0.5);
        send(Sensor.TYPE_ROTATION_VECTOR, SECOND, rotationVector(Math.PI / 2, 1, 0, 0));
        assertQuaternion(new double[] {h, 0, 0, h}, plugin.GyroRotation());
        plugin.ResetFilter();
        send(Sensor.TYPE_GAME_ROTATION_VECTOR, SECOND, rotationVector(Math.PI / 2, 0, 1, 0));
        send(Sensor.TYPE_ROTATION_VECTOR, 2 * SECOND, rotationVector(Math.PI / 2, 1, 0, 0));
        assertTrue(plugin.HasGameRotation());
        assertQuaternion(new double[] {0, h, 0, h}, plugin.GyroRotation());
    }

    @Test
    public void quaternionFromMatrixOnEachBranch() {
        SensorPlugin plugin = SensorPlugin.getInstance();
        // The trace of a rotation matrix is 1 + 2cos(angle). At π/3 it is 2, which is positive. At
        // 2.8 rad it is about -0.88, and the x-, y- and z-heavy axes make each diagonal entry lead
        // in turn, covering every branch.
        double[][] axes = {{0, 0, 1}, {0.9, 0.3, 0.3}, {0.3, 0.9, 0.3}, {0.3, 0.3, 0.9}};
        double[] angles = {Math.PI / 3, 2.8, 2.8, 2.8};
        for (int i = 0; i < axes.length; i++) {
            float[] vector = rotationVector(angles[i], axes[i][0], axes[i][1], axes[i][2]);
            float[] matrix = new float[9];
            SensorManager.getRotationMatrixFromVector(matrix, vector);
            double[] q = new double[4];
            plugin.QuaternionFromMatrix(q, matrix);
            // The quaternion is compared with the vector it came from. Its w, cos(angle/2), is
            // positive for angles below π (cos 1.4 ≈ 0.17), so the sign cannot flip.
            assertQuaternion(new double[] {vector[0], vector[1], vector[2], vector[3]}, q);
        }
    }

    @Test
    public void slerpTakesTheShorterArc() {
        SensorPlugin plugin = SensorPlugin.getInstance();
        double h = Math.sqrt(0.5);
        double[] q = new double[4];
        // The target (0, 0, -√½, -√½) is a quarter turn about z with its sign flipped, so the dot
        // product with the start is negative. Taking the shorter arc makes the midpoint an eighth
        // turn, (0, 0, sin π/8, cos π/8).
        plugin.QuaternionSlerp(new double[] {0, 0, 0, 1}, new double[] {0, 0, -h, -h}, 0.5, q);
        assertQuaternion(new double[] {0, 0, Math.sin(Math.PI / 8), Math.cos(Math.PI / 8)}, q);
        // Nearly equal inputs must still give their midpoint within the 1e-4 tolerance.
        plugin.QuaternionSlerp(new double[] {0, 0, 0, 1}, new double[] {0, 0, 0.01, 1}, 0.5, q);
        assertQuaternion(new double[] {0, 0, 0.005, 1}, q);
    }

    @Test
    public void headingFromGravityAndMagneticFieldPlusDeclination() {
        SensorPlugin plugin = SensorPlugin.getInstance();
        send(Sensor.TYPE_MAGNETIC_FIELD, SECOND, 20f, 0f, -40f);
        // A magnetic reading alone leaves the heading at 0. A -90° heading appears only once
        // gravity has also arrived.
        assertEquals(0f, plugin.Heading(), 0f);
        send(Sensor.TYPE_GRAVITY, SECOND, 0f, 0f, 9.81f);
        assertEquals(-90f, plugin.Heading(), 0.01f);

        // The arguments are longitude, latitude, altitude, checked against
        // GeomagneticField(latitude, longitude, altitude). The declination here exceeds 10°, and
        // the heading becomes the magnetic heading plus it.
        plugin.RefreshDeclination(-122.3f, 47.6f, 50f);
        float declination = plugin.MagneticDeclination();
        assertEquals(new GeomagneticField(47.6f, -122.3f, 50f, System.currentTimeMillis()).getDeclination(), declination, 0.01f);
        assertTrue(declination > 10f);
        assertEquals(-90f + declination, plugin.Heading(), 0.01f);

        plugin.Stop();
        // After Stop, refreshing at (0, 0, 0) changes neither the declination nor the heading.
        plugin.RefreshDeclination(0f, 0f, 0f);
        assertEquals(-90f + declination, plugin.Heading(), 0.01f);
    }

    @Test
    public void stopDropsListenersAndResumeRestartsFiltersFromTheirSeeds() {
        SensorPlugin plugin = SensorPlugin.getInstance();
        send(Sensor.TYPE_ACCELEROMETER, SECOND, 1f, 2f, 3f);
        // Stop removes every listener and sets MagneticAccuracy to -1. The later reading is
        // therefore never delivered, and acceleration keeps (1, 2, 3).
        plugin.Stop();
        assertFalse(shadowOf(sensors).hasListener(plugin));
        assertEquals(-1, plugin.MagneticAccuracy());
        send(Sensor.TYPE_ACCELEROMETER, 2 * SECOND, 7f, 7f, 7f);
        assertArrayEquals(new float[] {1f, 2f, 3f}, plugin.Acceleration(), 0f);

        // Resume re-registers and reseeds the filters: each vector reads (0, 0, -1) and the
        // rotation is the identity. The first reading after that counts whole, giving (4, 5, 6).
        plugin.Resume();
        assertTrue(shadowOf(sensors).hasListener(plugin, sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)));
        assertArrayEquals(new float[] {0f, 0f, -1f}, plugin.Acceleration(), 0f);
        assertArrayEquals(new float[] {0f, 0f, -1f}, plugin.Gravity(), 0f);
        assertArrayEquals(new float[] {0f, 0f, -1f}, plugin.Magnetic(), 0f);
        assertArrayEquals(new double[] {0, 0, 0, 1}, plugin.GyroRotation(), 0);
        send(Sensor.TYPE_ACCELEROMETER, 3 * SECOND, 4f, 5f, 6f);
        assertArrayEquals(new float[] {4f, 5f, 6f}, plugin.Acceleration(), 0f);
    }

    @Test
    public void locationUpdatesKeepTheDeclinationCurrentUntilStopped() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SensorPlugin plugin = SensorPlugin.getInstance();
        plugin.StartLocationManager();
        LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        assertTrue(shadowOf(locations).getLocationUpdateListeners().contains(plugin.locationListener));

        Location place = new Location(LocationManager.GPS_PROVIDER);
        place.setLatitude(47.6);
        place.setLongitude(-122.3);
        place.setAltitude(50);
        shadowOf(locations).simulateLocation(place);
        // Location updates are handled on the plug-in's own handler thread, so that thread's
        // looper is drained before the declination is read.
        shadowOf(plugin.handlerThread.getLooper()).idle();
        float expected = new GeomagneticField(47.6f, -122.3f, 50f, System.currentTimeMillis()).getDeclination();
        assertEquals(expected, plugin.MagneticDeclination(), 0.01f);

        plugin.StopLocationManager();
        assertFalse(shadowOf(locations).getLocationUpdateListeners().contains(plugin.locationListener));
        // StopLocationManager must remove the listener and end the handler thread. The join waits
        // up to five seconds for it to exit.
        plugin.handlerThread.join(5000);
        assertFalse(plugin.handlerThread.isAlive());
    }

    @Test
    public void locationWithoutPermissionIsOnlyLogged() {
        SensorPlugin plugin = SensorPlugin.getInstance();
        // Without the permission, no listener is registered, no exception escapes, and the
        // declination stays 0.
        plugin.StartLocationManager();
        LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        assertFalse(shadowOf(locations).getLocationUpdateListeners().contains(plugin.locationListener));
        assertEquals(0f, plugin.MagneticDeclination(), 0f);
    }
}
