/*
 * Runs logcat as a child process that writes the device log to the file named by the static PATH
 * while the service exists, with a static flag telling whether an instance is created.
 */
package com.norrino.logwriter;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;

/**
 * Writes the device log to the file at PATH by running logcat while the service runs.
 */
public class LogWriterService extends Service {

	public static String PATH;

	private static boolean running = false;

	private Process logcat;

	public static boolean isRunning() {
		return running;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		running = true;
		try {
			// The array form of exec hands PATH to logcat as one argument, so a path containing
			// spaces stays whole.
			logcat = Runtime.getRuntime().exec(new String[] {"logcat", "-f", PATH});
		} catch (IOException e) {
			Log.e("LogWriterService", "logcat failed to start: " + e.getMessage());
		}
	}

	@Override
	public void onDestroy() {
		if (logcat != null) {
			logcat.destroy();
		}
		running = false;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
