/*
 * Shows the outcome of a malware scan and lets the user act on each detection. onCreate reads scan
 * statistics from the launching intent. It takes the threat list either from a "scan_result" extra
 * (mode 3) or from results.dat in app storage, and showResult then picks the okay or alarm layout.
 * Deleting, uninstalling or whitelisting only marks a threat as handled; a ThreatChecker on the
 * main-thread Handler drops confirmed entries every 500 ms and rebuilds the list. onPause writes
 * the remaining threats to results.dat and the statistics to PreferenceStore, and onResume reloads
 * them, so the two must stay in step.
 */
package com.fenremex.security;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.watchdog.security.R;
import com.fenremex.security.core.WhiteList;
import com.fenremex.security.ui.ThreatListAdapter;
import com.fenremex.security.ui.ThreatListAdapter.Threat;
import com.fenremex.security.ui.TopBarController;
import com.fenremex.security.util.AnalyticsApplication;
import com.fenremex.security.util.AppInfo;
import com.fenremex.security.util.AppUtils;
import com.fenremex.security.util.PreferenceStore;
import com.fenremex.security.util.SdCardDeleter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;

public class ResultActivity extends Activity
{
	private FirebaseAnalytics analytics;

	private String scanType;
	/**
	 * Comes from the "scan" intent extra and is -1 when absent. Mode 3 takes its single result
	 * from the intent, mode 2 starts the package installer when nothing was found, and any other
	 * value loads results.dat.
	 */
	private int scanMode;
	private String scanId;

	private long scanStartTime;
	private long scanDuration;

	/**
	 * Counts from the intent, shown as given and written back in onPause; unlike threats.size()
	 * they do not shrink as threats are handled.
	 */
	private long threatsFound;
	private long filesScanned;

	/**
	 * Serializable "app_info" extra; mode 2 reads its path for the installer, and postAppReport
	 * reads its path and keylogger flag.
	 */
	private AppInfo appInfo;

	/**
	 * Threats still listed. An entry leaves this list only through ThreatChecker, so positions
	 * passed to deleteThreat and showThreatActions stay valid between checker ticks.
	 */
	private ArrayList<Threat> threats;
	/**
	 * Subset of threats the user acted on, kept free of duplicates by contains checks; each one is
	 * polled by ThreatChecker until it is confirmed gone or whitelisted.
	 */
	private ArrayList<Threat> handledThreats;

	private View deleteAllButton;

	private TextView threatListHeader;
	private RecyclerView threatList;

	/**
	 * Created in onCreate on the main thread, so posted ThreatChecker runs happen there and may
	 * touch views and lists directly.
	 */
	private Handler handler;

	private TopBarController topBar;
	/**
	 * Obtained and loaded in onResume, then saved and set to null in onPause, so it is only usable
	 * while the activity is resumed.
	 */
	private WhiteList whitelist;

	private final int sdCardRequestCode = 42;
	/**
	 * Null until the user grants a tree in the picker; once set, failed file deletions go through
	 * SdCardDeleter instead of reopening the picker.
	 */
	private Uri sdCardTreeUri = null;

	/**
	 * Set when the SD card tree picker is launched and cleared when it returns, granted or
	 * cancelled. While it is set, deleteThreat returns at once.
	 */
	private AtomicBoolean awaitingSdCard = new AtomicBoolean(false);

	// Set once the loaded threats have been reported as detected.
	private boolean threatsReported = false;

