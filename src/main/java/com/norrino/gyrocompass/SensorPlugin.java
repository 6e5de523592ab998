/*
 * Fuses Android motion, magnetic and location data into smoothed readings that a Unity scene reads
 * through one shared instance. Sensor callbacks remap the axes when the display's natural
 * orientation is landscape, then blend each sample into the stored arrays with a time-based
 * weight. Rotation-vector samples become a quaternion that is slerped towards each new frame.
 * Heading() combines the filtered gravity and magnetic vectors with a declination that location
 * updates refresh. Stop, Resume and ResetFilter clear the per-sensor timestamps, so the next
 * sample of each sensor replaces its stored value instead of blending into it.
 */
package com.norrino.gyrocompass;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;

/**
 * One instance serves all callers; sensor callbacks and the getters share the arrays below without
 * locking.
 */
public class SensorPlugin implements SensorEventListener {

	protected final static String LogTag = "SensorPlugin";

	/**
	 * Created lazily by getInstance, which needs UnityPlayer.currentActivity to be set before its
	 * first call.
	 */
	private static SensorPlugin instance;
	
	HandlerThread handlerThread;
    private Looper looper;
	
	/**
	 * Orientation quaternion stored as x, y, z, w, with w at index 3; ResetFilter sets it to the
	 * identity (0, 0, 0, 1).
	 */
	double[] gyro = new double [4];
    float[] acceleration = new float[3];
	float[] magnetic = new float[3];
	float[] gravity = new float[3];
    /**
     * Raw gyroscope rates, copied without filtering.
     */
    float[] rotationRate = new float[3];
    float heading;
    float magneticDeclination;

    State state = new State();
    /**
     * Per-sensor timestamps in seconds of the last sample blended in; a value of 0 makes
     * filterValue give the next sample full weight.
     */
    public class State {
        public int magneticAccuracy;
        public double magneticTime;
        public double gyroTime;
        public double gravityTime;
        public double accelerationTime;
        public void Reset()
        {
            // -1 marks that no magnetic accuracy has been reported since the reset.
            magneticAccuracy = -1;
            magneticTime = 0.0;
            gyroTime = 0.0;
            gravityTime = 0.0;
            accelerationTime = 0.0;
        }
    }

    /**
     * Set again on the first game-rotation event; once true, plain rotation-vector events are
     * ignored.
     */
    boolean hasGameRotation = false;
	boolean gyroAvailable = false;
	boolean magneticAvailable = false;
	Criteria criteria;
    boolean needToRemapOrientation = false;
	
		
	private SensorManager mSensorManager = null;
	LocationManager locationManager = null;
    private SensorPlugin() {
        mSensorManager = (SensorManager)UnityPlayer.currentActivity.getSystemService(Context.SENSOR_SERVICE);
        RegisterListeners();
        // Checked once here; Resume does not check it again, so a later display rotation keeps the
        // first result.
        needToRemapOrientation = NeedToRemapOrientation();
    }

    static public SensorPlugin getInstance() {
        if (instance == null) {
            instance = new SensorPlugin();
        }
        return instance;
    }

