/*
 * Shows the license screen. It brands its labels and site link, takes a key from the user, starts
 * a LicenseCheckTask for it and shows the outcome on the activate button. onCreate binds views and
 * listeners, and the button click upper-cases the input and launches the task. onActivationResult
 * maps a status back onto the button and, on success, moves to AboutActivity. The static
 * initLicenseState reads the stored license state from PreferenceStore and turns on three feature
 * preferences when a license is recorded.
 */
package zms;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.watchdog.security.R;
import com.fenremex.security.AboutActivity;
import com.fenremex.security.ui.TopBarController;
import com.fenremex.security.util.AnalyticsApplication;
import com.fenremex.security.util.PreferenceStore;

import java.util.Locale;

public class LicenseActivity extends Activity {
    /**
     * Created in onCreate and then driven from onPause and onResume.
     */
    private TopBarController topBar;

    private EditText licenseInput;
    private Button activateButton;

    private TextView siteLink;
    private TextView eulaLink;
    private TextView zmsLabel;

    private FirebaseAnalytics analytics;

    /**
     * Returns -1 for a lifetime license, the stored last license time narrowed to int when it is
     * positive, and 0 otherwise.
     */
    public static int initLicenseState(Context ctx) {
        PreferenceStore preferenceStore = PreferenceStore.getInstance(ctx);

        int state = 0;
        // The lifetime flag takes precedence; when it is set, the stored time is not read.
        if (preferenceStore.getBoolean("is_life_time", false)) {
            state = -1;
        } else {
            long lastTime = preferenceStore.getLong("license_last_time", 0L);
            if (lastTime > 0L) {
                // The cast keeps the low 32 bits, e.g. 4294967297L gives 1 and 4294967296L gives
                // 0, so large stored values can come out negative or zero.
                state = (int)lastTime;
            }
        }

        // Any nonzero state sets the three preference flags below to true. This method never sets
        // them back to false.
        if (state != 0) {
            preferenceStore.putBoolean("prealtime", true);
            preferenceStore.putBoolean("pantikeylogger", true);
            preferenceStore.putBoolean("pautoupdate", true);
        }

        return state;
    }

