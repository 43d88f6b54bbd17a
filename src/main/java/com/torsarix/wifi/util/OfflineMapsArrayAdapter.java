/*
 * Lists the regions saved for offline use, each as a two-line system row with the name on top and
 * the hotspot count below. A tapped row starts the compass screen with the region's numeric id and
 * name as extras.
 */
package com.torsarix.wifi.util;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.torsarix.cm.lib.core.beans.OfflineRegion;
import com.torsarix.wifi.R;

import java.util.List;

/**
 * Rows of the areas saved offline, each with its name and number of hotspots. A row opens the
 * compass screen (the app package's CompassActivity) for its area.
 */
public class OfflineMapsArrayAdapter extends ArrayAdapter<OfflineRegion> {

    public OfflineMapsArrayAdapter(Context context, List<OfflineRegion> regions) {
        // Passing android.R.id.text1 lets the base class find a TextView in the system layout and
        // reuse convertView; both lines are then set in getView.
        super(context, android.R.layout.simple_list_item_2, android.R.id.text1, regions);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base row already has text1 set to the item's toString(). It is overwritten below,
        // and a recycled row gets its listener replaced.
        View row = super.getView(position, convertView, parent);
        final OfflineRegion region = getItem(position);
        ((TextView) row.findViewById(android.R.id.text1)).setText(region.getName());
        ((TextView) row.findViewById(android.R.id.text2)).setText(getContext().getString(R.string.number_fonspots, region.getNumHotspots()));
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = IntentActionsFactory.getAppComponentIntent(getContext(), "CompassActivity");
                // The region id is a String but goes out as an int extra, so an id of "12" becomes
                // 12. An id that is not a number throws NumberFormatException when the row is
                // tapped.
                intent.putExtra("mapid", Integer.parseInt(region.getId()));
                intent.putExtra("name", region.getName());
                getContext().startActivity(intent);
            }
        });
        return row;
    }
}
