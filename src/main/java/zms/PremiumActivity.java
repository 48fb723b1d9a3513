/*
 * Shows a four-page premium feature tour with dot indicators and starts subscription purchases
 * through BillingManager. onCreate wires the pager, draws the dots for the first page and creates
 * the billing manager, and the page listener redraws the dots on each page change. onClick logs
 * which page the purchase began from and offers monthly or yearly plans. Billing results from
 * onActivityResult go to the manager, and onDestroy disposes it, each behind an isSetupDone check.
 */
package zms;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.watchdog.security.R;
import com.fenremex.security.ui.PremiumFragment;
import com.fenremex.security.util.AnalyticsApplication;

import billing.BillingManager;

public class PremiumActivity extends FragmentActivity {
    /**
     * Builds a fresh PremiumFragment for each position and passes the index as the "pos" argument.
     * The count of 4 matches the four dots and the four cases in onClick.
     */
    private class PremiumPagerAdapter extends FragmentStatePagerAdapter {

        public PremiumPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int pos) {
            PremiumFragment fragment = new PremiumFragment();
            Bundle args = new Bundle();
            args.putInt("pos", pos);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            return 4;
        }
    }

    private ViewPager pager;
    private LinearLayout dotsContainer;
    private FirebaseAnalytics analytics;
    private BillingManager purchaseHelper;
    /**
     * Only page selection matters here; scrolling and scroll state changes are ignored.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int pos, float posOffset, int posOffsetPixels) {
            // Nothing
        }

        @Override
        public void onPageSelected(int pos) {
            updatePageDots(pos);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Nothing
        }
    };

    /**
     * Rebuilds the indicator row from scratch. It removes the views from the previously found
     * container, looks the container up again, and adds four dots, giving the selected one the
     * highlighted drawable. For example, selected 2 gives unselected, unselected, selected,
     * unselected.
     */
    private void updatePageDots(int selected) {
        // On the first call the field is still null, so nothing is removed.
        if (dotsContainer != null) dotsContainer.removeAllViews();
        dotsContainer = (LinearLayout) findViewById(R.id.viewPagerCountDots);
        if (dotsContainer == null) return;

        ImageView[] dots = new ImageView[4];
        for (int i = 0; i < 4; i++) {
            dots[i] = new ImageView(this);
            dots[i].setImageDrawable(i == selected ? ResourcesCompat.getDrawable(getResources(), R.drawable.indicator_selected, null) : ResourcesCompat.getDrawable(getResources(), R.drawable.indicator_unselected, null));

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Margins are raw pixels, 10 on each side, not scaled by screen density.
            params.setMargins(10, 0, 10, 0);
            dotsContainer.addView(dots[i], params);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded only once billing setup has finished; results that arrive earlier
        // are not passed on.
        if (purchaseHelper == null || !purchaseHelper.isSetupDone()) return;

        purchaseHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Back steps to the previous page and leaves the screen only from the first page.
        if (pager.getCurrentItem() == 0) {
            super.onBackPressed();
        } else {
            pager.setCurrentItem(pager.getCurrentItem() - 1);
        }
    }

    public void onClick(View v) {
            // Ignores taps until the billing manager exists and has finished setup.
            if (purchaseHelper == null || !purchaseHelper.isSetupDone()) return;

            String action = "Unkown";
            // Names the page the purchase started from, for the analytics event below.
            switch (pager.getCurrentItem()) {
                case 0: action = "RealTimeProtection"; break;
                case 1: action = "AntiKeylogger"; break;
                case 2: action = "AutomaticUpdates"; break;
                case 3: action = "24/7Support"; break;
            }

            AnalyticsApplication.logEvent(this, analytics, "Premium", "Buy", "src=" + action);

            // Prices are read from the manager at tap time and shown after the plan word.
            final String[] options = { "Monthly " + purchaseHelper.monthlyPrice, "Yearly " + purchaseHelper.yearlyPrice };
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle("Choose Your Plan");
            alertDialogBuilder.setItems(options, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The choice is decided by the "Monthly" prefix, so any other option launches
                    // the yearly purchase.
                    if (options[which].startsWith("Monthly")) {
                        purchaseHelper.launchPurchase(PremiumActivity.this, BillingManager.SubscriptionPeriod.MONTHLY);
                    } else {
                        purchaseHelper.launchPurchase(PremiumActivity.this, BillingManager.SubscriptionPeriod.YEARLY);
                    }
                }
            });
            alertDialogBuilder.create().show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_premium);
        pager = (ViewPager) findViewById(R.id.pager);

        PremiumPagerAdapter fragmentPagerAdapter = new PremiumPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(fragmentPagerAdapter);
        // Draws the dots for the starting page here; the listener added next redraws them on later
        // page selections.
        updatePageDots(0);
        pager.addOnPageChangeListener(pageChangeListener);

        // Until setup completes, the isSetupDone checks in onClick and onActivityResult turn taps
        // and results into no-ops.
        purchaseHelper = new BillingManager(this);

        analytics = ((AnalyticsApplication) getApplication()).getAnalytics();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposes only after setup has completed, the same guard used by the other billing calls.
        if (purchaseHelper != null && purchaseHelper.isSetupDone()) {
            purchaseHelper.dispose();
        }
    }
}
