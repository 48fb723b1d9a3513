/*
 * Runs the app's home screen. On create it binds the status views, wires the scan, update and
 * premium buttons, plays a short top-bar menu animation and asks for EULA acceptance when needed.
 * Each onStart rebuilds the billing helper and scan engine and schedules the alarm. It then
 * refreshes the shield status, last-scan and last-update labels from PreferenceStore values, runs
 * the license and first-run steps, and may start real-time protection. onStop drops the engine,
 * and the click handlers read the engine field only when clicked, so they use the instance set by
 * the latest onStart.
 */
package com.fenremex.security;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.watchdog.security.R;
import com.fenremex.security.core.AppScanTask;
import com.fenremex.security.core.AvEngine;
import com.fenremex.security.core.FullScan;
import com.fenremex.security.core.ScanEngine;
import com.fenremex.security.core.ScanTarget;
import com.fenremex.security.exception.AvException;
import com.fenremex.security.receiver.AlarmReceiver;
import com.fenremex.security.service.ScanService;
import com.fenremex.security.ui.NotificationUi;
import com.fenremex.security.ui.TopBarController;
import com.fenremex.security.activation.UpdateTask;
import com.fenremex.security.util.AnalyticsApplication;
import com.fenremex.security.util.AppUtils;
import com.fenremex.security.util.PreferenceStore;

import java.util.Date;
import java.util.Random;

import zms.LicenseActivity;
import zms.LicenseCheckTask;
import zms.PremiumActivity;
import billing.BillingManager;

public class MainActivity extends Activity {

	/**
	 * Set in each onStart and cleared in onStop; the scan click handlers read this field at click
	 * time rather than capturing a copy.
	 */
	private ScanEngine engine;
	/**
	 * True only while the premium highlight overlay is shown; it is reported in the premium click
	 * analytics event and reset when the overlay is closed or the button is clicked.
	 */
	private boolean premiumFocused = false;
	int counter = 0;
	private TopBarController topBar;

	private ImageView shieldImage;
	private TextView deviceStatusText;
	private RelativeLayout threatInfoLayout;
	private TextView lastScanInfoText;
	private TextView lastUpdateInfoText;
	private TextView lastScanTypeText;

	private TextView updateToolTipText;
	private ImageButton premiumButton;
	private ImageButton premiumImageButton;
	private FrameLayout focusPremiumLayout;
	private ImageView premiumCircle;
	private ImageView closePremiumButton;
	private View fastScanButton;
	private View fullScanButton;
	private FirebaseAnalytics analytics;
	/**
	 * Recreated on every onStart with the application context, so it does not hold a reference to
	 * this activity.
	 */
	private BillingManager licenseState;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// The layout must be set before the findViewById calls below, otherwise they find nothing.
		setContentView(R.layout.activity_main);
		topBar = new TopBarController(this);

		shieldImage = (ImageView) findViewById(R.id.imgShieldMain);
		deviceStatusText = (TextView) findViewById(R.id.txtDeviceStatus);
		threatInfoLayout = (RelativeLayout) findViewById(R.id.lytThreatInfoMain);
		lastScanInfoText = (TextView) findViewById(R.id.txtLastScanInfo);
		lastUpdateInfoText = (TextView) findViewById(R.id.txtLastUpdateInfo);
		lastScanTypeText = (TextView) findViewById(R.id.txtLastScanType);

		updateToolTipText = (TextView) findViewById(R.id.txtUpdateToolTipMain);
		premiumButton = (ImageButton) findViewById(R.id.lytBtnPremium);
		premiumImageButton = (ImageButton) findViewById(R.id.lytImgPremium);
		fastScanButton = findViewById(R.id.lytBtnFastScan);
		fullScanButton = findViewById(R.id.lytBtnFullScan);
		focusPremiumLayout =  (FrameLayout) findViewById(R.id.lytFocusPremium);
		premiumCircle =  (ImageView) findViewById(R.id.btnPremiumCirle);
		closePremiumButton =  (ImageView) findViewById(R.id.btnClosePremium);
		// Runs after all views are bound, because the listeners are attached to those view fields.
		setupClickListeners();
		// analytics is assigned here in onCreate, before onStart calls initFirstRun, which logs an
		// event with it.
		analytics = ((AnalyticsApplication)getApplication()).getAnalytics();