	/**
	 * Handles only the SD card picker result. It clears awaitingSdCard on any outcome so deletion
	 * can run again, and on RESULT_OK it takes a persistable read and write grant on the chosen
	 * tree.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == sdCardRequestCode) {
			awaitingSdCard.set(false);
			if (resultCode == Activity.RESULT_OK) {
				sdCardTreeUri = data.getData();
				getContentResolver().takePersistableUriPermission(sdCardTreeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Lifts StrictMode thread checks so that the results.dat reads and writes, which run on
		// the main thread, raise no policy violations.
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());

		threats = new ArrayList<Threat>();
		handledThreats = new ArrayList<Threat>();

		handler = new Handler();

		scanMode = getIntent().getIntExtra("scan", -1);
		scanId = getIntent().getStringExtra("scan_id");
		scanType = getIntent().getStringExtra("scan_type");

		// getExtras() is dereferenced directly, so the launching intent is expected to carry
		// extras.
		appInfo = (AppInfo) getIntent().getExtras().getSerializable("app_info");

		threatsFound = getIntent().getLongExtra("threats_found", 0);
		filesScanned = getIntent().getLongExtra("files_scanned", 0);
		scanStartTime = getIntent().getLongExtra("scan_starttime", 0);
		scanDuration = getIntent().getLongExtra("scan_duration", 0);

		analytics = ((AnalyticsApplication)getApplication()).getAnalytics();

		switch (scanMode) {
			// The single scan result comes with the intent
			case 3:
				Threat scanResult = (Threat)getIntent().getExtras().getSerializable("scan_result");

				threats.add(scanResult);

				if ("PARTNER".equalsIgnoreCase("ZSO")) {
					(new Thread(new Runnable() {
						@Override
						public void run() {
							postAppReport(appInfo);
						}
					})).start();
				}
				break;
			default:
				// Every mode other than 3 reads results.dat and counts one more completed scan in
				// "scan_count".
				loadResults();
								
				PreferenceStore prefs = PreferenceStore.getInstance(this);
				int scanCount = prefs.getInt("scan_count", 0);
				
				prefs.putInt("scan_count", scanCount + 1);
		}

		// In mode 2 with nothing found, the file from appInfo.path goes to the package installer. If
		// no activity handles the intent, the exception is swallowed and the result screen stays.
		if (scanMode == 2) {
			if (!hasThreats()) {
				// Start package installation if there are no threats
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					try {
						// The installer gets a file URI built from the scanned path.
						// FLAG_ACTIVITY_NEW_TASK starts it in its own task before this screen
						// finishes.
						final Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
						intent.setData(Uri.fromFile(new File(appInfo.path)));
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
						finish();
					}
					catch (ActivityNotFoundException e) {
					}
				}
			}
		}

		// Send data to cloud
		if ("partner".equalsIgnoreCase("LICENSED")) {
			(new Thread(new Runnable() {
				@Override
				public void run() {
					// Copies the list into an array on the worker thread, so sendEventsToCloud
					// iterates a snapshot rather than the live list.
					Threat[] reports = new Threat[threats.size()];
					reports = threats.toArray(reports);

					sendEventsToCloud(reports);
				}
			})).start();
		}

		// This must run even after finish(), because onPause and onResume dereference topBar,
		// which showResult creates. finish() does not return from onCreate.
		showResult();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		
		topBar.closeMenu();
		
		// The checker that onResume posted is removed even when the list has emptied since.
		handler.removeCallbacksAndMessages(null);
		
		whitelist.save();
		whitelist.refreshPrefs(null);
		whitelist = null;
		
		// Saved values describe the last scan; threats_left uses the current list size, so it
		// excludes threats already handled and removed.
		PreferenceStore prefs = PreferenceStore.getInstance(this);
		prefs.putLong("scan_time", scanStartTime);
		prefs.putString("scan_type", scanType);
		
		prefs.putLong("threats_left", threats.size());
		prefs.putLong("threats_found", threatsFound);
		prefs.putLong("files_scanned", filesScanned);
		prefs.putLong("scan_duration", scanDuration);
		
		// Writing results.dat here lets the next onResume restore the current, reduced list
		// instead of the original scan output.
		saveResults();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		topBar.onResume();

		// The checker starts only when something is listed, and it reposts itself until onPause
		// removes every callback.
		if (hasThreats()) {
			Runnable checker = new ThreatChecker(handler);
			handler.postDelayed(checker, 500);
		}

		// Reacquired on each resume because onPause nulls it; the checker posted above first runs
		// 500 ms later, after this assignment.
		whitelist = WhiteList.getInstance(this);
		whitelist.load();

		// In mode 3 the result comes with the intent, not from the results file
		if (scanMode == 3) {
			return;
		}

		// Each resume replaces threats with the contents of results.dat. Only the first load sends
		// one DetectThreat event per entry.
		loadResults();
	}
	
	/**
	 * Polls handled threats and drops one from both lists when its path is whitelisted, or when a
	 * null c means a file and that file no longer exists. A non-null c is looked up as a package
	 * through AppUtils and dropped when no installed app is found.
	 */
	private class ThreatChecker implements Runnable {
		private Handler handler;

