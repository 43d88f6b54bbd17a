package com.torsarix.wifi.activity;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Base of the app's screens: the header that each screen finds in its layout and titles, and the
 * header's back control.
 */
public class FonActivity extends FragmentActivity {

    protected ViewGroup headerLayout;
    protected TextView headerText;

    /** onClick of the header's back control: leaves the screen. */
    public void doBack(View view) {
        finish();
    }
}
