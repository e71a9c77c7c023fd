/*
 * Provides a screen to log in to or out of Dropbox with an e-mail and password, keeping the access
 * key and secret in the private shared preferences file dropbox_prefs. onCreate takes the
 * DropboxAPI from the application object and shows the logged-in or logged-out UI depending on
 * whether both stored keys exist. When they do, it re-authenticates with them and fetches account
 * info. The submit button either deauthenticates and wipes the stored keys, or validates the input
 * and starts a LoginAsyncTask with a lazily built Config. storeKeys, setConfig,
 * displayAccountInfo, enableButton and endActivitySuccessful are public so code given this
 * activity can update it.
 */
package net.allenia.safewallet.views;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dropbox.client.DropboxAPI;
import com.dropbox.client.DropboxAPI.Account;
import com.dropbox.client.DropboxAPI.Config;

import net.allenia.safewallet.dropbox.LoginAsyncTask;
import net.allenia.safewallet.st.R;

public class DropboxLoginView extends Activity {

	/** Keys for Dropbox **/
	public static final String ACCOUNT_PREFS_NAME = "dropbox_prefs";
	public static final String ACCESS_KEY_NAME    = "DROPBOX_ACCESS_KEY";
	public static final String ACCESS_SECRET_NAME = "DROPBOX_ACCESS_SECRET";
	private static final String TAG               = "DropboxLoginView";
	private static final String CONSUMER_KEY      = "YOUR_CONSUMER_KEY";
	private static final String CONSUMER_SECRET   = "YOUR_CONSUMER_SECRET";
    /**
     * Static, so it is shared by all instances of this activity. onCreate resets it to false and
     * only a press of the login button sets it true, so an account lookup started automatically in
     * onCreate never closes the screen.
     */
    private static Boolean mShouldEndActivityOnLogin = false;
	