		public ThreatChecker(Handler handler) {
			this.handler = handler;
		}

		@Override
		public void run() {
			if (!handledThreats.isEmpty()) {
				// Removals are gathered separately because removing from handledThreats inside the
				// for-each loop would throw ConcurrentModificationException.
				ArrayList<Threat> toRemove = new ArrayList<Threat>();

				for (Threat threat : handledThreats) {
					String packageName = threat.c;
					String path = threat.b;

					boolean whitelisted = whitelist.contains(path);

					if (whitelisted) {
						toRemove.add(threat);
					}
					else {
						if (packageName == null) {
							File file = new File(path);

							if (!file.exists()) {
								toRemove.add(threat);
							}
						}
						else {
							if (AppUtils.findInstalledApp(ResultActivity.this, packageName) == null) {
								toRemove.add(threat);
							}
						}
					}
				}

				for (Threat threat : toRemove) {
					handledThreats.remove(threat);
					threats.remove(threat);
				}

				// Rebuilt on every tick while anything is handled, even if nothing was removed; an
				// emptied list makes setupThreatList finish the activity.
				setupThreatList();
			}
			
			// Reposting keeps the poll running every 500 ms for as long as callbacks remain;
			// onPause stops it.
			handler.postDelayed(this, 500);
		}
	}
	
	/**
	 * Chooses the layout by whether any threats are listed. The two layouts use different view ids
	 * for the same five statistics, which is why the lookups appear twice.
	 */
	private void showResult() {
		TextView txtValScanType;
		TextView txtValThreatsFound;
		TextView txtValFilesScanned;
		TextView txtValScanStartTime;
		TextView txtValScanDuration;

		boolean alarm = hasThreats();

		if (!alarm) {
			setContentView(R.layout.activity_result_okay);

			txtValScanType = (TextView) findViewById(R.id.txtValScanTypeResultOkay);
			txtValThreatsFound = (TextView) findViewById(R.id.txtValThreatsFoundResultOkay);
			txtValFilesScanned = (TextView) findViewById(R.id.txtValFilesScannedResultOkay);
			txtValScanStartTime = (TextView) findViewById(R.id.txtValScanStartTimeResultOkay);
			txtValScanDuration = (TextView) findViewById(R.id.txtValScanDurationResultOkay);
		}
		else {
			setContentView(R.layout.activity_result_alarm);

			txtValScanType = (TextView) findViewById(R.id.txtValScanTypeResultAlarm);
			txtValThreatsFound = (TextView) findViewById(R.id.txtValThreatsFoundResultAlarm);
			txtValFilesScanned = (TextView) findViewById(R.id.txtValFilesScannedResultAlarm);
			txtValScanStartTime = (TextView) findViewById(R.id.txtValScanTimeResultAlarm);
			txtValScanDuration = (TextView) findViewById(R.id.txtValScanDurationResultAlarm);
		}

		txtValScanType.setText(scanType);
		txtValThreatsFound.setText(String.valueOf(threatsFound));
		txtValFilesScanned.setText(String.valueOf(filesScanned));
		txtValScanStartTime.setText(AppUtils.formatDate(scanStartTime));
		txtValScanDuration.setText(AppUtils.formatDuration(scanDuration));
		
		topBar = new TopBarController(this);

		if (!alarm) {
			return;
		}

		// Only the alarm layout has the list, header and delete-all button, so these fields stay
		// null on the okay layout.
		threatListHeader = (TextView) findViewById(R.id.txtThreatListHeader);
		threatList = (RecyclerView) findViewById(R.id.listThreatsResult);
		deleteAllButton = findViewById(R.id.lytBtnDeleteAllResult);

		threatList.setLayoutManager(new LinearLayoutManager(this));
		setupThreatList();
		setupDeleteAllButton();
	}
	
