/*
 * STAND-IN for the material-dialogs library (com.afollestad.materialdialogs), which no registry serves here:
 * only the members the app calls, on Android's own AlertDialog.
 */
package com.afollestad.materialdialogs;

import android.app.AlertDialog;
import android.content.Context;

public class AlertDialogWrapper {

    /** Builds a plain {@link AlertDialog}; every setter the app chains is Android's own. */
    public static class Builder extends AlertDialog.Builder {

        public Builder(Context context) {
            super(context);
        }
    }
}
