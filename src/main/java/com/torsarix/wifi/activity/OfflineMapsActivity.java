/*
 * Lists the offline map regions saved by CartoDBMapManager and offers a way back and a way to add
 * a new area. onCreate sets up the header and font, then displayList reads the regions and binds
 * them through OfflineMapsArrayAdapter. The shown code reads the list only in onCreate, so regions
 * saved later appear only when the activity is created again. doAddMap opens the map screen and
 * finishes this one.
 */
package com.torsarix.wifi.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torsarix.cm.lib.core.beans.OfflineRegion;
import com.torsarix.cm.lib.core.managers.CartoDBMapManager;
import com.torsarix.wifi.FonApp;
import com.torsarix.wifi.R;
import com.torsarix.wifi.util.IntentActionsFactory;
import com.torsarix.wifi.util.OfflineMapsArrayAdapter;

import java.util.List;

public class OfflineMapsActivity extends FonActivity {

    protected ListView mapsList ;
     protected ArrayAdapter<OfflineRegion> dataAdapter ;
    private TextView desc;
    private Typeface medium;
    private static final String TAG = OfflineMapsActivity.class.getName() ;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.offlinemap_list);

        headerLayout = (ViewGroup) findViewById(R.id.header_layout);
        headerText = (TextView) headerLayout.findViewById(R.id.header_title);
        headerText.setText( getResources().getString(R.string.menu_help));
        desc = (TextView) findViewById(R.id.offline_explanation);
        // This second setText replaces the help title set above, so the header shows the offline
        // maps title.
        headerText.setText(getResources().getString(R.string.offline_maps_title));

        // Set fonts
        medium = Typeface.createFromAsset(getAssets(), "fonts/PFSquareSansPro-Medium.ttf");
        desc.setTypeface(medium);


        mapsList = (ListView) findViewById(R.id.map_list) ;

        displayList();

    }

    @Override
    public void onStart() {
        super.onStart();
        FonApp.getFonAnalytics().track("OfflineMapsActivity started");
    }

    /**
     * Go to main screen
     */
    @Override
    public void doBack(View view) {
        finish();
    }

    /**
     * Go to map and download a new area
     * @param view
     */
    public void doAddMap(View view){

        // Go to map search for your place
        Intent intent = new Intent(IntentActionsFactory.getFonMapActivityAction());
        this.startActivity(intent);
        // Finishing removes this list from the back stack, so leaving the map screen does not
        // return here.
        finish();
    }

    /**
     * Fill the list with maps that are saved
     */
    protected void displayList() {
        CartoDBMapManager manager = new CartoDBMapManager(getApplicationContext());
        // Regions are fetched synchronously on the calling thread before the adapter is built.
        List<OfflineRegion> regions = manager.getOfflineRegions();
        dataAdapter = new OfflineMapsArrayAdapter(this, regions);
        mapsList.setAdapter(dataAdapter);
    }
}
