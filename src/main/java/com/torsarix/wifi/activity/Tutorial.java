package com.torsarix.wifi.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.torsarix.wifi.R;
import com.torsarix.wifi.util.IntentActionsFactory;

/**
 * First-run screen, opened by the splash screen while no credentials are stored; it leads on to the
 * account screen.
 */
public class Tutorial extends FonActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tutorial);
    }

    /** onClick of the continue button. */
    public void doContinue(View view) {
        startActivity(new Intent(IntentActionsFactory.getAccountActivityAction()));
        finish();
    }
}
