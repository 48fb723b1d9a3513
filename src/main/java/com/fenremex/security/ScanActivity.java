/*
 * Shows the live progress of a scan run by ScanService. onResume binds to an already running
 * service, and once connected a Handler-driven ProgressUpdater polls the binder every
 * refreshInterval milliseconds to refresh the counters, the elapsed time, the current app and the
 * percentage. When the binder reports state 3, polling stops and a ScanFinisher copies the results
 * into an intent, unbinds, stops the service and opens ResultActivity. serviceBound guards every
 * binder access, and resultLaunched lets the finisher be posted at most once per activity
 * instance. The back key and the abort button both ask the binder to abort.
 */
package com.fenremex.security;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.watchdog.security.R;
import com.fenremex.security.service.ScanService;
import com.fenremex.security.ui.TopBarController;
import com.fenremex.security.util.AnalyticsApplication;
import com.fenremex.security.util.AppInfo;
import com.fenremex.security.util.AppUtils;

public class ScanActivity extends Activity {
	private TopBarController topBar;
	private TextView headerText;
	private ProgressBar loadingProgress;
	private View appIconLayout;
	private ImageView fileIcon;
	private ImageView scanMask;
	private TextView progressText;
	private ProgressBar overallProgress;
	private TextView appNameText;
	private TextView packageInfoText;
	private TextView filesScannedText;
	private TextView threatsFoundText;
	private TextView startTimeText;
	private TextView durationText;
	private View abortButtonLayout;

	private ScanService.ScanBinder scanBinder;
	private ServiceConnection serviceConnection;
	private boolean serviceBound;
	private int refreshInterval;
	private Animation scanAnimation;
	private String lastAppPath;
	private boolean resultLaunched;
	private FirebaseAnalytics analytics;

	/**
	 * Maps the binder's numeric scan type to the label sent in abort analytics events, for example
	 * 1 gives "FullScan" and 7 falls to the default label; an unbound screen (null binder) gives
	 * "NULL".
	 */
	private String getScanTypeName(){
		String st;
		if(scanBinder == null){
			st = "NULL";
		} else {
			switch (scanBinder.getScanType()) {
			case 0:
				st = "FastScan";
				break;
			case 1:
				st = "FullScan";
				break;
			case 2:
				st = "SingleScan";
				break;
			case 3:
				st = "AutoScan";
				break;
			default:
				st = "Unkown";
				break;
			}
		}
		return st;
	}

