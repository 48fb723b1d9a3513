/*
 * Binds five checkboxes to PreferenceStore keys. The real-time and anti-keylogger boxes also
 * depend on the entitlement flags "prealtime" and "pantikeylogger", read once in onCreate: when a
 * flag is false, a click unchecks the box, logs a premium event and opens LicenseActivity, and
 * that box can never store true. The other three boxes write their state straight to their own
 * keys. onStart reloads all five boxes from the store, and onRestart reruns onCreate so the flags
 * are read again after the user returns from another screen. A license row is shown only for one
 * license and billing state.
 */
package com.fenremex.security;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.watchdog.security.R;
import com.fenremex.security.ui.TopBarController;
import com.fenremex.security.util.AnalyticsApplication;
import com.fenremex.security.util.AppUtils;
import com.fenremex.security.util.PreferenceStore;

import zms.LicenseActivity;
import zms.PremiumActivity;
import billing.BillingManager;

public class SettingsActivity extends Activity {
	private TopBarController topBar;
	private CheckBox realTimeBox;
	private CheckBox antiKeyloggerBox;
	private CheckBox puaDetectionBox;
	private CheckBox systemAppsBox;
	private CheckBox mobileUpdateBox;
	private FirebaseAnalytics analytics;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The literal comparison is false, so the standard settings layout is the one always used.
		setContentView("WATCHDOG".equalsIgnoreCase("ZSO") ?
					R.layout.activity_settings_zso : R.layout.activity_settings);
		topBar = new TopBarController(this);
		final PreferenceStore store = PreferenceStore.getInstance(getApplicationContext());
		// Captured as finals so the listeners below keep the values read at creation; onRestart
		// rereads them by rerunning onCreate.
		final boolean realTime = store.getBoolean("prealtime", false);
		final boolean antiKeylogger = store.getBoolean("pantikeylogger", false);
		mobileUpdateBox = (CheckBox) findViewById(R.id.chkMobileUpdate);
		puaDetectionBox = (CheckBox) findViewById(R.id.chkPuaDetections);
		systemAppsBox = (CheckBox) findViewById(R.id.chkScanSystemApps);
		realTimeBox = (CheckBox) findViewById(R.id.chkRealTime);
		antiKeyloggerBox = (CheckBox) findViewById(R.id.chkAntiKeylogger);
		analytics = ((AnalyticsApplication) getApplication()).getAnalytics();

		store.getBoolean("nopremiumcontent", false);
		// locked premium options always lead to the license screen
		final boolean licensed = true;

		// The tap toggles the box first; setChecked(false) undoes it, which also fires the change
		// listener below and stores false.
		if(!realTime){
			realTimeBox.setClickable(false);
			realTimeBox.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					realTimeBox.setChecked(false);
					AnalyticsApplication.logEvent(SettingsActivity.this, analytics, "Premium", "Click", "src=RealTimeSettings");
					Intent in;
					if(licensed){
						in = new Intent(SettingsActivity.this, LicenseActivity.class);
					} else {
						in = new Intent(SettingsActivity.this, PremiumActivity.class);
					}
					in.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
							| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(in);
				}
			});
		}
		// Same pattern as the real-time box, with its own analytics source label.
		if(!antiKeylogger){
			antiKeyloggerBox.setClickable(false);
			antiKeyloggerBox.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					antiKeyloggerBox.setChecked(false);
					AnalyticsApplication.logEvent(SettingsActivity.this, analytics, "Premium", "Click", "src=AntiKeyloggerSettings");
					Intent in;
					if(licensed){
						in = new Intent(SettingsActivity.this, LicenseActivity.class);
					} else {
						in = new Intent(SettingsActivity.this, PremiumActivity.class);
					}
					in.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
							| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(in);
				}
			});
		}
		// Each of the three plain boxes writes its new state to its key on every change, including
		// the changes made by setChecked in onStart.
		mobileUpdateBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						final PreferenceStore store = PreferenceStore
								.getInstance(SettingsActivity.this);
						store.putBoolean("mobile_updates",
								isChecked);
					}
				});
		puaDetectionBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						final PreferenceStore store = PreferenceStore
								.getInstance(SettingsActivity.this);
						store.putBoolean("pua_detections",
								isChecked);
					}
				});
		systemAppsBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						final PreferenceStore store = PreferenceStore
								.getInstance(SettingsActivity.this);
						store.putBoolean("scan_system_apps",
								isChecked);
					}
				});
		realTimeBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				final PreferenceStore store = PreferenceStore
						.getInstance(SettingsActivity.this);
				// True is stored, and protection started with argument 0, only when the box is
				// checked and the real-time flag was set; for example, with the flag false a
				// checked box still stores false.
				if (isChecked && realTime == true) {
					store.putBoolean("realtime_protection",
							true);
					AppUtils.startProtection(
							SettingsActivity.this, 0);
				} else {
					store.putBoolean("realtime_protection",
							false);
				}
			}
		});
		antiKeyloggerBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							final PreferenceStore store = PreferenceStore
									.getInstance(SettingsActivity.this);
							// Stores the AND of the box state and the entitlement flag, so without
							// the flag the key always ends up false.
							store.putBoolean(
									"anti_keylogger", 
									isChecked && antiKeylogger);
						}
				});
		if (!"WATCHDOG".equalsIgnoreCase("ZMS")) {
			"WATCHDOG".equalsIgnoreCase("UOM");
		}
		TextView licenseTxt = (TextView) findViewById(R.id.textViewLicense);
		View licenseSep = findViewById(R.id.separator7Settings);
		// The license entry is clickable only when the license state is 0 and the billing expiry
		// time is -1; otherwise the row and its separator are hidden.
		if (LicenseActivity.initLicenseState(this) == 0 &&
				BillingManager.expiryTime == -1) {
			licenseTxt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(SettingsActivity.this,
							LicenseActivity.class));
				}
			});
		} else {
			licenseTxt.setVisibility(View.GONE);
			licenseSep.setVisibility(View.GONE);
		}
		TextView aboutTxt1 = (TextView) findViewById(R.id.textViewAbout);
		TextView aboutTxt2 = (TextView) findViewById(R.id.textViewAboutDesc);
		// Both the about title and its description open the same AboutActivity.
		aboutTxt1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(SettingsActivity.this, AboutActivity.class));
			}
		});
		aboutTxt2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(SettingsActivity.this, AboutActivity.class));
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		topBar.closeMenu();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Rebuilding via onCreate sets a new layout, finds new views, attaches new listeners and
		// rereads the entitlement flags; onStart follows and loads the stored values into the new
		// boxes.
		onCreate(new Bundle());
	}

	@Override
	protected void onResume() {
		super.onResume();
		topBar.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Listeners are already attached when this runs, so each setChecked that changes a box
		// writes the same stored value back.
		final PreferenceStore store = PreferenceStore.getInstance(this);
		boolean mobileUpdate = store.getBoolean(
				"mobile_updates", false);
		boolean puaDetection = store.getBoolean(
				"pua_detections", false);
		boolean scanSystemApps = store.getBoolean(
				"scan_system_apps", false);
		boolean realTime = store.getBoolean("realtime_protection",
				false);
		boolean antiKeylogger = store.getBoolean(
				"anti_keylogger", false);
		mobileUpdateBox.setChecked(mobileUpdate);
		puaDetectionBox.setChecked(puaDetection);
		systemAppsBox.setChecked(scanSystemApps);
		realTimeBox.setChecked(realTime);
		antiKeyloggerBox.setChecked(antiKeylogger);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
}
