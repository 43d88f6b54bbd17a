/*
 * Extends a base account screen with saving, validating and creating credentials, then moving on
 * to the map screen. Save stores the typed user name and password through UserManager and, if
 * neither is blank, runs RequestAsyncTask to validate the stored user in the background. Sign-up
 * runs SignUpAsyncTask to create an account and, on success, writes the new name and password into
 * the stored credential. Both paths disable the save and sign-up buttons first and re-enable them
 * in every finishing branch. Each task maps library exceptions to a status enum, which
 * onPostExecute turns into an alert or into markLoginAndGoToMaps.
 */
package com.syvezo.fon;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.afollestad.materialdialogs.AlertDialogWrapper;
import com.torsarix.cm.lib.core.beans.User;
import com.torsarix.cm.lib.core.exceptions.InternalErrorException;
import com.torsarix.cm.lib.core.exceptions.InvalidInputException;
import com.torsarix.cm.lib.core.exceptions.UserAlreadyExistsException;
import com.torsarix.cm.lib.core.exceptions.UserTooLongException;
import com.torsarix.cm.lib.core.managers.ConnectionManager;
import com.torsarix.cm.lib.core.managers.UserManager;
import com.torsarix.wifi.AppSingleton;
import com.torsarix.wifi.activity.SplashScreen;
import com.torsarix.wifi.util.IntentActionsFactory;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.auth.InvalidCredentialsException;

public class AccountActivity extends com.torsarix.wifi.activity.AccountActivity {

	/**
	 * Kept so it can get its own typeface and be disabled together with the inherited save button
	 * while a request is pending.
	 */
	private Button signUp;
	/**
	 * Used only by save; each task builds its own UserManager instead.
	 */
	private UserManager userManager;
	/**
	 * Used only by markLoginAndGoToMaps to log off before the activity finishes.
	 */
	private ConnectionManager connectionManager;

	/**
	 * Opened in a browser by joinFon.
	 */
	public static final String HTTP_SHOP_FON_COM = "http://shop.vendor.example";
	/**
	 * Taken from the base class name, so both tasks' log lines carry that name.
	 */
	private static final String TAG = com.torsarix.wifi.activity.AccountActivity.class.getCanonicalName();

	/**
	 * Result of RequestAsyncTask: one value per caught exception type, plus success; a plain false
	 * from validation maps to the generic error.
	 */
	private enum UserLoginStatus {
		USER_LOGIN_STATUS_SUCCESS, USER_LOGIN_STATUS_INVALID_CREDENTIALS, USER_LOGIN_STATUS_GENERIC_ERROR, USER_LOGIN_STATUS_INPUT_ERROR
	};

	/**
	 * Result of SignUpAsyncTask: one value per caught createUser exception, plus success; a null
	 * token counts as the generic error.
	 */
	private enum UserCreationStatus {
		USER_CREATION_STATUS_SUCCESS,
		USER_CREATION_STATUS_GENERIC_ERROR,
		USER_CREATION_STATUS_USERNAME_TOO_LONG,
		USER_CREATION_STATUS_ALREADY_EXISTS,
		USER_CREATION_STATUS_INPUT_ERROR
	};