	private EditText mLoginEmail;
	private EditText mLoginPassword;
	private Button   mSubmit;
	private TextView           mText;
    private DropboxAPI              api;
	private Config mConfig;
	/**
	 * Set only through setLoggedIn; onBackPressed reads it to choose the result code.
	 */
	private boolean           mLoggedIn;
	private LinearLayout      mLoggedOutLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dropbox_login);

        // Load the Dropbox API held by the application
        api = ((SafeWalletApplication) getApplication()).getDropboxApi();
		
		mLoginEmail      = (EditText) findViewById(R.id.login_email);
		mLoginPassword   = (EditText) findViewById(R.id.login_password);
		mSubmit          = (Button)   findViewById(R.id.login_submit);
		mText            = (TextView)   findViewById(R.id.text);
		mLoggedOutLayout = (LinearLayout) findViewById(R.id.loggedOutId);
        mShouldEndActivityOnLogin = false;

		// Button click handler
		mSubmit.setOnClickListener(new OnClickListener() {
			public void onClick(final View v) {
				// When logged in, the button acts as Log Out: deauthenticate, wipe the stored
				// tokens, reset the UI and clear the account text.
				if (mLoggedIn) {
					api.deauthenticate();
					clearKeys();
					setLoggedIn(false);
					mText.setText("");
				} else {
                    // Arms endActivitySuccessful so the screen closes after a login the user
                    // started.
                    mShouldEndActivityOnLogin = true;
					getAccountInfo();
				}
			}
		});

		// Counts as logged in only when both key and secret are stored; getKeys returns null if
		// either is missing.
		String[] keys = getKeys();
		if (keys != null) {
			setLoggedIn(true);
			Log.i(TAG, "Logged in already");
		} else {
			setLoggedIn(false);
			Log.i(TAG, "Not logged in");
		}

		// Testing authentication if already logged in
		if (mLoggedIn && authenticate()) {
			getAccountInfo();
		}
	}
	
	public DropboxAPI getAPI() {
		return api;
	}
	
	public void setLoggedIn(boolean loggedIn) {
		mLoggedIn = loggedIn;
		
		// Disable the user name and password fields if we're logged in
		mLoginEmail.setEnabled(!loggedIn);
		mLoginPassword.setEnabled(!loggedIn);

		if (loggedIn) {
			mLoggedOutLayout.setVisibility(View.GONE);
			mSubmit.setText("Log Out of Dropbox");
		} else {
			mLoggedOutLayout.setVisibility(View.VISIBLE);
			mSubmit.setText("Log In to Dropbox");
		}
	}
	
	public void showToast(final String msg) {
		final Toast error = Toast.makeText(this, msg, Toast.LENGTH_LONG);
		error.show();
	}

	private void getAccountInfo() {
		mSubmit.setEnabled(false); // Disabled until calls finish
		LoginAsyncTask login;
		if (api.isAuthenticated()) {
			// We're already authenticated, we need to get account info
			login = new LoginAsyncTask(this, null, null, getConfig());
			login.execute();
		} else {
			// We need to authenticate and then get account info
			final String email = mLoginEmail.getText().toString();
			if (email.length() < 5 || email.indexOf("@") < 0
					|| email.indexOf(".") < 0) {
				showToast("Error, invalid e-mail");
				mSubmit.setEnabled(true); // Lets the user fix the e-mail
				return;
			}
			final String pass = mLoginPassword.getText().toString();
			// Passwords shorter than six characters are rejected before any task starts; for
			// example, "abc12" (five characters) fails.
			if (pass.length() < 6) {
				showToast("Error, password too short");
				mSubmit.setEnabled(true); // Lets the user fix the password
				return;
			}
			// The task gets the typed credentials and the shared Config; the submit button stays
			// disabled until enableButton is called.
			login = new LoginAsyncTask(this, email, pass, getConfig());
			login.execute();
		}
	}

	/**
	 * Fills the %name% and %email% placeholders of the dropbox_userinfo string with the account's
	 * display name and e-mail; a null account leaves the text as it was.
	 */
	public void displayAccountInfo(final Account account) {
		if (account != null) {
			String info = getResources().getString(R.string.dropbox_userinfo);
			info = info.replace("%name%", account.displayName).replace(
					"%email%", account.email);
			mText.setText(info);
		}
	}

	
	/**
	 * Builds the config if needed, then exchanges the stored key and secret for an authenticated
	 * Config, treating authStatus 1 as success. In every other case, including no stored keys, it
	 * shows a toast, clears the preferences and switches the UI to logged out.
	 */
	protected boolean authenticate() {
		if (mConfig == null) {
			mConfig = getConfig();
		}

		final String[] keys = getKeys();
		if (keys != null) {
			// The returned config replaces mConfig, so later getConfig calls reuse the
			// authenticated one.
			mConfig = api.authenticateToken(keys[0], keys[1], mConfig);
			if (mConfig.authStatus == 1) {
				return true;
			}
		}
		showToast("Failed user authentication for stored login tokens.");
		clearKeys();
		setLoggedIn(false);
		return false;
	}
	
	/**
	 * Builds the config once from api.getConfig, setting the consumer credentials, the API and
	 * content hosts, and port 443. Later calls return the same object until setConfig or
	 * authenticate replaces it.
	 */
	protected Config getConfig() {
		if (mConfig == null) {
			mConfig = api.getConfig(null, false);
			mConfig.consumerKey = CONSUMER_KEY;
			mConfig.consumerSecret = CONSUMER_SECRET;
			mConfig.server = "api.dropbox.com";
			mConfig.contentServer = "api-content.dropbox.com";
			mConfig.port = 443;
		}
		return mConfig;
	}
    /**
     * Finishes with RESULT_OK only when the login was started by the button; the flag is cleared,
     * so a second call does nothing.
     */
    public void endActivitySuccessful() {
        if (mShouldEndActivityOnLogin) {
            setResult(RESULT_OK);
            mShouldEndActivityOnLogin = false;
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Reports RESULT_OK when the user leaves while logged in, even if the login came from keys
        // stored in an earlier session.
        setResult(mLoggedIn ? RESULT_OK : RESULT_CANCELED);
        super.onBackPressed();
    }

	public void setConfig(final Config conf) {
		mConfig = conf;
	}


	/**
	 * Returns a two-element array {key, secret}, or null when either preference is missing.
	 */
	public String[] getKeys() {
		final SharedPreferences prefs = getSharedPreferences(ACCOUNT_PREFS_NAME, MODE_PRIVATE);
		final String key = prefs.getString(ACCESS_KEY_NAME, null);
		final String secret = prefs.getString(ACCESS_SECRET_NAME, null);
		String[] ret = null;
		if (key != null && secret != null) {
			ret = new String[2];
			ret[0] = key;
			ret[1] = secret;
		}
		return ret;
	}

	public void storeKeys(final String key, final String secret) {
		// Save the access key for later
		SharedPreferences prefs = getSharedPreferences(ACCOUNT_PREFS_NAME, MODE_PRIVATE);
		final Editor edit = prefs.edit();
		edit.putString(ACCESS_KEY_NAME, key);
		edit.putString(ACCESS_SECRET_NAME, secret);
		// commit writes synchronously, so getKeys sees the new values as soon as this returns.
		edit.commit();
	}

	public void clearKeys() {
		final SharedPreferences prefs = getSharedPreferences(ACCOUNT_PREFS_NAME, MODE_PRIVATE);
		final Editor edit = prefs.edit();
		// clear removes every entry in dropbox_prefs, not just the two key names.
		edit.clear();
		edit.commit();
	}
	
	public void enableButton() {
		mSubmit.setEnabled(true);
	}
	
	public void disableButton() {
		mSubmit.setEnabled(false);
	}
}
