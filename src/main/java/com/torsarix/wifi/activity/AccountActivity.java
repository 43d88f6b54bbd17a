package com.torsarix.wifi.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.AlertDialogWrapper;
import com.torsarix.wifi.R;
import com.torsarix.wifi.util.FONUtils;

/**
 * The account screen: its layout with the user and password fields, and its alerts. The subclass in the
 * app package logs in ({@link #save(View)}) and signs up.
 */
public abstract class AccountActivity extends FonActivity {

    /** Extras of a connection error that the screen shows when it opens (from a notification). */
    public static final String EXTRA_ERROR = "EXTRA_ERROR";
    public static final String EXTRA_SHOW_ERROR = "EXTRA_SHOW_ERROR";

    protected Button save;
    protected EditText editUser;
    protected EditText editPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account);
        headerLayout = findViewById(R.id.header_layout);
        headerText = (TextView) headerLayout.findViewById(R.id.header_title);
        headerText.setText(R.string.account_title);
        editUser = (EditText) findViewById(R.id.edit_user);
        editPassword = (EditText) findViewById(R.id.edit_password);
        save = (Button) findViewById(R.id.save);
        showError();
    }

    /** Shows the connection error handed over in {@link #EXTRA_ERROR} when {@link #EXTRA_SHOW_ERROR} is set. */
    protected void showError() {
        if (getIntent().getBooleanExtra(EXTRA_SHOW_ERROR, false)) {
            alert(FONUtils.getConnectionError(this, getIntent().getIntExtra(EXTRA_ERROR, 0))).show();
        }
    }

    /** onClick of the save button. */
    public abstract void save(View view);

    protected void setEnabled(Button button, boolean enabled) {
        button.setEnabled(enabled);
    }

    protected Dialog showInvalidCredentialsAlert() {
        return alert(getString(R.string.invalid_credentials));
    }

    protected Dialog showLoginErrorAlert() {
        return alert(getString(R.string.login_error));
    }

    private Dialog alert(String message) {
        return new AlertDialogWrapper.Builder(this).setTitle(R.string.error_header).setMessage(message)
                .setPositiveButton(R.string.btn_ok, null).create();
    }
}
