/*
 * Holds application-wide state for the wallet: a static handle to the Application instance, set in
 * the constructor, plus a Dropbox API object and a list of open wallet activities. Activities add
 * and remove themselves in that list. A CLOSE_SAFEWALLET broadcast, received through the receiver
 * registered in onCreate, finishes every listed activity and empties the list. Timeout and Dropbox
 * work is handed to SafeWalletService by sending it intents with specific actions:
 * touchTimeoutService restarts the timer when timeouts are enabled, and onWalletClose stops it
 * and, when configured, requests an upload of the open wallet file.
 */
package net.allenia.safewallet.views;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dropbox.client.DropboxAPI;

import java.util.Vector;

import net.allenia.safewallet.CDataManager;
import net.allenia.safewallet.services.SafeWalletService;

public class SafeWalletApplication extends Application {
	/**
	 * Assigned in the constructor, so it stays null until the system has created the Application.
	 */
	private static SafeWalletApplication appInst = null;
	
	private DropboxAPI dropboxApi = new DropboxAPI();

	private CDataManager dataInst = null;
	
	public static SafeWalletApplication getAppInst() {
		return appInst;
	}
	
	public Object getCurrObject() {
		return CDataManager.getCurrObject();
	}
    
    public SafeWalletApplication() {
    	super();
    	dataInst = CDataManager.getInst();
    	appInst = this;
    }

	/* BroadcastReceiver to shutdown all SafeWallet components */
	public BroadcastReceiver safewalletBoardcastReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			// The filter admits only CLOSE_SAFEWALLET, so this check repeats that match before
			// locking.
			if (intent.getAction().equals("CLOSE_SAFEWALLET"))
				lockSafeWallet();
		}
	};
	
	public void onCreate() {
		super.onCreate();
		this.registerReceiver(safewalletBoardcastReceiver, new IntentFilter("CLOSE_SAFEWALLET"));
	}
	
	protected void lockSafeWallet() {
		// Null entries are skipped; after each activity has been told to finish, the list is
		// cleared so it no longer holds the finished activities.
		for (Activity activity : walletActivities) {
			if (activity != null)
				activity.finish();
		}
		walletActivities.clear();	
	}
	
	public void onTerminate() {
		this.unregisterReceiver(safewalletBoardcastReceiver);
		super.onTerminate();
	}

	/* Touches the timeout service if timeouts are enabled */
	public void touchTimeoutService() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
		boolean timeout_enabled = prefs.getBoolean("should_timeout", false);
		
		if (timeout_enabled) {
			// The length is stored as a string preference and parsed as a long, defaulting to
			// "180" when unset; it is passed to the service under TIMEOUT_LENGTH with the
			// TOUCH_TIMEOUT_TIMER action.
			long timeoutLength = Long.parseLong(prefs.getString("timeout_length", "180"));
			
			Intent startService = new Intent(this, SafeWalletService.class);
			startService.setAction("TOUCH_TIMEOUT_TIMER");
			startService.putExtra("TIMEOUT_LENGTH", timeoutLength);
			startService(startService);
		}
	}
	
	/* keep a list of activities that are currently in SafeWallet.
	 * If safewallet is locked, all activities will be finished() */
	private Vector<Activity> walletActivities = new Vector<Activity>();
	public void registerWalletActivity(Activity addActivity) {
		walletActivities.add(addActivity);
	}
	public void unregisterWalletActivity(Activity delActivity) {
		walletActivities.remove(delActivity);
	}
	
	public void onWalletClose() {
		boolean use_dropbox = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext()).getBoolean("use_dropbox", false);

		Intent stopTimeoutService = new Intent(this, SafeWalletService.class);
		stopTimeoutService.setAction("STOP_TIMEOUT_TIMER");
		// The stop request is sent whether or not timeouts are enabled.
		startService(stopTimeoutService);
		
		// An upload is requested only when the use_dropbox preference is on and a wallet is open;
		// the service receives the wallet's file path under walletpath.
		if (use_dropbox && CDataManager.getOpenWallet() != null) {
			String walletPath = CDataManager.getOpenWallet().getFilePath();
			
			Intent startService = new Intent(this, SafeWalletService.class);
			startService.setAction("DROPBOX_UPLOAD_WALLET");
			startService.putExtra("walletpath", walletPath);
			startService(startService);
		}
	}
	
	public void setDropboxApi(DropboxAPI api) {
		this.dropboxApi = api;
	}
	
	public DropboxAPI getDropboxApi() {
		// Recreates the API object if setDropboxApi was given null, so this getter never returns
		// null.
		if (this.dropboxApi == null)
			this.dropboxApi = new DropboxAPI();
		return this.dropboxApi;
	}
}
