/*
 * Lists the paths held by the WhiteList store, each with its app icon and package name, and
 * removes entries in two ways: tapping a row asks for confirmation and removes that path, and the
 * delete button removes every entry whose selected flag is true. Each removal is logged to
 * analytics and followed by a rebuild of the entries array and a new adapter. onResume loads the
 * store and builds the list; onPause saves the store and drops the references, so the store is
 * only held between those two calls.
 */
package com.fenremex.security;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.watchdog.security.R;
import com.fenremex.security.core.WhiteList;
import com.fenremex.security.ui.TopBarController;
import com.fenremex.security.ui.WhiteListAdapter;
import com.fenremex.security.ui.WhiteListAdapter.WhiteListItem;
import com.fenremex.security.util.AnalyticsApplication;
import com.fenremex.security.util.AppInfo;
import com.fenremex.security.util.AppUtils;

public class WhiteListActivity extends Activity {
	private TopBarController topBar;
	private WhiteList whiteListStore;
	private ListView whiteListView;
	private WhiteListItem[] entries;

	/**
	 * Makes one unselected item per stored path, in the store's iteration order, with the package
	 * and icon looked up from the path; the array length comes from size(), so the two must agree.
	 */
	private WhiteListItem[] buildEntries() {
		WhiteListItem[] whiteEntries = new WhiteListItem[whiteListStore.size()];
		int i = 0;
		for (String path : whiteListStore) {
			String packageName = AppUtils.getPackageName(path);
			Drawable icon = AppUtils.getAppIcon(WhiteListActivity.this,
					new AppInfo(path, packageName));
			whiteEntries[i] = new WhiteListItem(icon, path, packageName, false);
			i++;
		}
		return whiteEntries;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_white_list);
		topBar = new TopBarController(this);

		whiteListView = (ListView) findViewById(R.id.listWhiteFiles);
		View deleteButton = findViewById(R.id.lytBtnDeleteSelectedWhiteList);
		whiteListView.setEmptyView(findViewById(R.id.listEmptyMsg));
		whiteListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				Resources resources = getResources();
				String message = resources
						.getString(R.string.remove_whitelist_entry);
				String yes = resources.getString(R.string.yes);
				String no = resources.getString(R.string.no);
				AlertDialog.Builder dialog = new AlertDialog.Builder(WhiteListActivity.this);
				// The message pattern is filled with the tapped entry's path.
				dialog.setMessage(String.format(message,
						entries[position].path));
				dialog.setPositiveButton(yes,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// The dialog can be confirmed after onPause has cleared the store;
								// in that case nothing is removed.
								if (whiteListStore != null) {
									WhiteListItem removed = entries[position];
									whiteListStore
											.remove(removed.path);
									// The entries array is replaced, so a new adapter is set
									// rather than refreshing the old one.
									entries = buildEntries();
									whiteListView
											.setAdapter(new WhiteListAdapter(
													WhiteListActivity.this,
													entries));
									AnalyticsApplication
											.logEvent(WhiteListActivity.this,
													WhiteListActivity.this.analytics,
													"WhiteList",
													"Remove",
													"fn="+removed.path+"&pn="+removed.packageName);
								}
							}
						});
				dialog.setNegativeButton(no, null);
				dialog.show();
			}
		});
		analytics = ((AnalyticsApplication) getApplication()).getAnalytics();
		deleteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// buildEntries creates every item unselected, so only flags set since the last
				// rebuild lead to removal; the list is rebuilt once after the loop.
				for (WhiteListItem entry : entries) {
					if (entry.selected == true) {
						whiteListStore.remove(entry.path);
						AnalyticsApplication.logEvent(WhiteListActivity.this, WhiteListActivity.this.analytics, "WhiteList", "Remove", "fn="+entry.path+"&pn="+entry.packageName);
					}
				}
				entries = buildEntries();
				whiteListView.setAdapter(new WhiteListAdapter(
						WhiteListActivity.this, entries));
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
		// Changes are saved here, so removals made on this screen persist only once it is paused.
		whiteListStore.save();
		entries = null;
		whiteListStore.refreshPrefs(null);
		whiteListStore = null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		topBar.onResume();
		// Reloaded on each resume, so paths changed elsewhere appear when the user comes back.
		whiteListStore = WhiteList.getInstance(this);
		whiteListStore.load();
		entries = buildEntries();
		whiteListView.setAdapter(new WhiteListAdapter(this, entries));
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

	/**
	 * Set in onCreate and used by both removal paths for their analytics events.
	 */
	private FirebaseAnalytics analytics;
}
