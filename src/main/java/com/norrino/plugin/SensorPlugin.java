/*
 * Collects accelerometer, gyroscope, magnetometer, gravity and rotation-vector readings for the
 * Unity activity and exposes the latest values through getters. A lazily created singleton
 * registers its listeners in the constructor, and onSensorChanged writes into shared arrays that
 * the getters return by reference, so callers see each later update. When NeedToRemapOrientation,
 * evaluated once at construction, returns true, the x and y axes of every reading are swapped. An
 * optional location listener on its own HandlerThread supplies a magnetic declination that is
 * added to the heading. Stop and Resume unregister and re-register the listeners, and Resume also
 * resets the filter state.
 */
package com.norrino.plugin;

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

public class SensorPlugin implements SensorEventListener{
		
	protected static final String LogTag = "SensorPlugin";
		
	/**
	 * Single shared instance, created by getInstance.
	 */
	private static SensorPlugin instance = null;

	/**
	 * Smoothed orientation quaternion stored as x, y, z, w. It holds all zeros until Resume or
	 * ResetFilter sets it to identity (0, 0, 0, 1).
	 */
	double[] gyro = new double[4];
	
	/**
	 * Accelerometer reading smoothed with a time-scaled moving average.
	 */
	float[] acceleration =  new float[3];
	
	/**
	 * Magnetometer reading smoothed with a fixed 0.1 weight per sample.
	 */
	float[] magnetic =  new float[3];

	/**
	 * Latest gravity reading, with no smoothing.
	 */
	float[] gravity =  new float[3];
	
	/**
	 * Latest gyroscope reading, with no smoothing.
	 */
	float[] rotationRate = new float[3];
	
	/**
	 * Azimuth in degrees, wrapped into 0 to 360.
	 */
	float heading;
	
	/**
	 * Declination in degrees, written by the location listener thread and read in onSensorChanged.
	 */
	float magneticDeclination;
	
	/**
	 * Set to true only when the gyroscope listener registered.
	 */
	boolean gyroAvailable = false;
	
	State state = new State();
	
	/**
	 * Accuracy and timestamp data returned by SensorState as the live object, not a copy.
	 */
	public class State {
		public float headingAccuracy;
		public double headingTime;
		public double motionTime;
		public int magneticAccuracy;

		public void Reset()
		{
			// A value of -1 means that no accuracy has been reported since the last reset.
			magneticAccuracy = -1;	
			headingAccuracy = -1.0f;
			motionTime = 0.0;
			headingTime = 0.0;
		}
	}

	/**
	 * Evaluated once, in the constructor. Resume does not recompute it.
	 */
	boolean needToRemapOrientation = false;
	
	// Get sensor manager
	private  SensorManager mSensorManager = null;

	public static SensorPlugin getInstance()
    {
		// Construction reads system services from UnityPlayer.currentActivity, so that activity
		// must exist before the first call.
		if (instance == null)
		{
			instance = new SensorPlugin();
		}
		return instance;
    }
	
	private SensorPlugin()
    {
		mSensorManager = (SensorManager) UnityPlayer.currentActivity.getSystemService(Context.SENSOR_SERVICE);
		
		// Listeners go live here, before needToRemapOrientation is assigned on the next line.
		registerListeners();
		
		needToRemapOrientation = NeedToRemapOrientation();
	}
	
	 /**
	  * Each sensor is registered separately at game rate. A missing sensor makes registerListener
	  * return false, which is only logged, except for the gyroscope, which also records
	  * availability.
	  */
	 private void registerListeners()
	 {
         if (!mSensorManager.registerListener(this, 
				 				mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				 				SensorManager.SENSOR_DELAY_GAME)) {
        	 Log.i(LogTag, "fail register TYPE_ACCELEROMETER");
         }
    
    	 if (!mSensorManager.registerListener(this, 
				 				mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE),
				 				SensorManager.SENSOR_DELAY_GAME)) {
    		 gyroAvailable = false;
        	 Log.i(LogTag, "fail register TYPE_GYROSCOPE");
         } else
         {
        	 gyroAvailable = true;
         }