	/**
	 * Binds a fresh adapter over the live threats list each time instead of notifying the old one.
	 * The header string resource is filled with the current count.
	 */
	private void setupThreatList() {
		if (!hasThreats()) {
			finish();
		}

		ThreatListAdapter adapter = new ThreatListAdapter(this, threats);
		threatList.setAdapter(adapter);
		
		String format = getResources().getString(R.string.listheader_threats_found);
		threatListHeader.setText(String.format(format, threats.size()));
	}
	
	/**
	 * Asks for confirmation, with the current count in the message, before deleting every listed
	 * threat; cancelling is logged as an analytics event.
	 */
	private void setupDeleteAllButton() {
		deleteAllButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(ResultActivity.this);
				String message = String.format(getResources().getString(R.string.delete_all_threats_confirm), threats.size());

				builder.setMessage(message);
				builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// deleteThreat never removes from threats, so every index from 0 to size-1
						// stays valid during this loop. Once a failed file deletion opens the SD
						// card picker, awaitingSdCard makes the remaining calls return at once.
						for (int i = 0; i < threats.size(); i++) {
							deleteThreat(i);
						}
					}
				});
				builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						AnalyticsApplication.logEvent(ResultActivity.this, analytics, "Scan", "DeleteThreat", "id=" + scanId + "&s=Cancel&src=DeleteAllBtn");
					}
				});
				builder.show();
			}
		});
	}
	
	/**
	 * Offers delete, whitelist, false-positive report and cancel for the threat at position. which
	 * is the index into items, so item order must match the branches below; cancel (3) falls
	 * through every branch.
	 */
	public void showThreatActions(final int position) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.select_threat_action);
		
		String[] items = new String[] {
			getResources().getString(R.string.delete_threat),
			getResources().getString(R.string.whitelist_threat),
			getResources().getString(R.string.report_fp_threat),
			getResources().getString(R.string.cancel)
		};
		
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which)
			{
				if (which == 0) { // Delete
					deleteThreat(position);
				}
				else if (which == 1) { // Whitelist
					// The whitelist is capped by an integer resource. Adding the threat to
					// handledThreats lets ThreatChecker remove it from the list on its next tick,
					// because its path is now whitelisted.
					int maxItems = getResources().getInteger(R.integer.whitelist_limit);

					if (whitelist.size() >= maxItems) {
						Toast.makeText(ResultActivity.this, R.string.whitelist_full, Toast.LENGTH_SHORT).show();
					}
					else {
						Threat threat = threats.get(position);
						
						whitelist.add(threat.b);
						
						AppUtils.whitelistThreat(getApplicationContext(), threat);

						if (!handledThreats.contains(threat)) {
							handledThreats.add(threat);
						}
						
						AnalyticsApplication.logEvent(ResultActivity.this, analytics, "WhiteList", "Add",
							"id=" + scanId + "&fn=" + threat.b + "&pn=" + threat.c + "&tn=" + threat.a);
					}
				}
				else if (which == 2) { // False-positive report
					// A false-positive report leaves the threat listed, since it is not marked
					// handled.
					Threat threat = threats.get(position);
					
					AppUtils.reportFalsePositive(ResultActivity.this, threat);
					
					AnalyticsApplication.logEvent(ResultActivity.this, analytics, "False-Positive", "Send",
						"id=" + scanId + "&fn=" + threat.b + "&pn=" + threat.c + "&tn=" + threat.a);
				}
			}
		};
		
		builder.setItems(items, listener);
		builder.show();
	}

	/**
	 * Tries to remove the threat at position, logs the outcome and marks it handled; the list
	 * changes only later, when ThreatChecker confirms the removal.
	 */
	private void deleteThreat(int position) {
		if (awaitingSdCard.get()) {
			return;
		}

		Threat threat = threats.get(position);
		
		// A null c selects plain file deletion; otherwise c is used as the package name for an
		// uninstall request.
		if (threat.c == null) { // file
			boolean result = (new File(threat.b)).delete();

			AnalyticsApplication.logEvent(ResultActivity.this, analytics, "Scan", "DeleteThreat",
				"id=" + scanId + "&s=" + (result ? "Success" : "Fail") + "&fn=" + threat.b + "&pn=" + threat.c + "&tn=" + threat.a);

			// If file deletion didn't succeed, obtain sdcard persistence permission
			if (!result && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				// The first failure opens the tree picker and does not retry; the file is deleted
				// through the granted tree only when the user deletes it again.
				if (sdCardTreeUri == null) {
					awaitingSdCard.set(true);

					Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
					intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);

					startActivityForResult(intent, sdCardRequestCode);
					Toast.makeText(this, "Please select root of external SD card", Toast.LENGTH_SHORT).show();
				}
				else {
					// Delete file
					SdCardDeleter deleter = new SdCardDeleter(getApplicationContext(), sdCardTreeUri);
					boolean deleted = deleter.delete(new File(threat.b));

					AnalyticsApplication.logEvent(ResultActivity.this, analytics, "Scan", "DeleteThreat",
						"id=" + scanId + "&s=" + (deleted ? "Success" : "Fail") + "&fn=" + threat.b + "&pn=" + threat.c + "&tn=" + threat.a);
				}
			}
		}
		else { // package
			String packageName = threat.c;

			Uri uri = Uri.parse("package:" + packageName);
			Intent intent = new Intent(Intent.ACTION_DELETE, uri);
			// startActivity returns without waiting for the uninstall prompt, so the lookup below
			// sees the package state at that moment; an uninstall finished later is caught by
			// ThreatChecker.
			startActivity(intent);
			
			try {
				// Didn't throw exception -> still installed
				getPackageManager().getPackageInfo(packageName, 0);

				AnalyticsApplication.logEvent(ResultActivity.this, analytics, "Scan", "DeleteThreat",
					"id=" + scanId + "&s=" + "Cancel" + "&fn=" + threat.b + "&pn=" + threat.c + "&tn=" + threat.a);
			}
			catch (PackageManager.NameNotFoundException e) {
				AnalyticsApplication.logEvent(ResultActivity.this, analytics, "Scan", "DeleteThreat",
					"id=" + scanId + "&s=" + "Success" + "&fn=" + threat.b + "&pn=" + threat.c + "&tn=" + threat.a);
			}
		}
		
		// Marked handled even when deletion failed or the picker opened, so ThreatChecker keeps
		// checking it.
		if (!handledThreats.contains(threat)) {
			handledThreats.add(threat);
		}
	}
	
	private boolean hasThreats() {
		return threats.size() > 0;
	}
	
	/**
	 * Replaces threats with one Gson-decoded Threat per line of results.dat, the format
	 * saveResults writes. A missing or unreadable file becomes a RuntimeException, so the file
	 * must exist whenever a mode other than 3 reaches here.
	 */
	private void loadResults() {
		Gson gson = new Gson();
		BufferedReader reader = null;
		threats.clear();
		
		try {
			reader = new BufferedReader(new FileReader(getFilesDir() + File.separator + "results.dat"));

			String data;
			
			while ((data = reader.readLine()) != null) {
				threats.add(gson.fromJson(data, Threat.class));
			}
		}
		catch (IOException e) {
			throw new RuntimeException("Couldn't parse scan results.");
		} finally {
			IOUtils.closeQuietly(reader);
		}

		if (!threatsReported) {
			for (Threat threat : threats) {
				AnalyticsApplication.logEvent(ResultActivity.this, analytics, "Scan", "DetectThreat",
					"id=" + scanId + "&fn=" + threat.b + "&pn=" + threat.c + "&tn=" + threat.a);
			}
			threatsReported = true;
		}
	}
	
	/**
	 * Rewrites results.dat from scratch, one JSON object per line. The explicit newline is what
	 * lets readLine in loadResults split the entries again.
	 */
	private void saveResults() {
		Gson gson = new Gson();
		
		File file = new File(getFilesDir() + File.separator + "results.dat");
		file.delete();
		
		PrintWriter writer = null;

		try {
			writer = new PrintWriter(file);
		}
		catch (FileNotFoundException e) {
			return;
		}
		
		for (Threat threat : threats) {
			writer.print(gson.toJson(threat) + "\n");
		}
		
		IOUtils.closeQuietly(writer);
	}

	/**
	 * Sends one HTTP POST per threat, each carrying a single-element JSON list built from a fixed
	 * template; only the placeholders vary between requests.
	 */
	private void sendEventsToCloud(Threat[] reports) {
		for (Threat report : reports) {
			// Placeholders are filled in order: scanner 1, escaped c, escaped a, a random event
			// id, sequence 0, a random endpoint id, the IPv4 address, the wlan0 MAC, the local
			// time and escaped b. ComputerName and UserName therefore receive the address strings.
			String messageBody = String.format(Locale.US, "{\n  \"$type\": \"System.Collections.Generic.List`1[[Fenremex.EPS.Agent.Contracts.Events.BaseClientEvent, Fenremex.EPS.Agent.Contracts]], mscorlib\",\n  \"$values\": [\n    {\n      \"$type\": \"Fenremex.EPS.Agent.Contracts.Events.AntiVirus.MalwareDetected, Fenremex.EPS.Agent.Contracts\",\n      \"Scanner\": %d,\n      \"Status\": 3,\n      \"FoundIn\": 1,\n      \"FilePath\": null,\n      \"ObjectPath\": \"%s\",\n      \"Detection\": \"%s\",\n      \"QuarantineId\": null,\n      \"EventId\": \"%s\",\n      \"SequenceId\": %d,\n      \"EndpointId\": \"%s\",\n      \"ComputerName\": \"%s\",\n      \"UserName\": \"%s\",\n      \"Time\": \"%s\",\n      \"ActivePolicyId\": \"00000000-0000-0000-0000-000000000000\",\n      \"OS\": \"Android\",\n      \"AgentType\": 2,\n      \"FileName\": \"%s\"\n    }\n  ]\n}",
					1,
					escapeJson(report.c),
					escapeJson(report.a),
					UUID.randomUUID().toString(),
					0,
					UUID.randomUUID().toString(),
					getIpAddress(),
					getMacAddress(),
					getTimestamp(),
					escapeJson(report.b));


			InputStream is = null;
			OutputStream os = null;

			try {
				HttpURLConnection httpCon = (HttpURLConnection) (new URL("http://control-center-test.example:55555/api/zes/endpoints/onevent"))
						.openConnection();

				httpCon.setRequestMethod("POST");
				httpCon.setRequestProperty("Content-Type", "application/json");
				httpCon.setDoOutput(true);
				// Fixed-length streaming needs the exact byte count, so the length comes from the
				// same getBytes() encoding that is written next.
				httpCon.setFixedLengthStreamingMode(messageBody.getBytes().length);

				os = httpCon.getOutputStream();
				os.write(messageBody.getBytes());

				is = httpCon.getInputStream();

				String msg = "OKAY";
				String desc = "Msg send to cloud";
				// getInputStream above throws for status 400 and higher, so only other non-200
				// codes reach this branch and are logged with the code as the tag.
				if (httpCon.getResponseCode() != HttpURLConnection.HTTP_OK) {
					msg = String.valueOf(httpCon.getResponseCode());
					desc = httpCon.getResponseMessage();
				}

				Log.e(msg, desc);
			}
			catch (IOException e) {
				e.printStackTrace();
			}
			finally {
				IOUtils.closeQuietly(is);
				IOUtils.closeQuietly(os);
			}
		}
	}

	// Escapes a value for use inside a JSON string literal
	private static String escapeJson(String value) {
		// Null passes through, and String.format then writes it as the text null.
		if (value == null) {
			return null;
		}

		// Backslashes are doubled first; done later, this would also double the backslashes the
		// other replacements insert. For example C:\x"y becomes C:\\x\"y.
		return value.replace("\\", "\\\\").replace("\"", "\\\"")
				.replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t");
	}

	/**
	 * Uses the device's default time zone, and the text carries no zone offset.
	 */
	private static String getTimestamp() {
		return (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)).format(Calendar.getInstance().getTime());
	}

	/**
	 * Returns the first non-loopback IPv4 address across all interfaces in InetAddress.toString()
	 * form, which is hostname/address with an empty hostname when none is resolved. Returns null
	 * when none is found or enumeration fails.
	 */
	private static String getIpAddress() {
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
				NetworkInterface intf = en.nextElement();

				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
					InetAddress inetAddress = enumIpAddr.nextElement();

					if (!(inetAddress instanceof Inet6Address) && !inetAddress.isLoopbackAddress()) {
						return inetAddress.toString();
					}
				}
			}
		} catch (Exception ex) {
			Log.e("IP Address", ex.toString());
		}

		return null;
	}

	/**
	 * Formats the hardware address of the interface named wlan0 as colon-separated hex. Returns an
	 * empty string when that interface is missing, has no hardware address, or enumeration throws.
	 */
	private static String getMacAddress() {
		try {
			List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());

			for (NetworkInterface intf : interfaces) {
				if (!intf.getName().equalsIgnoreCase("wlan0")) {
					continue;
				}

				byte[] mac = intf.getHardwareAddress();
				if (mac == null) {
					return "";
				}

				StringBuilder buf = new StringBuilder();

				for (byte aMac : mac) {
					// The & 0xFF stops a negative byte from printing as ffffffxx, so -1 gives ff.
					// toHexString does not pad, so 0x0A gives a, not 0a.
					buf.append(Integer.toHexString(aMac & 0xFF) + ":");
				}

				// Drops the trailing colon that the loop leaves after the last byte.
				if (buf.length() > 0) {
					buf.deleteCharAt(buf.length() - 1);
				}

				return buf.toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return "";
	}

	/**
	 * Posts a JSON summary of the scanned app. It returns at once unless handler_url, partnerId
	 * and userId are all non-empty.
	 */
	private void postAppReport(AppInfo appInfo) {
		PreferenceStore prefs = PreferenceStore.getInstance(this);
		String reportUrl = prefs.getString("handler_url", "");
		String partnerId = prefs.getString("partnerId", "");
		String userId = prefs.getString("userId", "");

		if (!reportUrl.isEmpty() && !partnerId.isEmpty()) {
			if (userId.isEmpty()) {
				return;
			}
		}
		else {
			return;
		}

		String appVersion = "";

		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			// Removes the dots, so 2.3.1 becomes 231; the value stays empty if the package lookup
			// fails.
			appVersion = packageInfo.versionName.replaceAll("\\.", "");
		}
		catch (PackageManager.NameNotFoundException e) {
		}

		String cuid = prefs.getString("cuid", "VENDOR");
		// The key is the MD5 of partnerId, cuid and a fixed suffix concatenated, encoded by
		// Hex.encodeHex as 32 lowercase hex characters and then uppercased.
		byte[] digest = DigestUtils.md5(partnerId + cuid + "SALT_PLACEHOLDER");
		String key = new String(Hex.encodeHex(digest));
		key = key.toUpperCase();

		InputStream is = null;
		OutputStream os = null;

		// reportUrl is prepended with no separator, so it must end with one. Fixed segments 7 and
		// 10 follow, then version, partner, cuid, user and key.
		String url = String.format("%s7/10/%s/%s/%s/%s/%s", reportUrl, appVersion, partnerId, cuid, userId, key);

		try {
			HttpURLConnection connection = (HttpURLConnection) (new URL(url)).openConnection();

			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/json");
			connection.setDoOutput(true);

			HashMap<String, Object> requestMap = new HashMap<String, Object>();
			requestMap.put("ia", 0);
			requestMap.put("h", AppUtils.getFileHash(appInfo.path));
			requestMap.put("fp", appInfo.path);
			requestMap.put("dt", 2);
			// tt is 4 when appInfo.keylogger is set and 1 otherwise; tm is the current Unix time
			// in seconds.
			requestMap.put("tt", !appInfo.keylogger ? 1 : 4);
			requestMap.put("at", 0);
			requestMap.put("tm", System.currentTimeMillis() / 1000);

			Gson gson = new Gson();
			String json = gson.toJson(requestMap);

			byte[] msg = json.getBytes();

			connection.setFixedLengthStreamingMode(msg.length);

			os = connection.getOutputStream();
			os.write(msg);

			is = connection.getInputStream();
			// Reads the whole response and discards it.
			IOUtils.toString(is);
		}
		catch (IOException ex) {
			ex.printStackTrace();
		}
		finally {
			IOUtils.closeQuietly(is);
			IOUtils.closeQuietly(os);
		}
	}
}