	/**
	 * Receives the local binder: the cast only works when the service returns its ScanBinder, and
	 * any other IBinder would throw ClassCastException here.
	 */
	private class ScanServiceConnection implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			scanBinder = (ScanService.ScanBinder) service;
			serviceBound = true;
			long startTime = scanBinder.getStartTime();
			String startTimeFmt = AppUtils.formatDate(startTime);
			startTimeText.setText(startTimeFmt);
			// A loop left over from before onPause ends on its next run because serviceBound was
			// false, so this starts a fresh loop unless the result screen is already on its way.
			if (!resultLaunched)
				scheduleUiUpdate();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Without the service there is nothing to watch, so the screen unbinds and closes.
			unbindService(serviceConnection);
			serviceBound = false;
			ScanActivity.this.finish();
		}
	}

	/**
	 * One poll of the binder; it reposts itself on the same handler after every run until the
	 * service is unbound or the scan reaches state 3.
	 */
	private class ProgressUpdater implements Runnable {

		private Handler handler;

		public ProgressUpdater(Handler handler) {
			this.handler = handler;
		}

		@Override
		public void run() {
			// Returning without reposting is what ends the polling loop after onPause unbinds.
			if (!serviceBound)
				return;
			long startTime;
			long duration;
			int scanState = scanBinder.getScanState();
			long filesToBeScanned = scanBinder.getTotalFiles();
			long filesScanned = scanBinder.getFilesScanned();
			long threats = scanBinder.getThreatsFound();
			AppInfo appInfo = scanBinder.getLastResult();
			long currentTime = System.currentTimeMillis();
			String filesScannedFmt = getResources().getString(
					R.string.val_files_scanned);
			filesScannedText.setText(String.format(filesScannedFmt,
					filesScanned, filesToBeScanned));
			threatsFoundText.setText(String.valueOf(threats));
			startTime = scanBinder.getStartTime();
			// Elapsed time runs from the service's start time to the wall clock now, so it keeps
			// growing while the scan runs.
			duration = currentTime - startTime;
			durationText.setText(AppUtils.formatDuration(duration));
			// Icon and name lookups run only when the current path changes. lastAppPath starts
			// as "" in onCreate, so the first non-null app is always shown.
			if (appInfo != null
					&& !lastAppPath.equalsIgnoreCase(appInfo.path)) {
				Drawable drawable = AppUtils.getAppIcon(ScanActivity.this,
						appInfo);
				fileIcon.setImageDrawable(drawable);
				String appName = AppUtils.getAppName(ScanActivity.this,
						appInfo.packageName);
				if (appInfo.packageName == null || appName == null) {
					appNameText.setText(AppUtils.getFileName(
							appInfo.path));
					packageInfoText.setText(appInfo.path);
				} else {
					appNameText.setText(appName);
					packageInfoText.setText(appInfo.packageName);
				}
				lastAppPath = appInfo.path;
			}
			// Example: 250 of 1000 files gives 25.0; with a total of zero the guard keeps 0, where
			// 0.0/0 would give NaN. The bar gets the value truncated, so 99.9 shows as 99.
			double progress = 0;
			if (filesToBeScanned != 0) {
				progress = 100.0 * ((double) filesScanned / filesToBeScanned);
			}
			String scanProgressFmt = getResources().getString(
					R.string.scan_progress);
			progressText.setText(String.format(scanProgressFmt, progress));
			overallProgress.setProgress((int) progress);
			// The visibility check makes this switch happen once: the first poll in state 2 swaps
			// the spinner for the icon area and starts the mask animation.
			if (scanState == 2
					&& loadingProgress.getVisibility() == View.VISIBLE) {
				loadingProgress.setVisibility(View.GONE);
				appIconLayout.setVisibility(View.VISIBLE);
				scanMask.startAnimation(scanAnimation);
				appNameText.setVisibility(View.VISIBLE);
				packageInfoText.setVisibility(View.VISIBLE);
			} else if (scanState == 3
					&& !resultLaunched) {
				// scan is over: open the result screen after a short delay
				Runnable task = new ScanFinisher(handler);
				// The updater returns below without reposting, so polling stops here and the
				// finisher takes over on the same handler.
				handler.postDelayed(task, 500L);
				resultLaunched = true;
				return;
			}
			handler.postDelayed(this, refreshInterval);
		}
	}

	/**
	 * Retries every 500 ms while the screen is unbound (for example while paused) and runs the
	 * hand-off once a binder is available again.
	 */
	private class ScanFinisher implements Runnable {

		private Handler handler;

		public ScanFinisher(Handler handler) {
			this.handler = handler;
		}

		@Override
		public void run() {
			if (!serviceBound) {
				handler.postDelayed(this, 500L);
				return;
			}
			long startTime;
			long endTime;
			long duration;
			startTime = scanBinder.getStartTime();
			endTime = scanBinder.getEndTime();
			duration = endTime - startTime;
			// A very short scan, for example 300 ms, is reported to the result screen as 1000 ms.
			if (duration < 1000) {
				duration = 1000;
			}
			// Clears every pending post on this handler, so no updater or finisher runs after the
			// hand-off.
			handler.removeCallbacksAndMessages(null);
			Intent intent = new Intent(ScanActivity.this, ResultActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
					| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			intent.putExtra("scan", scanBinder.getScanType());
			intent.putExtra("scan_id", scanBinder.getScanId());
			intent.putExtra("scan_type", scanBinder.getScanTypeName());
			intent.putExtra("app_info", scanBinder.getLastResult());
			intent.putExtra("threats_found",
					scanBinder.getThreatsFound());
			intent.putExtra("files_scanned",
					scanBinder.getFilesScanned());
			intent.putExtra("scan_starttime", scanBinder
					.getStartTime());
			intent.putExtra("scan_duration", duration);
			// Clearing the fields after unbinding means onPause, which checks serviceBound, does
			// not try to unbind a second time.
			if (serviceBound) {
				unbindService(serviceConnection);
				scanBinder = null;
				serviceConnection = null;
				serviceBound = false;
			}

			// All extras were read from the binder above, before it was dropped, so the service
			// can be stopped before the result screen opens.
			stopService(new Intent(ScanActivity.this, ScanService.class));
			ScanActivity.this.startActivity(intent);
			ScanActivity.this.finish();
		}
	}

	/**
	 * The new Handler uses the looper of the calling thread, which is the main thread when called
	 * from onServiceConnected; the first poll waits one full interval.
	 */
	private void scheduleUiUpdate() {
		Handler handler = new Handler();
		Runnable task = new ProgressUpdater(handler);
		handler.postDelayed(task, refreshInterval);
	}

	@Override
	public void onBackPressed() {
		// The default back action finishes the activity; the abort is still sent because the
		// binding lasts until onPause.
		super.onBackPressed();
		abortButtonLayout.setSelected(true);
		if (serviceBound) {
			scanBinder.abortScan();

			AnalyticsApplication.logEvent(this, analytics, "Scan", "Abort", "id="+scanBinder.getScanId()+"&t="+getScanTypeName()+"&src=BackBtn");
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scan);
		topBar = new TopBarController(this);
		scanAnimation = AnimationUtils.loadAnimation(this,
				R.anim.scan_animation);
		headerText = (TextView) findViewById(R.id.txtHeaderScan);
		loadingProgress = (ProgressBar) findViewById(R.id.progLoadingScan);
		appIconLayout = findViewById(R.id.lytAppIconScan);
		fileIcon = (ImageView) findViewById(R.id.imgFileIconScan);
		scanMask = (ImageView) findViewById(R.id.imgScanMask);
		progressText = (TextView) findViewById(R.id.txtScanProgress);
		overallProgress = (ProgressBar) findViewById(R.id.progOverallScan);
		appNameText = (TextView) findViewById(R.id.txtAppNameScan);
		packageInfoText = (TextView) findViewById(R.id.txtPackageInfoScan);
		filesScannedText = (TextView) findViewById(R.id.txtValFilesScannedScan);
		threatsFoundText = (TextView) findViewById(R.id.txtValThreatsFoundScan);
		startTimeText = (TextView) findViewById(R.id.txtValScanStartTimeScan);
		durationText = (TextView) findViewById(R.id.txtValScanDurationScan);
		abortButtonLayout = findViewById(R.id.lytBtnAbortScan);
		appNameText.setVisibility(View.INVISIBLE);
		packageInfoText.setVisibility(View.INVISIBLE);
		fileIcon.setImageDrawable(null);
		// The layout texts act as format patterns and are filled with zeros so no placeholders
		// show before the first poll.
		String text = filesScannedText.getText().toString();
		text = String.format(text, 0, 0);
		filesScannedText.setText(text);
		text = durationText.getText().toString();
		text = String.format(text, 0, 0);
		durationText.setText(text);
		// The header shows the caller's "scan_type" extra, or "Scan" when none was passed.
		if (getIntent().hasExtra("scan_type")) {
			Bundle extras = getIntent().getExtras();
			String scanType = extras
					.getString("scan_type");
			headerText.setText(scanType);
		} else {
			headerText.setText("Scan");
		}
		// Used both as the first delay and as the delay between polls.
		refreshInterval = getResources().getInteger(
				R.integer.scan_ui_refresh_interval);
		lastAppPath = "";
		serviceConnection = new ScanServiceConnection();
		serviceBound = false;
		resultLaunched = false;
		analytics = ((AnalyticsApplication) getApplication()).getAnalytics();
		abortButtonLayout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// A click while unbound does nothing, since there is no binder to abort.
				if(ScanActivity.this.serviceBound){
					ScanActivity.this.scanBinder.abortScan();
					AnalyticsApplication.logEvent(ScanActivity.this, analytics, "Scan", "Abort", "id="+ScanActivity.this.scanBinder.getScanId()+"&t="+ScanActivity.this.getScanTypeName()+"&src=AbortBtn");
				}
			}});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The service is asked to stop whenever this screen is destroyed, whatever path led there.
		stopService(new Intent(ScanActivity.this, ScanService.class));
	}

	@Override
	protected void onPause() {
		super.onPause();
		topBar.closeMenu();
		// Unbinding here also ends the polling loop on its next run.
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		topBar.onResume();
		// Flags 0 omit BIND_AUTO_CREATE, so the bind only connects to a service that is already
		// running and never starts one.
		if (!serviceBound) {
			Intent intent = new Intent(ScanActivity.this, ScanService.class);
			bindService(intent, serviceConnection, 0);
		}
		// When the service's static running flag is false, the screen closes at once.
		if (!ScanService.running) {
			unbindService(serviceConnection);
			serviceBound = false;
			ScanActivity.this.finish();
		}
	}

	/**
	 * Does not call super, so no view state is saved for a recreated screen.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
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
