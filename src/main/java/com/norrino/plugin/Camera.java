/*
 * Finds the horizontal field of view, in degrees, of the camera whose label matches the given
 * name, using the Camera2 service reached through Unity's current activity. The result is 0 below
 * Lollipop, when no camera matches, or when camera access fails.
 */
package com.norrino.plugin;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.util.SizeF;

import com.unity3d.player.UnityPlayer;

public class Camera {
	
    private static final String TAG = "Unity";

    public float FieldOfView(String name) {
        float fov = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CameraManager camera_manager = (CameraManager) UnityPlayer.currentActivity.getApplicationContext().getSystemService(Context.CAMERA_SERVICE);

            try {
                String[] camera_ids = camera_manager.getCameraIdList();
                for(String camera_id : camera_ids)
                {
                    // Labels are "Camera " followed by the camera id, so "Camera 0" selects id
                    // "0".
                    if (("Camera " + camera_id).equals(name))
                    {
                        CameraCharacteristics characteristics = camera_manager.getCameraCharacteristics(camera_id);
                        // Only the first listed focal length is used, in millimetres like the
                        // sensor size.
                        float focal_length = (characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS))[0];
                        SizeF sensor_size = characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
                        float sensor_width = sensor_size.getWidth();
                        float sensor_height = sensor_size.getHeight();
                        // The angle is 2·atan(width / (2·focal)); for example, a 6.4 mm wide
                        // sensor and a 4 mm lens give 2·atan(0.8) ≈ 1.35 rad ≈ 77.3 degrees.
                        float horizontal_fov = (float)(2.0d * Math.atan(sensor_width / (focal_length * 2)));
                        float vertical_fov = (float)(2.0d * Math.atan(sensor_height / (focal_length * 2)));
                        // horizontal field of view converted from radians to degrees
                        fov = (float)((180.0f * horizontal_fov) / Math.PI);
                        return fov;
                    }
                }
            } catch (CameraAccessException e) {
                // After the stack trace is printed, the method falls through and returns 0.
                e.printStackTrace();
            }
        }
        return fov;
    }

}
