/*
 * Binds a list of Threat records to RecyclerView rows inflated from item_threat and hands taps
 * back to the ResultActivity by row position. The constructor stores the caller's list reference,
 * so getItemCount and each bind read the list as it is at that moment. onBindViewHolder fills the
 * two TextViews the ViewHolder found once per inflated row, and the click listener sends only the
 * row's index, so ResultActivity must look the threat up in the same list.
 */
package com.fenremex.security.ui;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.watchdog.security.R;
import com.fenremex.security.ResultActivity;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Rows of the threats found: the threat's name and its package (an app) or path (a file). A tap
 * opens the threat's actions.
 */
public class ThreatListAdapter extends RecyclerView.Adapter<ThreatListAdapter.ViewHolder> {

    /**
     * A threat found: a is the threat's name, b the file's path, c the app's package (null for a
     * file).
     */
    public static class Threat implements Serializable {
        /**
         * The three fields are public and written only by the constructor here; the row shows a,
         * then c or b.
         */
        public String a;
        public String b;
        public String c;

        public Threat(String a, String b, String c) {
            this.a = a;
            this.b = b;
            this.c = c;
        }
    }

    /**
     * Looks up the two TextViews once per inflated row, so rebinding a recycled row does not
     * search the view tree again.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        TextView path;

        ViewHolder(View view) {
            super(view);
            name = (TextView) view.findViewById(R.id.txtThreatName);
            path = (TextView) view.findViewById(R.id.txtThreatPath);
        }
    }

    private ResultActivity activity;
    private ArrayList<Threat> threats;

    public ThreatListAdapter(ResultActivity activity, ArrayList<Threat> threats) {
        this.activity = activity;
        this.threats = threats;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself; parent only supplies
        // the layout params.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_threat, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        Threat threat = threats.get(position);
        holder.name.setText(threat.a);
        // An app threat shows its package. A file threat has a null c, so it shows its path b
        // instead.
        holder.path.setText(threat.c != null ? threat.c : threat.b);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time rather than captured at bind time, so a row
                // that moved since binding reports its current index. It is
                // RecyclerView.NO_POSITION (-1) while a removal is still pending layout.
                activity.showThreatActions(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return threats.size();
    }
}
