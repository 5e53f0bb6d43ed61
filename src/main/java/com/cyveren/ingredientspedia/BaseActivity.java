/*
 * Base activity that adds a no-title window, analytics resume and pause calls, voice search on the
 * search key, a shared result-callback registry, and accelerometer shake detection. Callers must
 * invoke registSensorEventListener and removeSensorEventListener themselves, since neither runs
 * automatically. Subclasses supply free, which runs on destroy, and may override
 * startVoiceRecognitionActivity and onShaking, which do nothing here.
 */
package com.cyveren.ingredientspedia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.Window;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseActivity extends Activity implements SensorEventListener {
	/**
	 * Static, so callbacks registered from any activity stay in one list and receive results
	 * delivered to any BaseActivity until remove is called.
	 */
	private static ArrayList<ActivityResultCallBack> observer = new ArrayList<ActivityResultCallBack>();
	private SensorManager mSensorManager;

	private long lastUpdate = -1;
	private float last_x, last_y, last_z;
	private float x, y, z;

	private static final int SHAKE_THRESHOLD = 800;
	private int shakeCount = 0;
	private static final int MAX_SHAKE_COUNT = 3;
	protected BaseActivity context;
	/**
	 * Static, so a shake that has begun in one activity still counts in another unless register or
	 * remove resets it.
	 */
	private static boolean isShaking = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		context = this;
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
	}

	public void registSensorEventListener() {
		initSensor();
	}

	public void removeSensorEventListener() {
		if (mSensorManager != null) {
			mSensorManager.unregisterListener(this);
		}
		if (isShaking) {
			isShaking = false;
		}
		shakeCount = 0;
	}

	private void initSensor() {

		if (mSensorManager != null) {
			mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_FASTEST);
		}
		if (isShaking) {
			isShaking = false;
		}
		shakeCount = 0;
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			// When no speech recognizer is installed, the key falls through to the default
			// handling.
			if (keyCode == KeyEvent.KEYCODE_SEARCH) {
				// start speech recognition when user
				// click the search key
				PackageManager pm = getPackageManager();
				List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(
						RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
				// start recognition only if the recognizer exists
				if (activities.size() != 0) {
					startVoiceRecognitionActivity();
					return true;
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	protected void startVoiceRecognitionActivity() {
	}

	/**
	 * The callback is registered before the launch so it is already in the list when
	 * onActivityResult looks up its request code.
	 */
	public void requestActivityForResult(ActivityResultCallBack ob, Intent data) {
		add(ob);
		startActivityForResult(data, ob.getRequestCode());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		ActivityResultCallBack ob;
		// Every callback sharing the request code is notified, and entries stay registered after
		// being called.
		for (int i = 0; i < observer.size(); i++) {
			ob = observer.get(i);
			if (ob.getRequestCode() == requestCode) {
				ob.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	public static void add(BaseActivity.ActivityResultCallBack b) {
		if (!observer.contains(b)) {
			observer.add(b);
		}
	}

	public static void remove(ActivityResultCallBack b) {
		if (observer.contains(b)) {
			observer.remove(b);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		free();
	}

	public abstract void free();

	public interface ActivityResultCallBack {
		public int getRequestCode();

		public void onActivityResult(int requestCode, int resultCode, Intent data);
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	public void onSensorChanged(SensorEvent event) {
		long curTime = System.currentTimeMillis();
		// only allow one update every 100ms.
		if ((curTime - lastUpdate) > 100) {
			long diffTime = (curTime - lastUpdate);
			lastUpdate = curTime;
			x = event.values[SensorManager.DATA_X];
			y = event.values[SensorManager.DATA_Y];
			z = event.values[SensorManager.DATA_Z];
			// For example, a 100 ms gap with the axis sum changing by 10 gives 10 / 100 * 10000 =
			// 1000, which passes the threshold of 800.
			float speed = Math.abs(x + y + z - last_x - last_y - last_z) / diffTime * 10000;
			if (speed > SHAKE_THRESHOLD) {
				// The first fast reading only arms isShaking; three more readings over the
				// threshold fire onShaking, and the count and flag are then reset.
				if (!isShaking) {
					isShaking = true;
				} else if (isShaking) {
					if (shakeCount < MAX_SHAKE_COUNT) {
						shakeCount++;
						if (shakeCount == MAX_SHAKE_COUNT) {
							onShaking();
							shakeCount = 0;
							isShaking = false;
						}
					}
				}
			}
			last_x = x;
			last_y = y;
			last_z = z;
		}
	}

	protected void onShaking() {

	}

}
