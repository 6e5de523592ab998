/*
 * Exercises each plug-in once under Robolectric and prints the results to standard output instead
 * of asserting them. An activity is built and set as UnityPlayer.currentActivity before any
 * plug-in is made. The run then formats one epoch second and gets two patterns, registers a fake
 * camera and asks for its field of view, and drives a text field through a printing callback. It
 * checks the storage permission with no grant, and finally feeds one gravity and one magnetic
 * reading to the compass singleton before and after setting a declination. Locale and zone are not
 * pinned here, so the printed date and times follow the machine's defaults.
 */
package com.norrino;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.util.SizeF;

import com.norrino.common.obbaccesspermissionplugin.ObbPermissionFragment;
import com.norrino.edittext.EditTextPlugin;
import com.norrino.edittext.EditTextPluginCallback;
import com.norrino.gyrocompass.SensorPlugin;
import com.norrino.mediumdateformatplugin.MediumDateFormatPlugin;
import com.norrino.plugin.Camera;
import com.norrino.timeformatplugin.TimeFormatPlugin;
import com.ralbelio.common.DateTimeFormatter;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowSensor;

/**
 * The game's part, played once under Robolectric: sets the activity as Unity's player would and
 * calls each plug-in the way a script does, printing what comes back. Run it by name (README).
 */
@RunWith(RobolectricTestRunner.class)
public class PluginsExample {
    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Every test setup in this document assigns this static before creating a plug-in, and so
        // does this run.
        UnityPlayer.currentActivity = activity;

        // This value fits in an int. Unlike in FormatPluginsTest, its output depends on the
        // unpinned default zone.
        int seconds = 1700000000;
        System.out.println("Epoch second " + seconds + ": date " + new MediumDateFormatPlugin().GetDate(seconds)
                + ", short time " + new TimeFormatPlugin().GetTimeShort(seconds)
                + ", medium time " + new TimeFormatPlugin().GetTimeLong(seconds));
        System.out.println("Medium date pattern: " + new MediumDateFormatPlugin().GetPattern()
                + "; medium date with short time: " + DateTimeFormatter.GetPattern(2, 1));

        // Builds a camera with one 4.0 mm focal length and a 6.4 by 4.8 mm sensor, then registers
        // it under the id "0" with the shadow camera manager.
        CameraCharacteristics lens = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(lens).set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[] {4.0f});
        shadowOf(lens).set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, new SizeF(6.4f, 4.8f));
        shadowOf(activity.getApplicationContext().getSystemService(CameraManager.class)).addCamera("0", lens);
        // FieldOfView is given the label "Camera 0", not the id "0" used for registration.
        System.out.println("Camera 0 (4.0 mm lens, 6.4 mm sensor): field of view " + new Camera().FieldOfView("Camera 0") + " degrees");

        EditTextPlugin field = new EditTextPlugin();
        // Each callback event is printed indented, so it appears under the "Text field:" heading
        // in the order it fires.
        field.Init(new EditTextPluginCallback() {
            public void onTextChanged(String text) { System.out.println("  onTextChanged: " + text); }
            public void onFocusChanged(boolean isFocus) { System.out.println("  onFocusChanged: " + isFocus); }
            public void onReturn() { System.out.println("  onReturn"); }
        });
        System.out.println("Text field:");
        field.SetVisibility(true);
        field.SetText("Hello from the game");
        field.TurnKeyboard(true);
        // The caret is expected at the end of the text, as EditTextPluginTest asserts after
        // SetText. For "Hello from the game" that is 5+1+4+1+3+1+4 = 19.
        System.out.println("  GetText: " + field.GetText() + ", caret at " + field.GetSelectionStart());

        ObbPermissionFragment permission = ObbPermissionFragment.getInstance();
        // Drains the main looper after getInstance, as ObbPermissionFragmentTest does, so the
        // fragment's queued setup has run before it is asked to check.
        shadowOf(Looper.getMainLooper()).idle();
        boolean granted = permission.checkPermissionsAndShowAlert();
        // With storage not granted a dialog is expected. The null check keeps the print from
        // failing if none was shown, for example when the permission is already granted.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("Storage permission granted: " + granted + "; dialog showing: " + permission.alertIsShowing()
                + (dialog == null ? "" : ", saying: " + shadowOf(dialog).getMessage()));

        SensorManager sensors = (SensorManager) activity.getSystemService(Activity.SENSOR_SERVICE);
        // Only gravity and magnetic sensors are added here. They are added before the compass
        // singleton is fetched, matching the order the sensor tests use.
        Sensor gravity = ShadowSensor.newInstance(Sensor.TYPE_GRAVITY);
        Sensor magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sensors).addSensor(gravity);
        shadowOf(sensors).addSensor(magnetic);
        SensorPlugin compass = SensorPlugin.getInstance();
        // ResetFilter makes the next reading count in full, as the low-pass test shows, so the
        // single readings below set the values directly.
        compass.ResetFilter();
        // Both readings share the 1 s timestamp (in nanoseconds), so neither is blended against an
        // earlier time step.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(gravity, new float[] {0f, 0f, 9.81f}).setTimestamp(1_000_000_000L).build(), gravity);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetic, new float[] {-14f, 14f, -40f}).setTimestamp(1_000_000_000L).build(), magnetic);
        // The declination is still zero at this point (see locationWithoutPermissionIsOnlyLogged),
        // so this first heading is magnetic.
        System.out.println("Compass, flat, field (-14, 14, -40) uT: heading " + compass.Heading() + " degrees");
        // The arguments go longitude first, then latitude, then altitude, as the printed "47.6 N
        // 122.3 W" and the sensor test's GeomagneticField(47.6, -122.3, 50) comparison show.
        compass.RefreshDeclination(-122.3f, 47.6f, 50f);
        System.out.println("At 47.6 N 122.3 W: declination " + compass.MagneticDeclination() + ", heading " + compass.Heading() + " degrees");
    }
}