    	 if (!mSensorManager.registerListener(this, 
				 				mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
				 				SensorManager.SENSOR_DELAY_GAME)) {
        	 Log.i(LogTag, "fail register TYPE_MAGNETIC_FIELD");
         }

    	 if (!mSensorManager.registerListener(this, 
				 				mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR),		
				 				SensorManager.SENSOR_DELAY_GAME)) {
        	 Log.i(LogTag, "fail register TYPE_ROTATION_VECTOR");
         }
         
    	 if (!mSensorManager.registerListener(this, 
				 				mSensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY),		
				 				SensorManager.SENSOR_DELAY_GAME)) {
    		 Log.i(LogTag, "fail register TYPE_GRAVITY");
         }
	 }
	 
    public void onAccuracyChanged(Sensor sensor,  int accuracy) 
    {
    	// Accuracy is tracked only for the rotation vector and the magnetometer; other sensor
    	// types are ignored.
    	switch(sensor.getType()) {
        case Sensor.TYPE_ROTATION_VECTOR: 
        	state.headingAccuracy = accuracy;
        	break;
        case Sensor.TYPE_MAGNETIC_FIELD: 
        	// Logged only when the value actually changes.
        	if (state.magneticAccuracy != accuracy) Log.i(LogTag, String.format("onAccuracyChanged old: %d new :%d", state.magneticAccuracy, accuracy));
        	state.magneticAccuracy = accuracy;
        	break;
    	}
    }
	 
    // Timestamps of the last updates, in seconds
    double lastAccelUpdateTime = 0.0;
    
    double lastGyroUpdateTime = 0.0;
    
	public void onSensorChanged(SensorEvent event) 
	{
        switch(event.sensor.getType()) {
        case Sensor.TYPE_ACCELEROMETER: 
        	float [] newAccel = new float[3];

        	// The remap maps (x, y, z) to (y, -x, z). For example, a reading of (1, 0, 0) becomes
        	// (0, -1, 0).
        	if (needToRemapOrientation)
        	{
        		newAccel[0] = event.values[1];
        		newAccel[1] = -event.values[0];
        		newAccel[2] = event.values[2];
        	} else
        	{
        		System.arraycopy (event.values, 0, newAccel, 0, 3);
        	}
        	
        	// The first sample after a reset uses weight 1, so the filter jumps straight to the
        	// reading. After that, the weight is 4 times the gap in seconds, capped at 0.10. A 20
        	// ms gap gives 0.08, and a 50 ms gap gives 0.2, which is capped to 0.10.
        	float accelCoef = 1.0f;
        	if (lastAccelUpdateTime != 0.0)
        	{
    			accelCoef = Math.min(0.10f, 4.0f * (float)(event.timestamp/1e9 - lastAccelUpdateTime));
        	}
        	
        	// Event timestamps are in nanoseconds; dividing by 1e9 converts them to seconds.
        	lastAccelUpdateTime = event.timestamp/1e9;

            for (int i = 0 ; i < 3 ; i++)
    		{
            	acceleration[i] = acceleration[i]*(1.0f-accelCoef) + newAccel[i]*accelCoef;
    		}
        	
            // motionTime is set by every sensor type except gravity.
            state.motionTime = event.timestamp/1e9;
        	break;
        case Sensor.TYPE_MAGNETIC_FIELD: 
        	float [] newMagnetic = new float[3];

        	if (state.magneticAccuracy != event.accuracy)
        	{
        		Log.i(LogTag, String.format("onSensorChanged old: %d new :%d", state.magneticAccuracy, event.accuracy));
        	}

        	if (needToRemapOrientation)
        	{
        		newMagnetic[0] = event.values[1];
        		newMagnetic[1] = -event.values[0];
        		newMagnetic[2] = event.values[2];
        	} else
        	{
        		System.arraycopy (event.values, 0, newMagnetic, 0, 3);
        	}
        	
        	// Fixed weight regardless of timing. From the reset value (0, 0, -1), a steady z
        	// reading m gives z = -0.9 + 0.1m after one sample.
        	float magneticCoef = 0.1f;
        	
            for (int i = 0 ; i < 3 ; i++)
    		{
            	magnetic[i] = magnetic[i]*(1.0f-magneticCoef) + newMagnetic[i]*magneticCoef;
    		}
            
        	state.magneticAccuracy = event.accuracy;
            state.motionTime = event.timestamp/1e9;
        	break;
        case Sensor.TYPE_GYROSCOPE: 
        	if (needToRemapOrientation)
        	{
        		rotationRate[0] = event.values[1];
        		rotationRate[1] = -event.values[0];
        		rotationRate[2] = event.values[2];
        	} else
        	{
        		System.arraycopy (event.values, 0, rotationRate, 0, 3);
        	}
            state.motionTime = event.timestamp/1e9;
            break;
        case Sensor.TYPE_GRAVITY: 
        	if (needToRemapOrientation)
        	{
        		gravity[0] = event.values[1];
        		gravity[1] = -event.values[0];
        		gravity[2] = event.values[2];
        	} else
        	{
        		System.arraycopy (event.values, 0, gravity, 0, 3);
        	}
            break;
        case Sensor.TYPE_ROTATION_VECTOR: 
  			// Only x, y and z are copied; getRotationMatrixFromVector derives the scalar part
  			// itself when given three values.
  			final int len = 3;
            float[] rotationVector = new float[len];
            System.arraycopy (event.values, 0, rotationVector, 0, len);
	          		
			float[] orientation = new float[len];
			float[] rotation = new float[9];
			SensorManager.getRotationMatrixFromVector(rotation, rotationVector);
            if (needToRemapOrientation)
            {
    			float[] remapRotation = new float[9];
                // Remaps the device axes of the 3x3 rotation matrix before the azimuth and
                // quaternion are extracted from it.
                boolean remapSucc = SensorManager.remapCoordinateSystem(rotation, SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_X, remapRotation);
                if (!remapSucc)
    			{
                	Log.i(LogTag, "remap fail " + rotation.length + " " + remapRotation.length);
    			}
                System.arraycopy (remapRotation, 0, rotation, 0, 9);
            }

			// orientation[0] is the azimuth in radians, from -π to π.
			SensorManager.getOrientation(rotation, orientation);

			double[] newRot = new double[4];
			QuaternionFromMatrix(newRot, rotation);
			
			// Uses the same weighting scheme as the accelerometer, so the first sample after a
			// reset passes t = 1 and gyro takes newRot (possibly sign-flipped, which is the same
			// rotation).
			float  rotCoef = 1.0f;
        	if (lastGyroUpdateTime != 0.0)
        	{
        		rotCoef = Math.min(0.1f, 4.0f * (float)(event.timestamp/1e9 - lastGyroUpdateTime));
        	} 
        	
        	lastGyroUpdateTime = event.timestamp/1e9;
			// gyro can be both the input and the output because Slerp computes the dot product
			// first, and each output component reads only the matching input component.
			QuaternionSlerp(gyro, newRot, rotCoef, gyro);
			// Converts radians to degrees. For example, -π/2 becomes -90.
			heading = (float)(orientation[0] / Math.PI * 180.0);
			// Declination is added only while locationManager is set; before the first fix, it is
			// 0.
			if (locationManager != null)
			{
				heading += magneticDeclination;
			}
			// Wraps the result into 0 to 360. For example, -90 becomes 270, and 405 would become
			// 45.
			heading = (heading+360f) % 360f;
            state.motionTime = event.timestamp/1e9;
        	break;
        }
	}
	
	public void Stop()
	{
		mSensorManager.unregisterListener(this);
		
		// locationManager stays set here, so Resume restarts location updates.
		if (locationManager != null)
		{
    		gyroAvailable = false;
    		
    		locationManager.removeUpdates(locationListener);
    		looper.quit();
    		handlerThread.quit();
		}
	}
	
	/**
	 * Performs the same resets as ResetFilter, then re-registers the sensors, restarts location
	 * updates if they were active before Stop, and finally resets the state.
	 */
	public void Resume()
	{
		gyro[0] = 0;
		gyro[1] = 0;
		gyro[2] = 0;
		gyro[3] = 1;
		lastGyroUpdateTime = 0;
		acceleration[0] = 0;
		acceleration[1] = 0;
		acceleration[2] = 0;
		lastAccelUpdateTime = 0;
		magnetic[0] = 0;
		magnetic[1] = 0;
		magnetic[2] = -1;
		gravity[0] = 0;
		gravity[1] = 0;
		gravity[2] = -1;

		registerListeners();
		
		if (locationManager != null)
		{
			StartLocationManager();
		}
		
		state.Reset();
	}
	
	/**
	 * A non-null value marks location tracking as active. It also gates the declination in the
	 * heading and the restart in Resume.
	 */
	LocationManager locationManager = null;
	
	Criteria criteria;

	  /**
	   * Location callbacks run on this thread's looper rather than on the caller's thread.
	   */
	  HandlerThread handlerThread;
	  
	  private Looper looper;
	  
	  // Updates the magnetic declination from location updates
	  LocationListener locationListener = new LocationListener() {
		  public void onLocationChanged(Location location) {
			  // GeomagneticField takes latitude and longitude in degrees, altitude in meters and
			  // the fix time in milliseconds.
			  GeomagneticField gf = new GeomagneticField((float) location.getLatitude(), 
					  									 (float) location.getLongitude(),
					  									 (float) location.getAltitude(),
					  									 location.getTime());
			  magneticDeclination=gf.getDeclination();
			  // Converts milliseconds to seconds.
			  state.headingTime = location.getTime() / 1e3;
			  // The fix accuracy is in meters. onAccuracyChanged also writes this field with the
			  // rotation-vector accuracy level, so the field holds whichever value was written
			  // last.
			  state.headingAccuracy = location.getAccuracy();
			  
			  Log.i(LogTag, "magneticDeclination " + magneticDeclination);
			 }


		public void onStatusChanged(String provider, int status, Bundle extras) {
			Log.i(LogTag, provider + " " + status);
		}

		public void onProviderEnabled(String provider) {
			Log.i(LogTag, provider + " enabled");
		}

		public void onProviderDisabled(String provider) {
			Log.i(LogTag, provider + " disabled");
		}
	  };
	  
	/**
	 * Requests updates from the provider that best matches fine accuracy with altitude, at least
	 * 1000 ms and 100 m apart. locationManager is assigned before the try block, so it stays set
	 * even when the request throws and only the error is logged.
	 */
	public void StartLocationManager()
	{	
		// Acquire a reference to the system Location Manager
		locationManager = (LocationManager) UnityPlayer.currentActivity.getSystemService(Context.LOCATION_SERVICE);
		
		criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		criteria.setPowerRequirement(Criteria.POWER_MEDIUM);
		criteria.setSpeedRequired(false);
		criteria.setAltitudeRequired(true);
		criteria.setBearingRequired(false);

		// Register the listener with the Location Manager to receive location updates
			try
			{
				handlerThread = new HandlerThread("SensorLocation");
				handlerThread.start();
				looper = handlerThread.getLooper();
				locationManager.requestLocationUpdates(1000, 100.0f, criteria, locationListener, looper);
			} catch (Exception e) {
				Log.e(LogTag, e.getLocalizedMessage());
			}
		
	}
	
	public void StopLocationManager()
	{
		
		// Must follow StartLocationManager; otherwise locationManager, looper and handlerThread
		// are null.
		locationManager.removeUpdates(locationListener);
		looper.quit();
		handlerThread.quit();
		// Clearing this stops the declination from being added and stops Resume from restarting
		// updates; magneticDeclination keeps its last value.
		locationManager = null;
	}
	
	public void ResetFilter()
	{
		// Resets the smoothing without touching the listeners. Both magnetic and gravity start at
		// (0, 0, -1).
		state.Reset();
		gyro[0] = 0;
		gyro[1] = 0;
		gyro[2] = 0;
		gyro[3] = 1;
		lastGyroUpdateTime = 0;
		acceleration[0] = 0;
		acceleration[1] = 0;
		acceleration[2] = 0;
		lastAccelUpdateTime = 0;
		magnetic[0] = 0;
		magnetic[1] = 0;
		magnetic[2] = -1;
		gravity[0] = 0;
		gravity[1] = 0;
		gravity[2] = -1;
	}
	
	public double[] GyroRotation()
	{
		// Returns the live array, so later sensor events change what the caller holds, and writes
		// by the caller change the filter input.
		return gyro;
	}
	
	public boolean GyroAvailable()
	{
		return gyroAvailable;
	}
	
	public float[] Acceleration()
	{
		return acceleration;
	}
	
	public float[] Magnetic()
	{
		return magnetic;
	}
	
	public float[] Gravity()
	{
		return gravity;
	}
	
	public float Heading()
	{
		return heading;
	}
	
	public float MagneticDeclination()
	{
		return magneticDeclination;
	}
	
	public float[] RotationRate()
	{
		return rotationRate;
	}
	
	public State SensorState()
	{
		return state;
	}
	
	public int MagnetAccuracy()
	{
		return state.magneticAccuracy;
	}
	
	public float MagneticDeclination(float gdLatitudeDeg, float gdLongitudeDeg, float altitudeMeters, long timeMillis)
	{
		// Stateless helper; it does not change the stored magneticDeclination.
		GeomagneticField gf = new GeomagneticField(gdLatitudeDeg, gdLongitudeDeg, altitudeMeters, timeMillis);
		return gf.getDeclination();
	}
	
	// Sensor axes need remapping when the current screen orientation
	// differs from the device's natural orientation
	public boolean NeedToRemapOrientation()
	{
		// Returns true exactly when the display is landscape at rotation 0 or 180, or portrait at
		// rotation 90 or 270, which means the rotation-0 orientation is landscape. For example, a
		// 1920x1080 display at ROTATION_0 gives true, while a 1080x1920 display at ROTATION_0
		// gives false.
		Display display = ((WindowManager)UnityPlayer.currentActivity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
		
		// Orientation is derived from the display size; a square display counts as portrait.
		int orientation = (size.x > size.y) ? Configuration.ORIENTATION_LANDSCAPE:Configuration.ORIENTATION_PORTRAIT;
        int rotation = display.getRotation();
		
        Log.i(LogTag, "NeedToRemapOrientation " + orientation + " " + rotation);
        
    	if     ((orientation == Configuration.ORIENTATION_LANDSCAPE && (rotation == Surface.ROTATION_0   || rotation == Surface.ROTATION_180))
    			|| (orientation == Configuration.ORIENTATION_PORTRAIT && (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270))) 
    	{
    		return true;
    	} 
    	
    	return false;
    }
	
	void QuaternionFromMatrix(double[] Q, float[] R)
	{
		// R is a row-major 3x3 matrix, and Q is written as x, y, z, w. The branch picks the
		// largest of the trace and the diagonal terms, which keeps S well away from zero. The
		// identity matrix gives tr = 3, S = 4, w = 1 and x = y = z = 0.
		double tr = R[0] + R[4] + R[8];

		if (tr > 0) { 
		  double S = Math.sqrt(1.0 + tr) * 2.0; // S=4*qw 
		  Q[3] = 0.25 * S;
		  Q[0] = (R[7] - R[5]) / S;
		  Q[1] = (R[2] - R[6]) / S; 
		  Q[2] = (R[3] - R[1]) / S; 
		} else if ((R[0] > R[4])&(R[0] > R[8])) { 
		  double S = Math.sqrt(1.0 + R[0] - R[4] - R[8]) * 2.0; // S=4*qx 
		  Q[3] = (R[7] - R[5]) / S;
		  Q[0] = 0.25 * S;
		  Q[1] = (R[1] + R[3]) / S; 
		  Q[2] = (R[2] + R[6]) / S; 
		} else if (R[4] > R[8]) { 
		  double S = Math.sqrt(1.0 + R[4] - R[0] - R[8]) * 2.0; // S=4*qy
		  Q[3] = (R[2] - R[6]) / S;
		  Q[0] = (R[1] + R[3]) / S; 
		  Q[1] = 0.25 * S;
		  Q[2] = (R[5] + R[7]) / S; 
		} else { 
		  double S = Math.sqrt(1.0 + R[8] - R[0] - R[4]) * 2.0; // S=4*qz
		  Q[3] = (R[3] - R[1]) / S;
		  Q[0] = (R[2] + R[6]) / S;
		  Q[1] = (R[5] + R[7]) / S;
		  Q[2] = 0.25 * S;
		}
		
		// compute w from the unit length quaternion 
		Q[3] = Math.signum(Q[3]) * Math.sqrt(Math.max(0.0, 1.0 - Q[0]*Q[0] - Q[1]*Q[1] - Q[2]*Q[2]));
	}
	
	/**
	 * Interpolates from Q1 (at t = 0) to Q2 (at t = 1) and writes into QR, which may be the same
	 * array as Q1. For example, with cosom = 0 and t = 0.1, the weights are sin(0.45π) ≈ 0.988 and
	 * sin(0.05π) ≈ 0.156.
	 */
	void QuaternionSlerp(double[] Q1, double[] Q2, double t, double[] QR)
	{

		// Calculate angle between them.
		double cosom = Q1[0] * Q2[0] + Q1[1] * Q2[1] + Q1[2] * Q2[2] + Q1[3] * Q2[3];
		// adjust signs (if necessary)
		
		double[] p1 = new double[4];
		
		
		// A negative dot product means Q2 points the long way round; negating it gives the same
		// rotation along the shorter arc.
		if ( cosom < 0.0 ) {
		    cosom = -cosom;

		    p1[0] =   - Q2[0];  // Reverse all signs
		    p1[1] =   - Q2[1];
		    p1[2] =   - Q2[2];
		    p1[3] =   - Q2[3];
		} else {
		    p1[0] =   Q2[0];
		    p1[1] =   Q2[1];
		    p1[2] =   Q2[2];
		    p1[3] =   Q2[3];
		}

		// Calculate coefficients
		double sclp;
		double sclq;
		
		// A dot product of at least 0.99, an angle under about 8.1 degrees between the
		// quaternions, uses linear weights instead, which avoids dividing by a tiny sinom.
		if ( (1.0 - cosom) > 0.01f ) // some epsilon
		{
		    // Standard case (slerp)
		    double omega = Math.acos(cosom); // extract theta from dot product's cos theta
		    double sinom = Math.sin(omega);
		    sclp  = Math.sin((1.0 - t) * omega) / sinom;
		    sclq  = Math.sin(t * omega) / sinom;
		} else
		{
		    // Very close, do linear interpolation
		    sclp = 1.0 - t;
		    sclq = t;
		}

		QR[0] = sclp * Q1[0] + sclq * p1[0];
		QR[1] = sclp * Q1[1] + sclq * p1[1];
		QR[2] = sclp * Q1[2] + sclq * p1[2];
		QR[3] = sclp * Q1[3] + sclq * p1[3];
	}

}