    private void RegisterListeners(){
        // Registration results for accelerometer, gyroscope and gravity are only logged; nothing
        // else reads them.
        boolean acceleration = mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
        if(!acceleration) Log.i(LogTag, "fail register TYPE_ACCELEROMETER");
        boolean gyro = mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), SensorManager.SENSOR_DELAY_GAME);
        if(!gyro) Log.i(LogTag, "fail register TYPE_GYROSCOPE");
        magneticAvailable = mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_GAME);
        if(!magneticAvailable) Log.i(LogTag, "fail register TYPE_MAGNETIC_FIELD");
        hasGameRotation = mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR), SensorManager.SENSOR_DELAY_GAME);
        // Rotation input counts as available if the game rotation vector registers, or if the
        // plain rotation vector registers as the fallback.
        gyroAvailable = hasGameRotation;
        if(!gyroAvailable) {
            Log.i(LogTag, "fail register TYPE_GAME_ROTATION_VECTOR");
            gyroAvailable = mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR), SensorManager.SENSOR_DELAY_GAME);
            if(!gyroAvailable) Log.i(LogTag, "fail register TYPE_ROTATION_VECTOR");
        }

        boolean gravity = mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY), SensorManager.SENSOR_DELAY_GAME);
        if(!gravity) Log.i(LogTag, "fail register TYPE_GRAVITY");
    }

    private void UnregisterListeners() {
        if(mSensorManager != null) {
            mSensorManager.unregisterListener(this);
        }
    }


    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Only the magnetic sensor's accuracy is tracked; changes on other sensors are ignored.
        switch(sensor.getType()) {
            case Sensor.TYPE_MAGNETIC_FIELD:
                if( state.magneticAccuracy != accuracy) {
                    Log.i(LogTag, String.format("onAccuracyChanged old: %d new :%d", state.magneticAccuracy, accuracy));
                }
                state.magneticAccuracy = accuracy;
                break;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
	    switch(event.sensor.getType()) {
	        case Sensor.TYPE_ACCELEROMETER:
                float tmpValues [] = new float [3];
                // The remap turns (x, y, z) into (y, -x, z), a 90° turn about z, so that
                // landscape-natural devices report axes like portrait-natural ones.
                if(needToRemapOrientation) {
                    tmpValues[0] = event.values[1];
                    tmpValues[1] = -event.values[0];
                    tmpValues[2] = event.values[2];
                } else {
                    System.arraycopy(event.values, 0, tmpValues, 0, tmpValues.length);
                }
                // Event timestamps are in nanoseconds; seconds are used so that filterValue's rate
                // constant is per second.
                double t = event.timestamp / 1e9;
                double bAcceleration = filterValue(state.accelerationTime, t, 5.0);
                for (int i = 0; i < 3; ++i)
                    acceleration[i] = (float) (acceleration[i] *(1.0- bAcceleration) + tmpValues[i] * bAcceleration);
                state.accelerationTime = t;
            break;
            case Sensor.TYPE_GYROSCOPE:
                if(needToRemapOrientation) {
                    rotationRate[0] = event.values[1];
                    rotationRate[1] = -event.values[0];
                    rotationRate[2] = event.values[2];
                } else {
                    System.arraycopy(event.values, 0, rotationRate, 0, rotationRate.length);
                }
                break;
            case Sensor.TYPE_MAGNETIC_FIELD:
                if( state.magneticAccuracy != event.accuracy) {
                    Log.i(LogTag, String.format("onSensorChanged old: %d new :%d", state.magneticAccuracy, event.accuracy));
                }
                tmpValues = new float [3];
                if(needToRemapOrientation) {
                    tmpValues[0] = event.values[1];
                    tmpValues[1] = -event.values[0];
                    tmpValues[2] = event.values[2];
                } else {
                    System.arraycopy(event.values, 0, tmpValues, 0, tmpValues.length);
                }
                t = event.timestamp / 1e9;
                double b = filterValue(state.magneticTime, t, 5.0);
                for (int i = 0; i < 3; ++i)
                    magnetic[i] = (float) (magnetic[i] * (1.0 - b) + tmpValues[i] * b);
                state.magneticTime = t;
                // Accuracy is stored after the comparison so the log line above reports the old
                // and new values.
                state.magneticAccuracy = event.accuracy;
                break;
            case Sensor.TYPE_GAME_ROTATION_VECTOR:
                if(event.sensor.getType() == Sensor.TYPE_GAME_ROTATION_VECTOR) {
                    hasGameRotation = true;
                }
                // falls through: both rotation vector types share the processing below
            case Sensor.TYPE_ROTATION_VECTOR:
                // A plain rotation-vector event is dropped once game rotation events have been
                // seen, so only one source drives the quaternion.
                if(event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR && hasGameRotation) break;
                float[] values = new float[3];
                // Only x, y, z are copied; getRotationMatrixFromVector then derives w from the
                // unit-length constraint.
                System.arraycopy(event.values, 0, values, 0, values.length);
                float[] Rot = new float[9];
                SensorManager.getRotationMatrixFromVector(Rot, values);
                if(needToRemapOrientation) {
                    float[] Rot_out = new float[9];
                    // The matrix's x axis becomes -Y and its y axis becomes X, matching the (y,
                    // -x, z) vector remap used by the other sensors.
                    boolean correct = SensorManager.remapCoordinateSystem(Rot, SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_X, Rot_out);
                    if(!correct) {
                        Log.i(LogTag, "remap fail " + Rot.length + " " + Rot_out.length);
                    }
                    // Even when the remap reports failure, Rot_out still replaces Rot.
                    System.arraycopy(Rot_out, 0, Rot, 0, Rot_out.length);
                }
                double[] gyroNewFrame = new double[4];
                QuaternionFromMatrix(gyroNewFrame, Rot);
                t = event.timestamp / 1e9;
                // Rate 15 lets the quaternion follow faster than the vectors, which use 5: at 50
                // Hz (dt 0.02 s) the weight is 0.3 instead of 0.1.
                double aGyro = filterValue(state.gyroTime, t, 15);
                // q1 and the output are the same array, which works because each output component
                // reads only its own index of q1.
                QuaternionSlerp(gyro, gyroNewFrame, aGyro, gyro);
                state.gyroTime = t;
                break;
            case Sensor.TYPE_GRAVITY:
                tmpValues = new float[3];
                if(needToRemapOrientation) {
                    tmpValues[0] = event.values[1];
                    tmpValues[1] = -event.values[0];
                    tmpValues[2] = event.values[2];
                } else {
                    System.arraycopy(event.values, 0, tmpValues, 0, tmpValues.length);
                }
                t = event.timestamp / 1e9;
                double bGravity = filterValue(state.gravityTime, t, 5.0);
                for (int i = 0; i < 3; ++i)
                    gravity[i] = (float) (gravity[i] *(1.0- bGravity) + tmpValues[i] * bGravity);
                state.gravityTime = t;
                break;

        }
    }

    /**
     * Weight for the new sample is rate times elapsed seconds, kept between 0.1 and 1.0. Example:
     * prev 100.00, x 100.02, rate 5 gives 0.1, and 100.50 gives 1.0. After a reset prev is 0, so
     * any x above 1/rate seconds gives 1.0. A non-positive timestamp also gives 1.0.
     */
    double filterValue(double prev, double x, double timeToReachTarget)
    {
        if (x > 0) {
            double a = Math.max(0.1, timeToReachTarget * (x - prev));
            a = Math.min(1.0, a);
            return a;
        }
        return 1.0;
    }

	/**
	 * Filtered values are kept while stopped; only the timestamps and accuracy are cleared, so the
	 * first samples after restart replace them.
	 */
	public void Stop()
    {
        UnregisterListeners();
        state.Reset();
    }

    public void Resume()
    {
        // Unregistering first keeps the listener from being registered twice for the same sensors.
        UnregisterListeners();
        ResetFilter();
        RegisterListeners();
    }

	public void StartLocationManager() {
        locationManager = (LocationManager) UnityPlayer.currentActivity.getSystemService(Context.LOCATION_SERVICE);
        // Define the criteria how to select the location provider
        criteria = new Criteria();
        // The criteria ask for fine accuracy with altitude, because the altitude is passed on to
        // the declination model.
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setPowerRequirement(Criteria.POWER_MEDIUM);
        criteria.setSpeedRequired(false);
        criteria.setAltitudeRequired(true);
        criteria.setBearingRequired(false);
    	try {
	        // Location callbacks run on this thread's looper rather than the caller's, so
	        // RefreshDeclination writes magneticDeclination from that thread.
	        handlerThread = new HandlerThread("SensorLocation");
	        handlerThread.start();
	        looper = handlerThread.getLooper();
	        // Updates come at most every 1000 ms and only after 100 m of movement, since
	        // declination changes slowly with position.
	        locationManager.requestLocationUpdates(1000, 100, criteria, locationListener, looper);
    	} catch(Exception e) {
            // Failures, such as a missing location permission, are only logged, leaving
            // declination at its last value.
            Log.e(LogTag, e.getLocalizedMessage());
        }
    }
 
    public void StopLocationManager() {
        if(locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
        if(looper != null) {
        	looper.quit();
        }
        if(handlerThread != null) {
        	handlerThread.quit();
        }
        locationManager = null;
    }    
    
	LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // GeomagneticField takes latitude before longitude; RefreshDeclination's parameters
            // are longitude first and reorder them.
            RefreshDeclination((float) location.getLongitude(), (float) location.getLatitude(), (float) location.getAltitude());
        }
        @Override
        public void onProviderDisabled(String provider) {
        	Log.i(LogTag, provider + " disabled");
        }
        @Override
        public void onProviderEnabled(String provider) {
        	Log.i(LogTag, provider + " enabled");
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        	Log.i(LogTag, provider + " " + status);
        }
    };
    
    /**
     * Vectors start at (0, 0, -1) and the quaternion at the identity; the cleared timestamps make
     * the first real samples overwrite them fully.
     */
    public void ResetFilter() {
        state.Reset();
    	gyro[0] = 0;
    	gyro[1] = 0;
    	gyro[2] = 0;
    	gyro[3] = 1;

    	acceleration[0] = 0;
    	acceleration[1] = 0;
    	acceleration[2] = -1;
    	
    	magnetic[0] = 0;
    	magnetic[1] = 0;
    	magnetic[2] = -1;

    	gravity[0] = 0;
    	gravity[1] = 0;
    	gravity[2] = -1;

    }
 
    /**
     * Getters return the live arrays, so callers see later updates and any writes they make change
     * the filter state.
     */
    public double [] GyroRotation() { return gyro; }
    public boolean GyroAvailable() {return gyroAvailable;}
    public boolean HasGameRotation() {return hasGameRotation;}
    
    public boolean MagneticAvailable() {return magneticAvailable;}
    public float [] Magnetic() {return magnetic; }
    public float [] Acceleration() { return acceleration; }
    public float [] Gravity() { return gravity; }
    public float Heading() {
        // gravityTime is 0 until a gravity sample arrives after a reset; until then, and when
        // getRotationMatrix rejects the vectors, the last heading is returned.
        if (state.gravityTime > 0) {
            float[] RotationMatrix = new float[9];
            float[] InclinationMatrix = new float[9];
            if (SensorManager.getRotationMatrix(RotationMatrix, InclinationMatrix, gravity, magnetic)) {
                float[] Orientation = new float[3];
                SensorManager.getOrientation(RotationMatrix, Orientation);
                // Azimuth minus roll, converted to degrees, plus the declination, which moves the
                // magnetic bearing towards true north.
                heading = (float)Math.toDegrees(Orientation[0] - Orientation[2]) + magneticDeclination;
            }
        }
		return heading;
	}
	
	public float MagneticDeclination() { return magneticDeclination; }
    public float [] RotationRate() { return rotationRate; }
	
	public State SensorState() { return state; }
	public int MagneticAccuracy() { return state.magneticAccuracy; }
	
	public void RefreshDeclination(float longitude, float latitude, float altitude) {
		// The model is evaluated at the current wall-clock time; the declination is in degrees,
		// positive east.
		GeomagneticField gmField = new GeomagneticField(latitude, longitude, altitude, System.currentTimeMillis());
		magneticDeclination = gmField.getDeclination();
	}

	public boolean NeedToRemapOrientation() {
        WindowManager windowManager = (WindowManager) UnityPlayer.currentActivity.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // The display's aspect ratio gives its current orientation, and the rotation gives how far
        // it has turned from natural. Landscape at 0° or 180°, or portrait at 90° or 270°, means
        // the natural orientation is landscape.
        int orientationType = size.x > size.y ? Configuration.ORIENTATION_LANDSCAPE: Configuration.ORIENTATION_PORTRAIT;
        int rotation = display.getRotation();
        Log.i(LogTag, "NeedToRemapOrientation " + orientationType + " " + rotation);
        return (orientationType == Configuration.ORIENTATION_LANDSCAPE && (rotation == Surface.ROTATION_0 || rotation  == Surface.ROTATION_180)) ||
                (orientationType == Configuration.ORIENTATION_PORTRAIT && (rotation ==  Surface.ROTATION_90 || rotation  == Surface.ROTATION_270));
    }
	
	/**
	 * Converts a row-major 3x3 rotation matrix into an x, y, z, w quaternion. It uses the branch
	 * whose square root argument is largest, which keeps the divisor s away from zero.
	 */
	void QuaternionFromMatrix(double [] q, float [] rot){
        double w2 = rot[0] + rot[4] + rot[8];
		// Positive trace: w is the largest component, so it is computed first. The identity matrix
		// gives w2 = 3, s = 4 and q = (0, 0, 0, 1).
		if (w2 > 0.0) { 
			double s = 2.0 * Math.sqrt(1.0 + w2); // S=4*qw 
			q[3] = 0.25 * s; 
			q[0] = (rot[7] - rot[5]) / s; 
			q[1] = (rot[2] - rot[6]) / s; 
			q[2] = (rot[3] - rot[1]) / s; 
		} else {
			// Picks the largest diagonal entry; that axis's component is taken from the square
			// root and the others are divided by s.
			int i = rot[0] > rot[4] & rot[0] > rot[8] ? 0 : rot[4] > rot[8] ? 1: 2;
			switch(i){
			case 0: {
				double s = 2.0 * Math.sqrt(1.0 + rot[0] - rot[4] - rot[8]);
				q[0] = 0.25 * s;
				q[3] = (rot[7] - rot[5]) / s;
				q[1] = (rot[1] + rot[3]) / s; 
				q[2] = (rot[2] + rot[6]) / s; 
				break;
			}
			case 1: {
				double s = 2.0 * Math.sqrt(1.0 + rot[4] - rot[0] - rot[8]);
				q[3] = (rot[2] - rot[6]) / s;
				q[0] = (rot[1] + rot[3]) / s; 
				q[1] = 0.25 * s;
				q[2] = (rot[5] + rot[7]) / s; 
				break;
			}
			default: {
				double s = 2.0 * Math.sqrt(1.0 + rot[8] - rot[0] - rot[4]);
				q[3] = (rot[3] - rot[1]) / s;
				q[0] = (rot[2] + rot[6]) / s; 
				q[1] = (rot[5] + rot[7]) / s; 
				q[2] = 0.25 * s;
				break;
			}
			}
		}
		// w is recomputed from the other three so the quaternion has unit length, keeping the sign
		// of w from the branch above.
		q[3] = Math.signum(q[3])*Math.sqrt(Math.max(0.0, 1.0 - q[0]*q[0] - q[1]*q[1] - q[2]*q[2]));
	}
	
	/**
	 * Interpolates from q1 towards q2 by fraction t and writes to q. At t 0 the result is q1 and
	 * at t 1 it is q2 along the shorter arc.
	 */
	void QuaternionSlerp(double [] q1, double [] q2, double t, double [] q) {
		double [] q2C = new double [4];
		double dot = q1[0]*q2[0] + q1[1]*q2[1] + q1[2]*q2[2] + q1[3]*q2[3];
		// q and -q are the same rotation; flipping q2 when the dot product is negative makes the
		// blend take the shorter path.
		if (dot < 0.0) {
			dot = -dot;
			q2C[0] = -q2[0];
			q2C[1] = -q2[1];
			q2C[2] = -q2[2];
			q2C[3] = -q2[3];
		} else {
			q2C[0] = q2[0];
			q2C[1] = q2[1];
			q2C[2] = q2[2];
			q2C[3] = q2[3];
		}
		double a1, a2;
		// When the angle is tiny, sin(o) nears zero, so a linear blend replaces the slerp weights
		// to avoid dividing by a near-zero value.
		if ((1.0 - dot) > 0.01) {
			double o = Math.acos(dot);
			double so = Math.sin(o);
			a1 = Math.sin((1.0 - t)*o) / so;
			a2 = Math.sin(t*o) / so;
		} else {
			a1 = 1.0 - t;
			a2 = t;
		}
		q[0] = a1 * q1[0] + a2 * q2C[0];
		q[1] = a1 * q1[1] + a2 * q2C[1];
		q[2] = a1 * q1[2] + a2 * q2C[2];
		q[3] = a1 * q1[3] + a2 * q2C[3];
	}
	}
