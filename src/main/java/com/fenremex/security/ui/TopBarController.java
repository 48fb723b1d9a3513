package com.fenremex.security.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.watchdog.security.R;
import com.fenremex.security.MainActivity;
import com.fenremex.security.SettingsActivity;
import com.fenremex.security.WhiteListActivity;
import com.fenremex.security.util.AppUtils;
import com.fenremex.security.util.PreferenceStore;

/**
 * This class represents the controller for all functionality of the Top Bar including visual
 * effects, listeners and so on.
 */
public class TopBarController {

    // A reference to the activity in which the Top Bar is set
    private Activity activity;

    // The vertical displacement of the sliding bar
    private int displacement;

    private Animation slideDownAnimation;
    private Animation slideUpAnimation;
    private Animation antiFlickerAnimation;

    private LinearLayout slidingBar;
    private ImageButton premiumButton;
    private ImageButton premiumImage;
    /**
     * True means the menu may be toggled. It is false while a slide runs, and after closeMenu
     * until onResume.
     */
    private boolean toggleAllowed = true;
    private boolean menuOpen = false;

    /**
     * On creation set member variables and setup some listeners.
     */
    public TopBarController(Activity activity) {
        this.activity = activity;
        // A distance in dp, converted with AppUtils.dpToPx in moveSlidingBar.
        displacement = activity.getResources().getInteger(R.integer.top_bar_displacement);

        slidingBar = (LinearLayout) activity.findViewById(R.id.lytSlidingBar);
        premiumButton = (ImageButton) activity.findViewById(R.id.lytBtnPremium);
        premiumImage = (ImageButton) activity.findViewById(R.id.lytImgPremium);

        slideDownAnimation = AnimationUtils
            .loadAnimation(activity, R.anim.top_menu_down);
        slideUpAnimation   = AnimationUtils.
            loadAnimation(activity, R.anim.top_menu_up);
        antiFlickerAnimation  = AnimationUtils.
            loadAnimation(activity, R.anim.top_menu_anti_flicker);

        // set listeners
        setupSlideDownListener();
        setupSlideUpListener();
        setupMenuClicks();
        setupOutsideClick();

        // Setup premium usage

        if (activity instanceof MainActivity) {
            updatePremiumVisibility();
        }

        // Toggling stays disabled until onResume sets the flag.
        toggleAllowed = false;
    }

    /**
     * Moves the sliding bar vertically.
     * @param offset The sliding offset to be applied.
     */
    private void moveSlidingBar(int offset) {
        // Shifts topMargin by offset dp. A negative offset moves the bar up by the same amount.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)
            slidingBar.getLayoutParams();
        int newTop;

        if (offset < 0)
            newTop = params.topMargin - AppUtils.dpToPx(activity, -offset);
        else
            newTop = params.topMargin + AppUtils.dpToPx(activity, offset);

        params.setMargins(params.leftMargin, newTop, params.rightMargin, params.bottomMargin);
        slidingBar.setLayoutParams(params);
    }

    /**
     * Reset animations.
     */
    private void resetAnimations() {
        // cancel possible running animations and reset them
        slidingBar.clearAnimation();
        slideDownAnimation.cancel();
        slideUpAnimation.cancel();
        antiFlickerAnimation.cancel();
        slideDownAnimation.reset();
        slideUpAnimation.reset();
        antiFlickerAnimation.reset();
    }

