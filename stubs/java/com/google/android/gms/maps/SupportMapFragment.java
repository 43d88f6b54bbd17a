/* STAND-IN for the Google Maps API (Play services, served by no registry): the fragment that holds the map's view. */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

    private GoogleMap mMap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMap = new GoogleMap(inflater.getContext());
        return mMap.mView;
    }

    /** Hands the map over on the main thread, once its view is laid out (null when the fragment has no view). */
    public void getMapAsync(final OnMapReadyCallback callback) {
        Runnable ready = new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(mMap);
            }
        };
        if (mMap != null) {
            mMap.mView.post(ready);
        } else {
            new Handler(Looper.getMainLooper()).post(ready);
        }
    }
}
