package com.fenremex.security;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.watchdog.security.R;
import com.fenremex.security.exception.AvException;
import com.fenremex.security.core.AvEngine;
import com.fenremex.security.ui.TopBarController;
import com.fenremex.security.util.AnalyticsApplication;

import zms.LicenseActivity;
import billing.BillingManager;

public class AboutActivity extends Activity {

	// Brand flavour this build was made for
	private static final String OEM = "WATCHDOG";

	/**
	 * Created in onCreate; onPause and onResume call into it, so it must exist before either runs.
	 */
	private TopBarController topBar;
	/**
	 * Comes from the application object; the cast below throws ClassCastException unless the
	 * Application is an AnalyticsApplication.
	 */
	private FirebaseAnalytics analytics;

	private TextView versionView;
	private TextView databaseView;
	private TextView licenseView;
	private Button feedbackButton;
	private Button personalHelpButton;
	private TextView siteView;
	private TextView eulaView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		topBar = new TopBarController(this);

		analytics = ((AnalyticsApplication)getApplication()).getAnalytics();
				
		versionView = ((TextView) findViewById(R.id.textViewZMS));
		databaseView = ((TextView) findViewById(R.id.textViewDB));
		licenseView = ((TextView) findViewById(R.id.textViewPremium));
		feedbackButton = ((Button) findViewById(R.id.buttonFeedback));
		personalHelpButton = ((Button) findViewById(R.id.buttonPersonalHelp));
		siteView = ((TextView) findViewById(R.id.textViewSite));
		eulaView = ((TextView) findViewById(R.id.textViewEULA));
		
