/*
 * Runs a Dropbox sign-in off the UI thread and reports the outcome to the login view. With an
 * e-mail, doInBackground authenticates with e-mail and password, keeps the returned config, and
 * reads account info only if the status is 1. With a null e-mail it reads account info directly.
 * onPostExecute always re-enables the button, then either shows an error toast or hands keys,
 * config and login state to the view and ends the activity.
 */
package net.allenia.safewallet.dropbox;

import android.os.AsyncTask;

import com.dropbox.client.DropboxAPI;
import com.dropbox.client.DropboxAPI.Account;
import com.dropbox.client.DropboxAPI.Config;

import net.allenia.safewallet.views.DropboxLoginView;

/**
 * Logs in to Dropbox (or, with no e-mail, reads the account info with the stored keys)
 * in the background and reports to the DropboxLoginView.
 */
public class LoginAsyncTask extends AsyncTask<Void, Void, Account> {
	private DropboxLoginView mView;
	private String mEmail;
	private String mPassword;
	private Config mConfig;

	public LoginAsyncTask(DropboxLoginView view, String email, String password, Config config) {
		mView = view;
		mEmail = email;
		mPassword = password;
		mConfig = config;
	}

	@Override
	protected Account doInBackground(Void... params) {
		DropboxAPI api = mView.getAPI();
		if (mEmail != null) {
			// The config is replaced by the one authenticate returns; its token key and secret are
			// what onPostExecute later stores.
			mConfig = api.authenticate(mConfig, mEmail, mPassword);
			if (mConfig.authStatus != 1)
				return null;
		}
		return api.accountInfo();
	}

	@Override
	protected void onPostExecute(Account account) {
		mView.enableButton();
		// A null account means either the authentication status was not 1 or the account read
		// failed, and the toast text depends on which kind of login was tried.
		if (account == null) {
			mView.showToast(mEmail != null ? "Error, wrong e-mail or password" : "Error, could not read account info");
			return;
		}
		// Keys are stored only after a password login; a run without an e-mail stores nothing new.
		if (mEmail != null)
			mView.storeKeys(mConfig.accessTokenKey, mConfig.accessTokenSecret);
		mView.setConfig(mConfig);
		mView.setLoggedIn(true);
		mView.displayAccountInfo(account);
		mView.endActivitySuccessful();
	}
}
