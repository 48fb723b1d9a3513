/*
 * Startup screen that decides the route into the app. If launched with a "firebase_url" extra, it
 * closes and opens that URL in a VIEW intent. Otherwise it runs UpdateTask on Wi-Fi (with true) or
 * on mobile data (with the stored "mobile_updates" preference), and with neither connection it
 * calls startInitialization directly. The initialization paths end in openMainAfterDelay, which
 * posts a delayed start of MainActivity on the shared handler that onDestroy clears.
 */
package com.fenremex.security;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import activation.ReferrerActivationTask;
import uom.init.UomInitTask;
import com.watchdog.security.R;
import com.fenremex.security.activation.UpdateTask;
import com.fenremex.security.util.AppUtils;
import com.fenremex.security.util.PreferenceStore;

public class SplashActivity extends Activity {
	public static boolean databaseUpToDate;

	/**
	 * A single handler for all delayed posts, so onDestroy can cancel them together.
	 */
	private final Handler handler = new Handler();

	/**
	 * Waits splash_duration milliseconds from resources, then opens MainActivity and finishes so
	 * back does not return to the splash.
	 */
	private void openMainAfterDelay() {
		int splashDuration = getResources().getInteger(
				R.integer.splash_duration);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(SplashActivity.this,
						MainActivity.class);
				SplashActivity.this.startActivity(intent);
				SplashActivity.this.finish();
			}
		}, splashDuration);
	}

	public void startInitialization() {
		// Both literal comparisons here are false, so this method always ends in the else branch
		// and only schedules the main screen.
		if ("WATCHDOG".equalsIgnoreCase("ZSO")) {
			PreferenceStore store = PreferenceStore
					.getInstance(SplashActivity.this);
			boolean isInitialized = store.getBoolean(
					"ZSO_initialized", false);
			if (isInitialized)
				this.enableDefaultProtection();
			else {
				ReferrerActivationTask rat = new ReferrerActivationTask();
				Activity[] actvts = new Activity[] { this };
				rat.execute(actvts);
			}
		} else {
			if ("WATCHDOG".equalsIgnoreCase("UOM")) {
				new UomInitTask().execute(getApplicationContext());
			}

			openMainAfterDelay();
		}
	}

	/**
	 * Sets three flags to true, two of which are the entitlement flags SettingsActivity reads,
	 * then schedules the main screen.
	 */
	public void enableDefaultProtection() {
		PreferenceStore store = PreferenceStore
				.getInstance(SplashActivity.this);
		store.putBoolean("prealtime", true);
		store.putBoolean("pantikeylogger", true);
		store.putBoolean("pautoupdate", true);
		openMainAfterDelay();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		TextView updateText = (TextView) findViewById(R.id.txtUpdateSplash);
		if ("WATCHDOG".equalsIgnoreCase("MYDATA") == true) {
			updateText.setTextColor(this.getResources().getColor(
					R.color.text_normal));
		}
		if (this.getIntent().hasExtra("firebase_url") == true) {
			this.finish();
			final String url = this.getIntent().getStringExtra("firebase_url");
			this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} else {
			ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Activity.CONNECTIVITY_SERVICE);
			// getNetworkInfo can return null for a network type the device lacks, so each result
			// is null-checked before use.
			NetworkInfo wifi = connMgr
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			NetworkInfo mobile = connMgr
					.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			PreferenceStore store = PreferenceStore
					.getInstance(SplashActivity.this);

			boolean mobileUpdate = store.getBoolean(
					"mobile_updates", false);
			boolean isFirstRun = store.getBoolean(
					"firstRun", true);
			if (isFirstRun && "watchdog".equalsIgnoreCase("LICENSED")) {
				store.putLong("last_license_check", 0L);
			}
			if (wifi != null && wifi.isConnected()) {
				new UpdateTask(true).execute(SplashActivity.this);
			} else if (mobile != null && mobile.isConnected()) {
				new UpdateTask(mobileUpdate).execute(SplashActivity.this);
			} else {
				startInitialization();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A splash left before its delay ends opens nothing.
		handler.removeCallbacksAndMessages(null);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, including the first one after onCreate.
		AppUtils.refreshState(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
}