		TextView copy=(TextView) findViewById(R.id.textViewCopy);
		if (OEM.equalsIgnoreCase("WATCHDOG"))
		{
			copy.setText("© 2015-2019 Brightguard Labs, LLC.");
		}
		else if (OEM.equalsIgnoreCase("TRUSTBOX"))
		{
			copy.setText("© Copyright | Northvale Ltd");
		}
		else if (OEM.equalsIgnoreCase("MYDATA"))
		{
			copy.setText("2019 © Copyright | Greenfield");
		}
		else if (OEM.equalsIgnoreCase("MALWAREFOX"))
		{
			copy.setText("Copyright 2019 Redpine.");
		}
		
		
		// Each known brand sets the site text and a click handler that logs a VisitWebsite event
		// before opening its page; the fallback branch keeps the layout text, opens a default page
		// and is the only branch that shows the EULA link.
		if (OEM.equalsIgnoreCase("WATCHDOG"))
		{
			siteView.setText("www.brightguard.example");
			siteView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AnalyticsApplication.logEvent(AboutActivity.this, analytics, "VisitWebsite", "Click", "src="
							+ AboutActivity.this.getClass().getSimpleName());

					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.brightguard.example"));
					startActivity(intent);
				}
			});
		}
		else if (OEM.equalsIgnoreCase("TRUSTBOX"))
		{
			siteView.setText("www.northvale.example");
			siteView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AnalyticsApplication.logEvent(AboutActivity.this, analytics, "VisitWebsite", "Click", "src="
							+ AboutActivity.this.getClass().getSimpleName());

					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.northvale.example"));
					startActivity(intent);
				}
			});
		}
		else if (OEM.equalsIgnoreCase("MYDATA"))
		{
			siteView.setText("www.greenfield.example");
			siteView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AnalyticsApplication.logEvent(AboutActivity.this, analytics, "VisitWebsite", "Click", "src="
							+ AboutActivity.this.getClass().getSimpleName());

					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.greenfield.example"));
					startActivity(intent);
				}
			});
		}
		else if (OEM.equalsIgnoreCase("MALWAREFOX"))
		{
			siteView.setText("www.redpine.example");
			siteView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AnalyticsApplication.logEvent(AboutActivity.this, analytics, "VisitWebsite", "Click", "src="
							+ AboutActivity.this.getClass().getSimpleName());

					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.redpine.example"));
					startActivity(intent);
				}
			});
		}
		else
		{
			siteView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AnalyticsApplication.logEvent(AboutActivity.this, analytics, "VisitWebsite", "Click", "src="
							+ AboutActivity.this.getClass().getSimpleName());

					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.bluecrest.example/app?utm_source=mobileapp"));
					startActivity(intent);
				}
			});
			// The EULA link becomes visible only here, so branded builds never offer it.
			eulaView.setVisibility(View.VISIBLE);
			eulaView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A new dialog is built on each click; the Close button only dismisses it.
					AlertDialog.Builder builder = new AlertDialog.Builder(AboutActivity.this);
					builder.setTitle(getString(R.string.eula_title))
							.setMessage(getString(R.string.eula_text))
							.setPositiveButton(getString(R.string.close), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
								}
							});
					AlertDialog dialog = builder.create();
					dialog.show();
				}
			});
		}
	}

	/**
	 * Closing the menu here means the top bar menu is not still open when the user comes back.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		topBar.closeMenu();
	}

	@Override
	protected void onResume() {
		super.onResume();
		topBar.onResume();
	}

	/**
	 * Reading these values in onStart rather than onCreate means a license or database change made
	 * elsewhere shows as soon as the user returns.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// These defaults are what gets shown when a lookup below fails: an empty version and
		// database version 0.
		String versionName = "";
		String title = "";
		int databaseVersion = 0;
		try {
			// If the package lookup fails, the exception is ignored and versionName stays empty,
			// so only the title is shown.
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;

		} catch (PackageManager.NameNotFoundException e)
		{
		}

		// For ZSO and the fallback, the title comes from string resources; for each named brand it
		// is a literal ending in a space, so the version reads as a separate word.
		if (OEM.equalsIgnoreCase("ZSO"))
		{
			title =getResources().getString(R.string.zsover);
		}
		else if (OEM.equalsIgnoreCase("WATCHDOG"))
		{
			title = "Brightguard Phone Shield ";
		}
		else if (OEM.equalsIgnoreCase("TRUSTBOX"))
		{
			title = "Northvale Pocket Shield ";
		}
		else if (OEM.equalsIgnoreCase("MYDATA"))
		{
			title = "Greenfield Handset Defense ";
		}
		else if (OEM.equalsIgnoreCase("MALWAREFOX"))
		{
			title = "Redpine Threat Cleaner ";
		}
		else
		{
			title =getResources().getString(R.string.zmsver);
		}

		versionView.setText(title + versionName);
		try {
			// An AvException is ignored, so the screen shows database version 0.
			databaseVersion = AvEngine.getInstance(this).getDatabaseVersion();
		} catch (AvException e) {
		}

		String dbversion=getResources().getString(R.string.dbversion);
		databaseView.setText(dbversion + String.valueOf(databaseVersion));


		// The state returned here decides the license text: -1 means a premium license, 0 means
		// the days left are worked out from the billing data, and any other value is used as the
		// count itself.
		int state=LicenseActivity.initLicenseState(this);
		int months_left =0;

		if (state == 0)
		{
			// An expiryTime of -1 means there is no billing record, so the count stays 0 and the
			// free-license text is shown.
			if (BillingManager.expiryTime != -1)
			{
				// Days left until the subscription period after the last expiry ends
				
				long expiryDate= 0;
				switch(BillingManager.period)
				{
					case MONTHLY:
						// 28 days
						expiryDate= BillingManager.expiryTime + 2419200000L;
						break;
					case YEARLY:
						// 364 days
						expiryDate= BillingManager.expiryTime + 31449600000L;
						break;
					default:
						break;
				}
				
				long left =expiryDate-System.currentTimeMillis();
				// The division by ms per day truncates toward zero, so 18.9 days shows as 18.
				// Anything under one day, whether left is positive or negative, gives 0, which
				// leads to the free-license text.
				months_left = (int) (left/86400000L);
							
				
			}
			else
			{
				months_left = 0;				
			}
		}
		else
		{
			months_left=state;
		}
		
		
		
		// The checks run in order: -1 first, then any nonzero count, and the free text otherwise.
		// The green colour is set only for a nonzero count, so the other states keep the layout's
		// colour.
		if (state==-1)
			licenseView.setText(R.string.premium_license);
		else
		if (months_left !=0)
		{
			licenseView.setText(String.format(getString(R.string.license_premium_left), months_left));
			licenseView.setTextColor(getResources().getColor(R.color.green_dark));
		}
		else
			licenseView.setText(R.string.free_license);



		if (OEM.equalsIgnoreCase("ZSO"))
		{
			licenseView.setVisibility(View.GONE);
		}

		// Starts as the default support address and is replaced for each named brand.
		String zms="mailto:support@bluecrest.example";
		if (OEM.equalsIgnoreCase("WATCHDOG"))
		{
			zms="mailto:mobile@brightguard.example";
		}
		else if (OEM.equalsIgnoreCase("TRUSTBOX"))
		{
			zms="mailto:info@northvale.example";
		}
		else if (OEM.equalsIgnoreCase("MYDATA"))
		{
			zms="mailto:info@greenfield.example";
		}
		else if (OEM.equalsIgnoreCase("MALWAREFOX"))
		{
			zms="mailto:support@redpine.example";
		}

		// The personal help button is hidden each time onStart runs, although its listener below
		// is still attached.
		personalHelpButton.setVisibility(View.GONE);

		// These final copies let the anonymous listeners capture the values computed in this call.
		final String mailtoUri = zms;
		final String appTitle = title;
		final String appVersion = versionName;
		final int dbVersion = databaseVersion;

		feedbackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Two %s slots: the first takes the title plus version and the second takes the
				// integer database version as decimal text.
				String html = "<html><body>"
						+ "<small>Application Version: %s <br></br>Database Version: %s<br></br>"
						+ "<br></br>" + "</small></body></html>";
				html = String.format(html, appTitle + appVersion, dbVersion);

				Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(mailtoUri));
				// Because branded titles end in a space, the subject reads as the title followed
				// by "Feedback".
				emailIntent.putExtra(Intent.EXTRA_SUBJECT,appTitle + "Feedback");

				// Html.fromHtml turns the markup into styled text for the mail body, with the br
				// tags becoming line breaks.
				emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(html));
				try {
					startActivity(emailIntent);
				} catch (ActivityNotFoundException ex) {
					// With no app able to handle the mailto address, the button is hidden, and
					// nothing in this class makes it visible again.
					feedbackButton.setVisibility(View.GONE);
				}
			}
		});

		personalHelpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String html = "<html><body>"
						+ "<small>Application Version: %s <br></br>Database Version: %s<br></br>"
						+ "<br></br>" + "</small></body></html>";
				html = String.format(html, appTitle + appVersion, dbVersion);

				Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(mailtoUri));
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, appTitle + "Personal Help Request");
				emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(html));
				try {
					startActivity(emailIntent);
				} catch (ActivityNotFoundException ex) {
					personalHelpButton.setVisibility(View.GONE);
				}
			}
		});

	}
}
