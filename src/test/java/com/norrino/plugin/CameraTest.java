/*
 * Checks the plug-in's horizontal field-of-view lookup against one fake camera, "0", registered
 * through Robolectric shadows before each test. One test checks the angle computed from the lens
 * and sensor data; the other checks that a name matching no camera gives zero.
 */
package com.norrino.plugin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.SizeF;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCameraCharacteristics;

/** A camera's horizontal field of view. */
@RunWith(RobolectricTestRunner.class)
public class CameraTest {
    @Before
    public void registerCamera() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The plug-ins read the host activity from this field, so it is set before any Camera
        // call.
        UnityPlayer.currentActivity = activity;
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        // Two focal lengths are listed so the test shows only the first, 4 mm, is used.
        shadowOf(characteristics).set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[] {4.0f, 6.0f});
        shadowOf(characteristics).set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, new SizeF(6.4f, 4.8f));
        CameraManager manager = activity.getApplicationContext().getSystemService(CameraManager.class);
        shadowOf(manager).addCamera("0", characteristics);
    }

    @Test
    public void fieldOfViewFromFirstFocalLengthAndSensorWidth() {
        // 2·atan(6.4 / (2·4)) = 2·atan(0.8) ≈ 77.32 degrees.
        assertEquals(77.32, new Camera().FieldOfView("Camera 0"), 0.01);
    }

    @Test
    public void nameMatchingNoCameraGivesZero() {
        Camera camera = new Camera();
        // "Camera 1" names an unregistered id, and "0" lacks the "Camera " form, so both give 0.
        assertEquals(0f, camera.FieldOfView("Camera 1"), 0f);
        assertEquals(0f, camera.FieldOfView("0"), 0f);
    }
}