    /**
     * Set listeners on menu clicks.
     */
    private void setupMenuClicks() {
        activity.findViewById(R.id.imgTopBar).setOnClickListener(new View
            .OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores taps while a slide runs or toggling is forbidden. The slide end
                // listeners restore the flag.
                if (!toggleAllowed) {
                    return;
                }

                toggleAllowed = false;

                if (!menuOpen) {
                    menuOpen = true;
                    slidingBar.startAnimation(slideDownAnimation);
                } else {
                    menuOpen = false;
                    slidingBar.startAnimation(slideUpAnimation);
                }
            }
        });

        LinearLayout whiteListBtn = (LinearLayout) activity
            .findViewById(R.id.lytBtnWhiteList);
        LinearLayout settingsBtn = (LinearLayout) activity
            .findViewById(R.id.lytBtnSettings);

        whiteListBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent whiteListAct = new Intent(activity, WhiteListActivity.class);
                whiteListAct.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                activity.startActivity(whiteListAct);
            }
        });

        settingsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent settingsAct = new Intent(activity, SettingsActivity.class);
                settingsAct.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                activity.startActivity(settingsAct);
            }
        });
    }

    /**
     * Set listeners on outside click.
     */
    private void setupOutsideClick() {
        ViewGroup root = (ViewGroup) activity.getWindow().getDecorView()
            .findViewById(android.R.id.content);
        ViewGroup contentRoot;
        LinearLayout clickParent;

        // Relies on the layout shape. The content root, inside a ScrollView for SettingsActivity,
        // must be a FrameLayout whose first child is a LinearLayout. Any other shape throws
        // ClassCastException.
        if (activity instanceof SettingsActivity)
            contentRoot = (ViewGroup) ((ScrollView) root.getChildAt(0)).getChildAt(0);
        else
            contentRoot = (ViewGroup) root.getChildAt(0);

        clickParent = (LinearLayout) ((FrameLayout) contentRoot).getChildAt(0);
        clickParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This only closes the menu. A tap outside while the menu is closed does nothing.
                if (!toggleAllowed || !menuOpen) {
                    return;
                }

                toggleAllowed = false;
                menuOpen = false;
                slidingBar.startAnimation(slideUpAnimation);
            }
        });

        // consumes clicks on the sliding bar so they don't reach the parent view
        slidingBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // do nothing
            }
        });
    }

    /**
     * Set the listeners for DOWN sliding animation.
     */
    private void setupSlideDownListener() {
        slideDownAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The premium button stays hidden while the menu is open and is restored when the
                // bar slides back up.
                if (activity instanceof MainActivity) {
                    premiumButton.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // alter the margin of lytSlidingBar
                moveSlidingBar(displacement);
                // A tween animation moves only the drawing, so the margin change above is what
                // keeps the bar in its new place. The anti flicker animation then runs on the
                // moved view.
                slidingBar.startAnimation(antiFlickerAnimation);
                toggleAllowed = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    /**
     * Set the listeners for UP sliding animation.
     */
    private void setupSlideUpListener() {
        slideUpAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // alter the margin of lytSlidingBar
                moveSlidingBar(-displacement);
                slidingBar.startAnimation(antiFlickerAnimation);

                if (activity instanceof MainActivity) {
                    premiumButton.setVisibility(View.VISIBLE);
                    updatePremiumVisibility();
                }

                toggleAllowed = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    /**
     * Both premium views end up GONE on every call, whatever the stored preferences hold. The
     * VISIBLE that callers set just before this call therefore does not last.
     */
    private void updatePremiumVisibility() {
        PreferenceStore prefs = PreferenceStore.getInstance(activity);
        boolean realtimeActive = prefs.getBoolean("prealtime", false);
        boolean antikeyloggerActive = prefs.getBoolean("pantikeylogger", false);
        boolean premiumButtonActive = prefs.getBoolean("nopremiumcontent", false);

        if (!premiumButtonActive && (!realtimeActive || !antikeyloggerActive)) {
            "WATCHDOG".equalsIgnoreCase("UOM");
        }

        premiumButton.setVisibility(View.GONE);
        premiumImage.setVisibility(View.GONE);
    }

    /**
     * Restores the premium button and allows the menu to be toggled again.
     */
    public void onResume() {
        if (activity instanceof MainActivity) {
            premiumButton.setVisibility(View.VISIBLE);
            updatePremiumVisibility();
        }

        toggleAllowed = true;
    }

    /**
     * Closes the Top Bar Menu (without animation).
     */
    public void closeMenu() {
        // cancel possible running animations and reset them
        if (menuOpen) {
            // Moves the margin back directly, with no slide.
            resetAnimations();
            // alter the margin of lytSlidingBar
            moveSlidingBar(-displacement);
            menuOpen = false;
        }

        // forbid toggling the menu
        toggleAllowed = false;
    }

    /**
     * Toggles (opens or closes) the Top-Bar Menu (with animation).
     */
    public void toggleMenu() {
        activity.findViewById(R.id.imgTopBar).performClick();
    }

    /**
     * Check whether the menu is open.
     * @return true if the menu is open
     */
    public boolean isMenuOpen() {
        return menuOpen;
    }

    /**
     * Get the menu animation duration from resources.
     * @return Duration in milliseconds
     */
    public long getAnimationDuration() {
        // Milliseconds, read from resources.
        return activity.getResources().getInteger(R.integer.menu_animation_duration);
    }
}