		scheduleShieldAnimation();
		showEulaIfNeeded();
	}

	@Override
	protected void onDestroy() {
		// Nothing to release here; the engine is already detached in onStop.
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Closes the top bar menu so it is not left open when the activity comes back.
		topBar.closeMenu();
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
		// A new billing helper is built on each start, matching the dispose call in onStop.
		licenseState = new BillingManager(getApplicationContext());

		new AlarmReceiver().scheduleAlarm(this);

		try {
			// Any failure to get the engine is rethrown as an unchecked exception, which ends the
			// start of this activity.
			engine = AvEngine.getInstance(this);
		} catch (Exception e) {
			throw new RuntimeException("Fatal error: Engine couldn't be created.");
		}

		// Sets the default tooltip text first; updateLastUpdateInfo below may replace it with the
		// up-to-date text, so this order matters.
		updateToolTipText.setText(R.string.update_tool_tip);

		// All the status helpers receive the same time in seconds, so their age comparisons agree
		// within one refresh.
		long nowSeconds = System.currentTimeMillis() / 1000;
		updateStatus(nowSeconds);
		updateLastScanInfo(nowSeconds);
		updateLastUpdateInfo(nowSeconds);
		checkLicense(nowSeconds);
		initFirstRun();

		startProtectionIfEnabled();

		// Build flavor checks
		if ("WATCHDOG".equalsIgnoreCase("ZMS") || "WATCHDOG".equalsIgnoreCase("UOM")) {
			showPremiumPromo();
		}

		try {
			AvEngine.getInstance(this).getDatabaseVersion();
		} catch (AvException e) {
		}

		try {
			PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			int versionNumber = pinfo.versionCode;

		} catch (PackageManager.NameNotFoundException e) {
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if ("WATCHDOG".equalsIgnoreCase("ZMS") && licenseState.isSetupDone()) {
			licenseState.dispose();
		}
		// Detaches the engine from this activity's context before the field is dropped; the next
		// onStart fetches it again.
		engine.setContext(null);
		engine = null;
	}

	/**
	 * Starts protection only when both stored switches, "prealtime" and "realtime_protection", are
	 * true and the EULA has been accepted. If either switch is false, or missing (the default is
	 * false), nothing happens.
	 */
	private void startProtectionIfEnabled() {
		PreferenceStore preferenceStore = PreferenceStore.getInstance(getApplicationContext());
		boolean isRealtimeEnabled = preferenceStore.getBoolean("realtime_protection", false);
		boolean isPRealtimeEnabled = preferenceStore.getBoolean("prealtime", false);
		boolean isEulaAccepted = preferenceStore.getBoolean(getString(R.string.eula_key), false);
		// Both switches are on but the EULA is not yet accepted, so protection waits for a later
		// start.
		if (isPRealtimeEnabled && isRealtimeEnabled && !isEulaAccepted)
			return;
		if (isPRealtimeEnabled && isRealtimeEnabled) {
			AppUtils.startProtection(this, 0);
		}
	}

	/**
	 * Looks up the device id on a background thread and stores it under "cuid". The caller does
	 * not wait for it, so "cuid" may still be unset right after first-run setup returns.
	 */
	private void saveDeviceId(final PreferenceStore prefs) {
		Thread thread = new Thread() {
			String cuid = "";

			public void run() {
				cuid = AppUtils.getDeviceId(MainActivity.this);
				prefs.putString("cuid", cuid);
			}
		};

		thread.start();

	}

	/**
	 * Called once from onCreate; the Intent objects are shared by the handlers, and each click
	 * overwrites the "scan_object" and "scan_type" extras before use.
	 */
	private void setupClickListeners() {
		final PreferenceStore prefs = PreferenceStore.getInstance(this);
		final Intent scanIntent = new Intent(this, ScanActivity.class);
		final Intent serviceIntent = new Intent(this, ScanService.class);

		// premiumClickListener is a field initializer, so it already exists when onCreate reaches
		// this point.
		premiumButton.setOnClickListener(premiumClickListener);
		premiumCircle.setOnClickListener(premiumClickListener);
		closePremiumButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clears the focus flag so a later premium click is logged as not focused.
				premiumFocused = false;
				focusPremiumLayout.setVisibility(View.INVISIBLE);
			}
		});
		fastScanButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Builds a fresh target for each click, hands it to ScanService to run and opens
				// ScanActivity labelled with its title.
				ScanTarget fastScan = new AppScanTask(getApplicationContext(), engine);
				startService(serviceIntent.putExtra("scan_object", fastScan));
				startActivity(scanIntent.putExtra("scan_type", fastScan.getTitle()));
			}
		});

		fullScanButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ScanTarget fullScan = new FullScan(getApplicationContext(), engine);
				startService(serviceIntent.putExtra("scan_object", fullScan));
				startActivity(scanIntent.putExtra("scan_type", fullScan.getTitle()));
			}
		});

		updateToolTipText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new UpdateTask(true).execute(MainActivity.this);
			}
		});

		// Repeats the last scan type, falling back to a fast scan
		lastScanTypeText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ScanTarget fastScan = new AppScanTask(getApplicationContext(), engine);
				ScanTarget fullScan = new FullScan(getApplicationContext(), engine);

				String noScanResultsText = getResources().getString(R.string.last_scan_type_none);
				// Falls back to the "none" text when no scan was ever stored. Any value other than
				// the full scan title, matched case-insensitively, leads to a fast scan, so the
				// fallback text also starts a fast scan.
				String lastScanType = prefs.getString("scan_type", noScanResultsText);

				if (lastScanType.equalsIgnoreCase(fullScan.getTitle())) {
					startService(serviceIntent.putExtra("scan_object", fullScan));
					startActivity(scanIntent.putExtra("scan_type", fullScan.getTitle()));
				} else {
					startService(serviceIntent.putExtra("scan_object", fastScan));
					startActivity(scanIntent.putExtra("scan_type", fastScan.getTitle()));
				}
			}
		});
	}

	/**
	 * When a license string is stored, runs a LicenseCheckTask for it and stamps the current time
	 * in milliseconds as the last check. With an empty license nothing runs and nothing is
	 * written.
	 */
	private void checkLicense(long nowSeconds) {
		final PreferenceStore prefs = PreferenceStore.getInstance(getApplicationContext());
		Long lastCheckSeconds = prefs.getLong("last_license_check", System.currentTimeMillis()) / 1000;
		String license = prefs.getString("license", "");
		if (!license.equals("")) {
			LicenseCheckTask licenseScheduler = new LicenseCheckTask(this, license);
			licenseScheduler.execute();
			prefs.putLong("last_license_check", System.currentTimeMillis());
		}
	}

	/**
	 * Runs once per install: "firstRun" reads as true until this block stores false, so later
	 * starts skip it. The block seeds default preferences, records the install time in
	 * milliseconds, shows a notification and logs a "User New" analytics event.
	 */
	private void initFirstRun() {
		final PreferenceStore prefs = PreferenceStore.getInstance(this);
		boolean isFirstRun = prefs.getBoolean("firstRun", true);
		if (isFirstRun) {
			saveDeviceId(prefs);
			prefs.putBoolean("firstRun", false);
			prefs.putBoolean("pua_detections", true);
			prefs.putLong("install_date", new Date().getTime());
			if ("watchdog".equalsIgnoreCase("LICENSED")) {
				prefs.putLong("last_license_check", 0);
			}
			if ("WATCHDOG".equalsIgnoreCase("ZSO")) {
				prefs.putBoolean("pua_detections", true);
				prefs.putBoolean("prealtime", true);
				prefs.putBoolean("pantikeylogger", true);
				prefs.putBoolean("pautoupdate", true);
				prefs.putBoolean("realtime_protection", true);
				prefs.putBoolean("anti_keylogger", true);
			}
			new NotificationUi(getApplicationContext()).show();

			AnalyticsApplication.logEvent(MainActivity.this, analytics, "User", "New", "");
		}
	}

	/**
	 * Chooses the shield state from stored scan data in this order. If no scan time is stored, the
	 * warning state is shown. If any threats are left, the alarm state and threat summary are
	 * shown. If the last scan is older than the expiration, the warning state is shown; otherwise
	 * the OK state is shown.
	 */
	private void updateStatus(long nowSeconds) {
		final PreferenceStore prefs = PreferenceStore.getInstance(this);
		// "scan_time" is stored in milliseconds and is converted to seconds to compare with
		// nowSeconds.
		long scanTimeSeconds = prefs.getLong("scan_time", 0) / 1000;
		int scanResultsExpirationSeconds = getResources().getInteger(R.integer.scan_result_expiration);

		if (scanTimeSeconds == 0) {
			shieldImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_shield_warning));
			deviceStatusText.setTextColor(ContextCompat.getColor(this, R.color.warning));
			deviceStatusText.setText(R.string.device_status_warning);
			shieldImage.setContentDescription(getResources().getString(R.string.status_warning));
		} else {
			long threatsLeft = prefs.getLong("threats_left", 0);
			if (threatsLeft != 0) {
				shieldImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_shield_alarm));
				deviceStatusText.setTextColor(ContextCompat.getColor(this, R.color.alarm));
				deviceStatusText.setText(R.string.device_status_alarm);
				shieldImage.setContentDescription(getResources().getString(R.string.status_alarm));

				threatInfoLayout.setVisibility(View.VISIBLE);
				final String scanType = prefs.getString("scan_type", "");
				final long threatsFound = prefs.getLong("threats_found", 0);
				final long filesScanned = prefs.getLong("files_scanned", 0);
				final long scanTime = scanTimeSeconds;
				final long scanDuration = prefs.getLong("scan_duration", 0);

				// Picks the singular template when exactly one threat is left, for example
				// threatsLeft 1 uses threat_count and 3 uses threat_counts.
				String textTemplate = threatsLeft == 1 ? getResources().getString(R.string.threat_count) : getResources().getString(R.string.threat_counts);
				TextView text = (TextView) threatInfoLayout.findViewById(R.id.txtThreatInfoMain);
				text.setText(String.format(textTemplate, String.valueOf(threatsLeft)));

				threatInfoLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent resultActivityIntent = new Intent(MainActivity.this, ResultActivity.class);
						resultActivityIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						resultActivityIntent.putExtra("scan_type", scanType);
						resultActivityIntent.putExtra("threats_found", threatsFound);
						resultActivityIntent.putExtra("files_scanned", filesScanned);
						// The scan time was reduced to seconds above, so it is multiplied back to
						// milliseconds for the result screen.
						resultActivityIntent.putExtra("scan_starttime", scanTime * 1000);
						resultActivityIntent.putExtra("scan_duration", scanDuration);
						startActivity(resultActivityIntent);
					}
				});

				// Returns early so the hide step at the end of the method does not hide the threat
				// layout just made visible.
				return;
			}
			// Example: a scan 90,000 seconds old counts as stale only if scan_result_expiration is
			// below 90,000; otherwise the OK state is shown.
			if (nowSeconds - scanTimeSeconds > scanResultsExpirationSeconds) {
				shieldImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_shield_warning));
				deviceStatusText.setTextColor(ContextCompat.getColor(this, R.color.warning));
				deviceStatusText.setText(R.string.device_status_warning);
				shieldImage.setContentDescription(getResources().getString(R.string.status_warning));
			} else {
				shieldImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_shield_ok));
				deviceStatusText.setTextColor(ContextCompat.getColor(this, R.color.okay));
				deviceStatusText.setText(R.string.device_status_ok);
				shieldImage.setContentDescription(getResources().getString(R.string.status_ok));
			}
		}
		// Reached in every state except the alarm state, so a summary left visible from an earlier
		// start is hidden.
		threatInfoLayout.setVisibility(View.GONE);
	}

	private void showEulaIfNeeded() {
		final PreferenceStore prefs = PreferenceStore.getInstance(this);

		// An earlier acceptance is stored under the EULA key, so the dialog appears only until the
		// user accepts.
		if (prefs.getBoolean(getString(R.string.eula_key), false)) {
			return;
		}

		if ("WATCHDOG".equalsIgnoreCase("ZMS")) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.eula_title))
					.setMessage(getString(R.string.eula_text))
					.setPositiveButton(getString(R.string.accept), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							prefs.putBoolean(getString(R.string.eula_key), true);
						}
					})
					.setNegativeButton(getString(R.string.decline), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Declining opens a confirmation dialog. "Read again" shows the EULA
							// dialog once more from the same builder, and "close app" shows a
							// toast and goes back. Neither dialog can be cancelled, so the user
							// must pick a button.
							AlertDialog.Builder innerBuilder = new AlertDialog.Builder(MainActivity.this);
							innerBuilder.setTitle(getString(R.string.are_you_sure))
									.setMessage(getString(R.string.eula_warning))
									.setPositiveButton(getString(R.string.read_again), new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											builder.create().show();
										}
									})
									.setNegativeButton(getString(R.string.close_app), new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											Toast.makeText(MainActivity.this, getString(R.string.come_back), Toast.LENGTH_SHORT).show();
											onBackPressed();
										}
									})
									.setCancelable(false);
							innerBuilder.create().show();
						}
					}).setCancelable(false);

			builder.create().show();
		} else {
			// In this branch the EULA is marked accepted without any dialog.
			prefs.putBoolean(getString(R.string.eula_key), true);
		}
	}

	/**
	 * Colours the last-scan label by age and writes a day bucket for it. A difference under 86,400
	 * seconds shows "today", under 172,800 shows "yesterday", and anything older shows a formatted
	 * date. For example, a scan 100,000 seconds ago shows "yesterday".
	 */
	private void updateLastScanInfo(long nowSeconds) {
		final PreferenceStore prefs = PreferenceStore.getInstance(this);
		long scanTimeSeconds = prefs.getLong("scan_time", 0) / 1000;
		int scanResultsExpirationSeconds = getResources().getInteger(R.integer.scan_result_expiration);

		if (scanTimeSeconds != 0) {
			if (nowSeconds - scanTimeSeconds > scanResultsExpirationSeconds) {
				lastScanInfoText.setTextColor(ContextCompat.getColor(this, R.color.warning));
			} else {
				lastScanInfoText.setTextColor(ContextCompat.getColor(this, R.color.okay));
			}
			if ((nowSeconds - scanTimeSeconds) < 86400) {
				lastScanInfoText.setText(R.string.today);
			} else if ((nowSeconds - scanTimeSeconds) < 172800) {
				lastScanInfoText.setText(R.string.yesterday);
			} else {
				lastScanInfoText.setText(AppUtils.formatDate(scanTimeSeconds * 1000, false));
			}
		} else {
			lastScanInfoText.setTextColor(ContextCompat.getColor(this, R.color.alarm));
			lastScanInfoText.setText(R.string.last_scan_info);
		}
		String noScanResultsText = getResources().getString(R.string.last_scan_type_none);
		String scanType = prefs.getString("scan_type", noScanResultsText);
		lastScanTypeText.setText(scanType);
	}

	private void showPremiumPromo() {
		// Any one of these conditions hides both premium buttons and skips the highlight.
		if (PreferenceStore.getInstance(this).getBoolean("nopremiumcontent", false) || BillingManager.expiryTime != -1 || LicenseActivity.initLicenseState(this) != 0 || "WATCHDOG".equalsIgnoreCase("UOM")) {
			premiumButton.setVisibility(View.GONE);
			premiumImageButton.setVisibility(View.GONE);
			return;
		}
		// Highlights the premium button on roughly one start in ten
		int randomInt = new Random().nextInt();
		// Java's % keeps the sign of nextInt, so negative multiples of ten also give 0 here.
		if ((randomInt % 10) == 0) {
			premiumFocused = true;
			focusPremiumLayout.setVisibility(View.VISIBLE);
			Animation fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.focus_animation);
			fadeInAnimation.setFillAfter(true);
			// setFillAfter keeps the close button in the animation's end state after the animation
			// finishes.
			closePremiumButton.startAnimation(fadeInAnimation);
			premiumButton.setFocusable(true);
			premiumButton.setFocusableInTouchMode(true);
			premiumButton.requestFocus();
		}
	}

	/**
	 * Shared by the premium button and the premium circle. Each click logs whether the highlight
	 * was showing, opens PremiumActivity (brought to front if it already exists), then hides the
	 * highlight and clears its flag.
	 */
	View.OnClickListener premiumClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			AnalyticsApplication.logEvent(MainActivity.this, analytics, "Premium", "Click", "src=MainActivityPremiumBtn&f=" + (premiumFocused ? "Focused" : "NotFocused"));
			Intent premiumActivityIntent = new Intent(MainActivity.this, PremiumActivity.class);
			premiumActivityIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(premiumActivityIntent);
			focusPremiumLayout.setVisibility(View.INVISIBLE);
			premiumFocused = false;
		}
	};

	/**
	 * Opens the top bar menu 250 ms after creation and closes it after the animation time plus
	 * 1,500 ms more. For example, with a 500 ms animation, the menu opens at 250 ms and closes at
	 * 2,000 ms. The isMenuOpen checks stop either step from toggling the menu the wrong way if the
	 * user already changed it.
	 */
	private void scheduleShieldAnimation() {
		long animateDelay = 250;
		long animateDuration = topBar.getAnimationDuration();
		// Created during onCreate, so both runnables run on the UI thread.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!topBar.isMenuOpen()) {
					topBar.toggleMenu();
				}
			}
		}, animateDelay);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (topBar.isMenuOpen()) {
					topBar.toggleMenu();
				}
			}
		}, animateDuration + animateDelay + 1250);
	}

	/**
	 * Shows how long ago the signature database was updated. "last_update" is stored in
	 * milliseconds and read as seconds.
	 */
	public void updateLastUpdateInfo(long nowSeconds) {
		final PreferenceStore prefs = PreferenceStore.getInstance(this);
		long lastUpdateSeconds = prefs.getLong("last_update", 0) / 1000;
		int updateToolTipExpirationSeconds = getResources().getInteger(R.integer.recommended_update_interval);

		// Once an update check found the database up to date, the info shows as up to date in the
		// okay color, with no expiry check against the recommended interval.
		if (SplashActivity.databaseUpToDate) {
			if (lastUpdateSeconds == 0) {
				lastUpdateSeconds = System.currentTimeMillis();
				prefs.putLong("last_update", lastUpdateSeconds);
			}
			updateToolTipText.setText(R.string.up_to_date);
			lastUpdateInfoText.setTextColor(ContextCompat.getColor(this, R.color.okay));
			if ((nowSeconds - lastUpdateSeconds) < 86400) {
				lastUpdateInfoText.setText(R.string.today);
			} else if ((nowSeconds - lastUpdateSeconds) < 172800) {
				lastUpdateInfoText.setText(R.string.yesterday);
			} else {
				lastUpdateInfoText.setText(AppUtils.formatDate(lastUpdateSeconds * 1000, false));
			}
			return;
		}

		// Uses the same day buckets as the last-scan label, and turns the colour to warning once
		// the age passes recommended_update_interval.
		if (lastUpdateSeconds != 0) {
			if (nowSeconds - lastUpdateSeconds > updateToolTipExpirationSeconds) {
				lastUpdateInfoText.setTextColor(ContextCompat.getColor(this, R.color.warning));
			} else {
				lastUpdateInfoText.setTextColor(ContextCompat.getColor(this, R.color.okay));
			}
			if ((nowSeconds - lastUpdateSeconds) < 86400) {
				lastUpdateInfoText.setText(R.string.today);
			} else if ((nowSeconds - lastUpdateSeconds) < 172800) {
				lastUpdateInfoText.setText(R.string.yesterday);
			} else {
				lastUpdateInfoText.setText(AppUtils.formatDate(lastUpdateSeconds * 1000, false));
			}
		} else {
			// No update time stored, so the label shows the never-updated text in the alarm
			// colour.
			lastUpdateInfoText.setTextColor(ContextCompat.getColor(this, R.color.alarm));
			lastUpdateInfoText.setText(R.string.last_update_info_never_updated);
		}
	}
}
