/*
 * Shows whitelist entries as ListView rows inflated from item_whitelist, one per WhiteListItem,
 * and reuses the rows Android hands back. Each row's check box writes straight into its item's
 * selected field, so the caller finds the entries marked for removal by reading the items after
 * the user is done. The package line is hidden for entries without a package.
 */
package com.fenremex.security.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.watchdog.security.R;

/**
 * Rows of the whitelist: icon, path, package and a check box that marks the entry for removal.
 */
public class WhiteListAdapter extends ArrayAdapter<WhiteListAdapter.WhiteListItem> {

    /**
     * One whitelist row's data. selected is the only field the adapter changes, and it changes
     * only through the row's check box.
     */
    public static class WhiteListItem {
        public Drawable icon;
        public String path;
        public String packageName;
        public boolean selected;

        public WhiteListItem(Drawable icon, String path, String packageName, boolean selected) {
            this.icon = icon;
            this.path = path;
            this.packageName = packageName;
            this.selected = selected;
        }
    }

    public WhiteListAdapter(Context context, WhiteListItem[] items) {
        super(context, R.layout.item_whitelist, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // A recycled row arrives as convertView. Inflating only when it is null avoids building a
        // new view for every item while scrolling.
        if (row == null)
            row = LayoutInflater.from(getContext()).inflate(R.layout.item_whitelist, parent, false);
        final WhiteListItem item = getItem(position);

        ((ImageView) row.findViewById(R.id.imgWhiteListIcon)).setImageDrawable(item.icon);
        ((TextView) row.findViewById(R.id.txtWhiteListPath)).setText(item.path);
        TextView packageText = (TextView) row.findViewById(R.id.txtWhiteListPackage);
        packageText.setText(item.packageName);
        // GONE rather than INVISIBLE, so a file entry's row also gives up the space of the package
        // line.
        packageText.setVisibility(item.packageName == null ? View.GONE : View.VISIBLE);

        CheckBox box = (CheckBox) row.findViewById(R.id.chkWhiteListSelected);
        // A reused row still holds its former item's listener, so it is cleared before the box is set.
        box.setOnCheckedChangeListener(null);
        // No listener is attached at this point, so setting the box cannot write the shown state
        // into the item the row held before.
        box.setChecked(item.selected);
        box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // item is the final local captured at this bind, so a later tap updates only the
                // entry this row shows now.
                item.selected = isChecked;
            }
        });
        return row;
    }
}