	/*********************************************************************
	 * Life cycle
	 ********************************************************************/

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// attachFonts dereferences signUp, so this lookup must come before it.
		signUp = (Button) findViewById(R.id.sign_up_button);
		attachFonts();
		userManager = new UserManager();
		connectionManager = new ConnectionManager();
	}

	/*********************************************************************
	 * Setup
	 ********************************************************************/
	private void attachFonts() {
		// Loaded from the app's assets on each onCreate and applied only to the sign-up button.
		Typeface medium = Typeface.createFromAsset(getAssets(), "fonts/PFSquareSansPro-Medium.ttf");
		signUp.setTypeface(medium);
	}

	/*********************************************************************
	 * Login logic
	 ********************************************************************/

	@Override
	protected void showError() {
		super.showError();
	}

	@Override
	public void save(View view) {
		// Both buttons stay disabled until a branch below, or the task's onPostExecute, re-enables
		// them.
		setEnabled(save, false);
		setEnabled(signUp, false);

		String username = getFieldContent(editUser);
		String password = getFieldContent(editPassword);

		// Store in preferences
		User.Credential credential = new User.Credential();
		// The same credential type string is used when SignUpAsyncTask builds a new user.
		credential.setType("USER_NAME");
		credential.setUserName(username);
		credential.setPassword(password);

		try {
			// Runs before the blank check below. If it throws, either catch only logs the trace
			// and re-enables the buttons, with no alert shown.
			userManager.storeUserCredential(this, credential);

			// Reset failed bssids
			AppSingleton.getInstance((com.torsarix.wifi.FonApp) getApplication()).resetFailedBSSIDS();

			// Trimming makes whitespace-only input count as blank, e.g. a user name of "  " trims
			// to "" and shows the alert. No task runs in this case, so the buttons are re-enabled
			// here.
			if (username == null || password == null || username.trim().equals("") || password.trim().equals("")) {
				createCreateUserBlankFields().show();
				setEnabled(save, true);
				setEnabled(signUp, true);
			} else {
				// Validate stored user
				RequestAsyncTask task = new RequestAsyncTask(this);
				// Runs with no parameters; the task reads the credential stored just above, and
				// its onPostExecute re-enables the buttons.
				task.execute();

				// Tracked as soon as validation starts, before its outcome is known.
				com.torsarix.wifi.FonApp.getFonAnalytics().track("User saved");
			}
		} catch (InvalidInputException e) {
			e.printStackTrace();
			setEnabled(save, true);
			setEnabled(signUp, true);
		} catch (InternalErrorException e) {
			e.printStackTrace();
			setEnabled(save, true);
			setEnabled(signUp, true);
		}
	}

	// CREATE ACCOUNT
	public void signUp(View view) {
		setEnabled(save, false);
		setEnabled(signUp, false);

		String username = getFieldContent(editUser);
		String password = getFieldContent(editPassword);
		if (username == null || password == null || username.trim().equals("") || password.trim().equals("")) {
			createCreateUserBlankFields().show();
			setEnabled(save, true);
			setEnabled(signUp, true);
		} else {
			// The name and password arrive in doInBackground as param[0] and param[1]. Passing
			// true makes the task show a progress dialog while it runs.
			new SignUpAsyncTask(this, true, new UserManager()).execute(username, password);
		}
		// Sits outside the if, so it is tracked on every tap, including the blank-field branch.
		com.torsarix.wifi.FonApp.getFonAnalytics().track("User signup");
	}

	public void joinFon(View view) {
		// ACTION_VIEW hands the URL to whichever app handles web links.
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(HTTP_SHOP_FON_COM)));
	}

	// Validates the stored credentials in the background
	private class RequestAsyncTask extends AsyncTask<String, UserLoginStatus, UserLoginStatus> {

		/**
		 * This activity; validateStoredUser reads the stored credential through it.
		 */
		Context context;

		public RequestAsyncTask(Context context) {
			this.context = context;
		}

		@Override
		protected UserLoginStatus doInBackground(String... param) {
			// Params are ignored; validation works only from what save stored.
			UserManager manager = new UserManager();
			boolean status = false;
			try {
				status = manager.validateStoredUser(context);
			} catch (InvalidInputException e) {
				Log.e(TAG, "An exception occurred while logging the user in: " + e.getMessage());
				return UserLoginStatus.USER_LOGIN_STATUS_INPUT_ERROR;
			} catch (InternalErrorException e) {
				Log.e(TAG, "An exception occurred while logging the user in: " + e.getMessage());
				return UserLoginStatus.USER_LOGIN_STATUS_GENERIC_ERROR;
			} catch (InvalidCredentialsException e) {
				Log.e(TAG, "An exception occurred while logging the user in: " + e.getMessage());
				return UserLoginStatus.USER_LOGIN_STATUS_INVALID_CREDENTIALS;
			}
			// A false result with no exception is reported as a generic error, not as invalid
			// credentials.
			return status ? UserLoginStatus.USER_LOGIN_STATUS_SUCCESS : UserLoginStatus.USER_LOGIN_STATUS_GENERIC_ERROR;
		}

		@Override
		protected void onPostExecute(UserLoginStatus result) {
			// Alerts are skipped when the activity is closing, but the buttons below are
			// re-enabled either way.
			if (!isFinishing()) {
				if (result.equals(UserLoginStatus.USER_LOGIN_STATUS_SUCCESS)) {
					markLoginAndGoToMaps(AccountActivity.this);
				} else if (result.equals(UserLoginStatus.USER_LOGIN_STATUS_INVALID_CREDENTIALS)) {
					showInvalidCredentialsAlert().show();
				} else if (result.equals(UserLoginStatus.USER_LOGIN_STATUS_INPUT_ERROR)) {
					// Input errors reuse the create-user error alert rather than a login-specific
					// one.
					createCreateUserErrorAlert().show();
				} else {
					showLoginErrorAlert().show();
				}
			}
			setEnabled(save, true);
			setEnabled(signUp, true);
		}
	}

	private class SignUpAsyncTask extends AsyncTask<String, UserCreationStatus, UserCreationStatus> {

		/**
		 * When false, progressDialog stays null; dismissProgressDialog accepts null.
		 */
		private final boolean wantsUI;
		private Context context;
		private UserManager userManager;
		/**
		 * Set in doInBackground so that onPostExecute can store the same values after a successful
		 * creation.
		 */
		private String username;
		private String password;
		private ProgressDialog progressDialog;

		public SignUpAsyncTask(Context context, boolean wantsUI, UserManager userManager) {
			this.context = context;
			this.wantsUI = wantsUI;
			this.userManager = userManager;
		}

		@Override
		protected void onPreExecute() {
			if (this.wantsUI) {
				// Built in onPreExecute, which runs on the UI thread before doInBackground starts.
				progressDialog = createProgressDialog(context);
				progressDialog.show();
			}
		}

		@Override
		protected UserCreationStatus doInBackground(String... param) {
			// Requires at least two parameters, user name first, then password, as signUp passes
			// them.
			username = param[0];
			password = param[1];
			String token;
			User user = new User();
			User.Credential credential = new User.Credential();
			credential.setType("USER_NAME");
			credential.setUserName(username);
			credential.setPassword(password);
			List<User.Credential> creds = new ArrayList<User.Credential>();
			creds.add(credential);
			// The new user carries exactly one credential, of the user name type.
			user.setCredentials(creds);
			try {
				token = userManager.createUser(user);
			} catch (UserTooLongException e) {
				Log.e(TAG, "An exception occurred while registering the user: " + e.getMessage());
				return UserCreationStatus.USER_CREATION_STATUS_USERNAME_TOO_LONG;
			} catch (InvalidInputException e) {
				Log.e(TAG, "An exception occurred while registering the user: " + e.getMessage());
				return UserCreationStatus.USER_CREATION_STATUS_INPUT_ERROR;
			} catch (InternalErrorException e) {
				Log.e(TAG, "An exception occurred while registering the user: " + e.getMessage());
				return UserCreationStatus.USER_CREATION_STATUS_GENERIC_ERROR;
			} catch (UserAlreadyExistsException e) {
				Log.e(TAG, "An exception occurred while registering the user: " + e.getMessage());
				return UserCreationStatus.USER_CREATION_STATUS_ALREADY_EXISTS;
			}
			// A null token without an exception is treated as a generic failure.
			return token != null ? UserCreationStatus.USER_CREATION_STATUS_SUCCESS : UserCreationStatus.USER_CREATION_STATUS_GENERIC_ERROR;
		}

		@Override
		protected void onPostExecute(UserCreationStatus result) {
			// Dismissed before the isFinishing check, so the dialog closes even when the alerts
			// are skipped.
			dismissProgressDialog(progressDialog);
			if (!isFinishing()) {
				if (result.equals(UserCreationStatus.USER_CREATION_STATUS_SUCCESS)) {
					// Reuses the stored credential object and overwrites only its name and
					// password, keeping any other fields it holds. If storing fails, only a stack
					// trace is printed: no alert is shown and no analytics event is sent.
					User.Credential stored = userManager.getStoredUserCredential(context);
					stored.setUserName(username);
					stored.setPassword(password);
					try {
						userManager.storeUserCredential(context, stored);
						// The OK button of this alert leads to markLoginAndGoToMaps.
						createCreateUserSuccessAlert().show();
						com.torsarix.wifi.FonApp.getFonAnalytics().track("User created");
					} catch (InvalidInputException e) {
						e.printStackTrace();
					} catch (InternalErrorException e) {
						e.printStackTrace();
					}
				} else if (result.equals(UserCreationStatus.USER_CREATION_STATUS_ALREADY_EXISTS)) {
					createCreateUserAlreadyExistsAlert().show();
				} else if (result.equals(UserCreationStatus.USER_CREATION_STATUS_USERNAME_TOO_LONG)) {
					createCreateUserTooLongAlert().show();
				} else if (result.equals(UserCreationStatus.USER_CREATION_STATUS_INPUT_ERROR)) {
					createCreateUserErrorAlert().show();
				} else {
					// Generic creation failures reuse the login error alert.
					showLoginErrorAlert().show();
				}
			}
			setEnabled(save, true);
			setEnabled(signUp, true);
		}
	};

	/*********************************************************************
	 * Helpers
	 ********************************************************************/
	private String getFieldContent(TextView textview) {
		// Never returns null; a view with null text yields "".
		String text = "";
		if (textview.getText() != null) {
			text = textview.getText().toString();
		}
		return text;
	}

	private static ProgressDialog createProgressDialog(Context context) {
		ProgressDialog d = new ProgressDialog(context);
		d.setMessage(context.getString(R.string.please_wait));
		d.setCanceledOnTouchOutside(false);
		// Back can cancel the dialog, but touching outside cannot. Cancelling only closes the
		// dialog, because no cancel listener is set.
		d.setCancelable(true);
		return d;
	}

	private static void dismissProgressDialog(ProgressDialog d) {
		// The null check covers tasks run without UI; isShowing skips dialogs that are already
		// dismissed or cancelled.
		if ((d != null) && (d.isShowing())) {
			d.dismiss();
		}
	}

	/*********************************************************************
	 * Create user dialogs
	 ********************************************************************/
	private Dialog createCreateUserErrorAlert() {
		return createFailureAlert(getString(R.string.error_header), getString(R.string.generic_create_user_error));
	}

	private Dialog createCreateUserAlreadyExistsAlert() {
		return createFailureAlert(getString(R.string.error_header), getString(R.string.user_already_exists));
	}

	private Dialog createCreateUserTooLongAlert() {
		return createFailureAlert(getString(R.string.error_header), getString(R.string.error_user_too_long));
	}

	private Dialog createCreateUserBlankFields() {
		return createFailureAlert(getString(R.string.error_header), getString(R.string.blank_username_password));
	}

	private Dialog createCreateUserSuccessAlert() {
		return createSuccessAlert(getString(R.string.information_header), getString(R.string.user_account_successfully_created));
	}

	private Dialog createFailureAlert(String header, String message) {
		// The OK button only closes the alert.
		return new AlertDialogWrapper.Builder(this).setTitle(header).setMessage(message).setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Nothing to do
			}
		}).create();
	}

	private Dialog createSuccessAlert(String header, String message) {
		// Unlike the failure alert, OK here navigates to the map screen and finishes this
		// activity.
		return new AlertDialogWrapper.Builder(this).setTitle(header).setMessage(message).setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Go to maps
				markLoginAndGoToMaps(AccountActivity.this);
			}
		}).create();
	}

	/*********************************************************************
	 * Navigation
	 ********************************************************************/
	private void markLoginAndGoToMaps(Context context) {
		// Opens the map screen on tab 0, reports RESULT_OK to the caller, stores the hasLoggedIn
		// flag, requests a log-off and then finishes. The context parameter is not read.
		Intent intent = new Intent(IntentActionsFactory.getFonMapActivityAction());
		intent.putExtra("CURRENT_TAB", 0);
		startActivity(intent);
		setResult(RESULT_OK, null);
		// Store in preferences
		SharedPreferences settings = getSharedPreferences(SplashScreen.PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// Stored under SplashScreen.PREFS_NAME so the splash screen's preferences see the flag.
		editor.putBoolean("hasLoggedIn", true);
		// commit writes synchronously, so the flag is saved before finish runs.
		editor.commit();
		// The callback body is empty, so the log-off result does not affect navigation.
		connectionManager.wisprLogoff(getApplicationContext(), new ConnectionManager.LogOffCallback() {
			@Override
			public void onLogoffDone(boolean status) {

			}
		});
		// Removes this screen from the back stack after the map activity has been started.
		finish();
	}

}
