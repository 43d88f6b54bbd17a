/*
 * Shows a dialog that asks for a name for an offline map area, checks the name, and asks the
 * hosting MapActivity to save that area's hotspots under it. onCreateDialog inflates the name
 * field and builds a MaterialDialog with save and cancel buttons. It hands both the positive
 * button and the keyboard Done action to one SaveListener. SaveListener.save checks that the
 * button is enabled, validates the text and disables the button while MapActivity.saveSpots runs.
 * The callback then re-enables the button and either shows an alert or closes the dialog.
 * nameEdit, saveButton and imm are filled in onCreateDialog and read by later lifecycle methods
 * and the listener, so onCreateDialog must run first.
 */
package com.torsarix.wifi.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.AlertDialogWrapper;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.torsarix.cm.lib.core.managers.CartoDBMapManager;
import com.torsarix.cm.lib.core.managers.MapManager;
import com.torsarix.cm.lib.core.managers.OfflineSaveResult;
import com.torsarix.wifi.R;

public class OfflineMapDialog extends DialogFragment  {

    /**
     * Set in onCreateDialog; onCreateView, onActivityCreated and SaveListener all dereference it
     * without a null check.
     */
    protected EditText nameEdit = null;
    /**
     * Positive action button, disabled while a save is pending; save() refuses to start while it
     * is disabled, so repeated taps or Done presses start only one save.
     */
    protected View saveButton;
    protected InputMethodManager imm;
    protected String TAG = OfflineMapDialog.class.getName();


    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.offline_dialog, null);
        this.nameEdit = (EditText) view.findViewById(R.id.map_name_edit);

        // A single listener serves both the Done key and the positive button, so both paths share
        // the same enabled-button guard and the same lazily found dialog.
        final SaveListener saveListener = new SaveListener();

        nameEdit.setOnEditorActionListener(new EditText.OnEditorActionListener(){
            @Override
            public boolean onEditorAction(TextView v, int actionId,KeyEvent event) {
                Log.d(TAG,"actionId"+actionId);
                // Only the Done action starts a save and is consumed by returning true; any other
                // action returns false, so the field's default handling still runs.
                if(actionId == EditorInfo.IME_ACTION_DONE ){
                    Log.d(TAG,"actionId"+actionId);
                    saveListener.save();
                    return true;
                }
                return false;
            }
        });

        imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        // autoDismiss(false) stops either button from closing the dialog by itself: cancel closes
        // it in onNegative, and a save closes it only once the save callback finishes or its alert
        // is acknowledged.
        MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                .title(R.string.offline_map_title)
                .customView(view, true)
                .positiveText(R.string.label_save)
                .negativeText(R.string.label_cancel)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog materialDialog) {
                        saveListener.onClick(materialDialog.getActionButton(DialogAction.POSITIVE));
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        imm.hideSoftInputFromWindow(nameEdit.getWindowToken(), 0);
                        getDialog().cancel();
                    }
                }).autoDismiss(false).show();



        // Set Focus on edit
        nameEdit.requestFocus();
        // The same focus and forced keyboard request is repeated in onCreateView and
        // onActivityCreated, at later points of the fragment lifecycle.
        imm.showSoftInput(nameEdit, InputMethodManager.SHOW_FORCED);

        // Read from the dialog returned by show(), so save() can later toggle the real positive
        // button.
        saveButton= dialog.getActionButton(DialogAction.POSITIVE) ;
        return dialog ;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View  v = super.onCreateView(inflater, container, savedInstanceState);
        // ask imm to display the on screen keyboard
        nameEdit.requestFocus();
        imm.showSoftInput(nameEdit, InputMethodManager.SHOW_FORCED);
        // Asks the dialog window to show the soft keyboard whenever it takes focus, in addition to
        // the direct showSoftInput call.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        return v;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        nameEdit.requestFocus();
        imm.showSoftInput(nameEdit, InputMethodManager.SHOW_FORCED);

    }


    /**
     * Inner class, so it reads the fragment's nameEdit, saveButton and imm directly. When built
     * with the no-argument constructor, its dialog is looked up from getDialog() on first use.
     */
    class SaveListener implements View.OnClickListener {
        private Dialog dialog;
        private static final int MAX_AREA_NAME_LENGTH = 15;

        public SaveListener(Dialog dialog) {
            this.dialog = dialog;
        }

        public SaveListener() {}

        @Override
        public void onClick(View v) {
            save() ;
        }

        public boolean save() {
            // The dialog is resolved lazily; if the fragment has none at this moment, the save is
            // rejected with false.
            if(dialog == null) {
                dialog = getDialog() ;
                if (dialog == null)
                    return false ;
            }
            if(saveButton.isEnabled() == false)
                return false ;
            // Stays empty when the field has no text, and validate then rejects it as an empty
            // name.
            String value = "" ;

            if(nameEdit.getText() != null)
            {
                value = nameEdit.getText().toString();
            }

            if(validate(value)) {
                // Disabled before the asynchronous save so that a second save() returns false
                // until the callback re-enables the button.
                saveButton.setEnabled(false);
                ((MapActivity) getActivity()).saveSpots(value, new MapManager.HotspotsForRegionSavedCallback() {
                    @Override
                    public void onHotspotsForRegionSaved(OfflineSaveResult result) {

                        // The callback may arrive after the fragment has left its activity; in
                        // that case it returns at once, leaving the button disabled and showing
                        // nothing.
                        if(getActivity() == null)
                            return;

                        saveButton.setEnabled(true);
                        // An area with no hotspots gets an alert, and its OK button closes both
                        // the alert and the save dialog.
                        if (result == OfflineSaveResult.OFFLINE_SAVE_RESULT_AREA_WITHOUT_HOTSPOTS) {
                            AlertDialogWrapper.Builder builder = new AlertDialogWrapper.Builder(getActivity());
                            builder.setMessage(getString(R.string.no_hotspots_area))
                                    .setCancelable(true)
                                    .setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                            dismissSaveWindow();
                                        }
                                    });
                            Dialog alert = builder.create();
                            alert.show();

                        } else if (result == OfflineSaveResult.OFFLINE_SAVE_RESULT_ERROR) {
                            AlertDialogWrapper.Builder builder = new AlertDialogWrapper.Builder(getActivity());
                            builder.setMessage(getString(R.string.zone_too_large))
                                    .setCancelable(true)
                                    .setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                            dismissSaveWindow();
                                        }
                                    });

                            Dialog alert = builder.create();
                            alert.show();

                        } else {
                            // Any other result closes the save dialog straight away.
                            dismissSaveWindow();
                        }
                    }

                    // Hides the keyboard from the name field, then dismisses the dialog held by
                    // SaveListener rather than the alert passed to the OK handler.
                    private void dismissSaveWindow() {
                        imm.hideSoftInputFromWindow(nameEdit.getWindowToken(), 0);
                        if (dialog != null)
                            dialog.dismiss();

                    }
                });
                return true;
            } else {
                return false ;
            }
        }

        /**
         * Applies the checks in order and shows a toast for the first one that fails. For example,
         * "   " fails as empty, a 16-character name fails on length, "my-map" fails on the '-',
         * and "Home 2" passes to the duplicate lookup.
         */
        public boolean validate(String value) {
            if(dialog == null) {
                dialog = getDialog() ;
                if (dialog == null)
                    return false ;
            }

            // trim() makes a name of only spaces count as empty, but the length check below uses
            // the untrimmed value, so surrounding spaces count toward the 15 characters.
            if(value == null || value.trim().equals("")) {
                Toast.makeText(dialog.getContext(), R.string.error_empty_map_name, Toast.LENGTH_LONG).show();
                return false;
            }
            else if (value.length() > MAX_AREA_NAME_LENGTH) {
                Toast.makeText(dialog.getContext(), R.string.error_area_length_too_long, Toast.LENGTH_LONG).show();
                return false;
            }
            else if (value.matches("^.*[^a-zA-Z0-9 ].*$")) {
                Toast.makeText(dialog.getContext(), R.string.error_invalid_name, Toast.LENGTH_LONG).show();
                return false;
            }
            else {
                // The stored-name lookup runs only after every format check has passed.
                CartoDBMapManager manager = new CartoDBMapManager(dialog.getContext());
                if (manager.existsAreaName(value)) {
                    Toast.makeText(dialog.getContext(), R.string.error_duplicate_map_name, Toast.LENGTH_LONG).show();
                    return false;
                }
            }

            return true ;
        }
    }

}
