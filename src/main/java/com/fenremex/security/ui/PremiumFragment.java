/*
 * Shows one page of a premium feature showcase. The "pos" argument picks the same index from four
 * parallel lists of icons, headers and descriptions, which fill the inflated premium_item layout.
 */
package com.fenremex.security.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.watchdog.security.R;

import java.util.Arrays;
import java.util.List;

public class PremiumFragment extends Fragment {
    private Button premiumButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        List<Integer> premiumImages = null;
        List<String> premiumHeaders = null;
        List<String> premiumContent = null;
        Context context = getContext();
        // Without an attached context the lists stay null; the lookups below then throw and are
        // caught, leaving the layout's defaults.
        if (context != null) {
            premiumImages = Arrays.asList(
                R.drawable.ic_realtime,
                R.drawable.ic_antikeylogger,
                R.drawable.ic_automaticupdates,
                R.drawable.ic_technicalsupport);
            premiumHeaders = Arrays.asList(
                context.getString(R.string.premium_realtime_protection),
                context.getString(R.string.premium_anti_keylogger),
                context.getString(R.string.premium_automatic_updates),
                context.getString(R.string.premium_technical_support));
            premiumContent = Arrays.asList(
                context.getString(R.string.premium_real_time_context),
                context.getString(R.string.premium_anti_keylogger_context),
                context.getString(R.string.premium_automatic_uptades_context),
                context.getString(R.string.premium_technical_support_context));
        }
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.premium_item, container, false);
        premiumButton = (Button) rootView.findViewById(R.id.btnGetPremium);
        // Arguments must be set, since getArguments() is used without a check; a missing "pos"
        // gives the first page.
        int pos = getArguments().getInt("pos", 0);

        // An index outside 0–3 also ends in the catch, so the page keeps its layout defaults.
        try {
            ((ImageView) rootView.findViewById(R.id.image)).setImageResource(premiumImages.get(pos));
            ((TextView) rootView.findViewById(R.id.header)).setText(premiumHeaders.get(pos));
            ((TextView) rootView.findViewById(R.id.content)).setText(premiumContent.get(pos));
        } catch (Exception e) {
        }

        return rootView;
    }
}