    public void onActivationResult(int status) {
        // Returns early when called before onCreate has bound the button, since every later step
        // uses the views.
        if (activateButton == null) return;

        // The label joins the outcome word and the typed key with no separator, e.g. status 2 with
        // key "ABC" logs "NotVerifiedABC". Every status other than 1 and 2 is logged as "Error".
        AnalyticsApplication.logEvent(this, analytics, "License", "Activate",
                "" + (status == 1 ? "Success" : (status == 2 ? "NotVerified" : "Error")) + ""
                + licenseInput.getText());

        // Status 1 shows success, 2 shows not verified and 3 shows error. Any other value puts the
        // button back to its idle "activate now" look.
        switch (status) {
            case 1:
                activateButton.setText(R.string.license_success);
                activateButton.setBackgroundColor(getResources().getColor(R.color.okay));
                break;

            case 2:
                activateButton.setText(R.string.license_not_verified);
                activateButton.setBackgroundColor(getResources().getColor(R.color.alarm));
                break;

            case 3:
                activateButton.setText(R.string.license_error);
                activateButton.setBackgroundColor(getResources().getColor(R.color.alarm));
                break;

            default:
                activateButton.setText(R.string.activate_now);
                activateButton.setBackgroundColor(getResources().getColor(R.color.blue_normal));
                break;
        }

        // Only success leaves the screen: it opens AboutActivity and finishes this one, so Back
        // does not return here.
        if (status == 1) {
            startActivity(new Intent(this, AboutActivity.class));
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, which would otherwise find
        // no views.
        setContentView(R.layout.activity_license);

        topBar = new TopBarController(this);

        // Assumes the Application is an AnalyticsApplication; the cast throws otherwise.
        analytics = ((AnalyticsApplication) getApplication()).getAnalytics();

        licenseInput = (EditText) findViewById(R.id.licenseText);
        activateButton = (Button) findViewById(R.id.licenseButton);
        siteLink = (TextView) findViewById(R.id.textViewSite);
        eulaLink = (TextView) findViewById(R.id.textViewEULA);
        zmsLabel = (TextView) findViewById(R.id.textViewZMS);

        // The brand checks compare against this build's fixed brand key
        if ("WATCHDOG".equalsIgnoreCase("WATCHDOG")) {
            zmsLabel.setText("Alpha Phone Shield");
        } else if("WATCHDOG".equalsIgnoreCase("TRUSTBOX")) {
            zmsLabel.setText("Beta Phone Shield");
        }else if("WATCHDOG".equalsIgnoreCase("MYDATA")) {
            zmsLabel.setText("Gamma Phone Shield");

        }else if("WATCHDOG".equalsIgnoreCase("MALWAREFOX")) {
             zmsLabel.setText("Delta Phone Shield");

        }

        TextView zmsCopy = (TextView) findViewById(R.id.textViewCopy);
        if ("WATCHDOG".equalsIgnoreCase("WATCHDOG")) {
            zmsCopy.setText("© 2015-2019 Alpha Example Inc.");
        } else if("WATCHDOG".equalsIgnoreCase("TRUSTBOX")) {
            zmsCopy.setText("© Copyright | Beta Example");
        }else if("WATCHDOG".equalsIgnoreCase("MYDATA")) {
            zmsCopy.setText("2019 © Copyright | Gamma Example");
        }
        else if("WATCHDOG".equalsIgnoreCase("MALWAREFOX")) {
            zmsCopy.setText("Copyright 2019 Delta Example.");
        }

        // The site link logs a VisitWebsite event naming this screen's class as the source, then
        // opens the address in a browser through ACTION_VIEW.
        if ("WATCHDOG".equalsIgnoreCase("WATCHDOG")) {
            siteLink.setText("www.alpha.example");

            siteLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsApplication.logEvent(LicenseActivity.this, analytics,
                            "VisitWebsite", "Click",
                            "src=" + LicenseActivity.this.getClass().getSimpleName());
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://www.alpha.example"));
                    startActivity(browserIntent);
                }
            });
        } else if ("WATCHDOG".equalsIgnoreCase("TRUSTBOX")) {
            siteLink.setText("www.beta.example");

            siteLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsApplication.logEvent(LicenseActivity.this, analytics,
                            "VisitWebsite", "Click",
                            "src=" + LicenseActivity.this.getClass().getSimpleName());
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://www.beta.example"));
                    startActivity(browserIntent);
                }
            });
        }else if ("WATCHDOG".equalsIgnoreCase("MYDATA")) {
            siteLink.setText("");

            siteLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsApplication.logEvent(LicenseActivity.this, analytics,
                            "VisitWebsite", "Click",
                            "src=" + LicenseActivity.this.getClass().getSimpleName());
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://www.gamma.example"));
                    startActivity(browserIntent);
                }
            });
        }

        else if ("WATCHDOG".equalsIgnoreCase("MALWAREFOX")) {
            siteLink.setText("www.delta.example");

            siteLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsApplication.logEvent(LicenseActivity.this, analytics,
                            "VisitWebsite", "Click",
                            "src=" + LicenseActivity.this.getClass().getSimpleName());
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://www.delta.example"));
                    startActivity(browserIntent);
                }
            });
        }
 else {
            siteLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsApplication.logEvent(LicenseActivity.this, analytics,
                            "VisitWebsite", "Click","src=" + LicenseActivity.this
                                    .getClass().getSimpleName());
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://www.epsilon.example/MobileAntivirus?utm_source=mobileapp"));
                    startActivity(browserIntent);
                }
            });

            eulaLink.setVisibility(View.VISIBLE);
            eulaLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(LicenseActivity.this);
                    builder.setTitle(getString(R.string.eula_title))
                            .setMessage(getString(R.string.eula_text))
                            .setPositiveButton(getString(R.string.close), new
                                    DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }
            });
        }

        // Resets the button on every edit, so an earlier success or failure message does not stay
        // next to a changed key.
        licenseInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on each character change, including deletions, before the user presses the
                // button again.
                activateButton.setText(R.string.activate_now);
                activateButton.setBackgroundColor(getResources().getColor(R.color.blue_normal));
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Nothing
            }
        });

        activateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String deviceKey = String.valueOf(licenseInput.getText());
                // Empty input starts no check and leaves the button as it is.
                if (deviceKey.isEmpty()) {
                    return;
                }
                // An empty language and country give the root locale, so the key is converted the
                // same way whatever the device language. For example, "abc" becomes "ABC" even
                // where locale rules treat the letter i differently.
                deviceKey = deviceKey.toUpperCase(new Locale("", ""));

                // The task receives this activity and the upper-cased key.
                LicenseCheckTask licenseCheckTask = new LicenseCheckTask(LicenseActivity.this,
                        deviceKey);
                licenseCheckTask.execute();

                // The verifying state is shown once the task has been started. Only the key field
                // is watched, so this change does not trigger the reset above.
                activateButton.setText(R.string.license_verifying);
                activateButton.setBackgroundColor(getResources().getColor(R.color.blue_normal));
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closes any open top bar menu so that it is not still open when the screen comes back.
        topBar.closeMenu();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Lets the top bar refresh itself each time the screen returns to the foreground.
        topBar.onResume();
    }
}
