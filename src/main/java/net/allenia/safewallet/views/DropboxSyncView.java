/*
 * Shows the progress of a Dropbox sync run by SafeWalletService, and starts one if none is
 * running. The service's broadcasts all reach one receiver, and HandleDropboxSyncIntnet turns each
 * into a step title, a message and a progress-bar position, keeping a running step count in
 * m_SyncStepsCounter. The cancel button asks the service to stop, then stays disabled until the
 * cancel-complete broadcast closes the screen. Completion and error close the screen after a
 * one-second delay posted on taskHandler. The receiver is registered in onCreate and unregistered
 * in onDestroy, so it lives as long as the activity.
 */
package net.allenia.safewallet.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import net.allenia.safewallet.services.SafeWalletService;
import net.allenia.safewallet.st.R;

public class DropboxSyncView extends Activity implements View.OnClickListener {
    private static final String TAG = "DropBoxSyncActivity";
	/**
	 * Milliseconds the complete or error message stays on screen before finishActivityWithOnTimer
	 * closes the activity.
	 */
	private static final long FINISH_ACTIVITY_DELAY = 1000;
	// shared prefs
	private boolean use_dropbox = false;
	/**
	 * Running total of sync steps that the progress bar shows; login and the update check add one
	 * each, and each transfer phase adds the step count carried by its broadcast.
	 */
	private int m_SyncStepsCounter = 0;
	private ProgressBar m_ProgressBar = null;
	private TextView m_SyncStepTitle = null;
	private TextView m_SyncStepMessage = null;
	private Button mCancelSyncButton;
	/**
	 * One receiver serves all seven sync actions registered in onCreate; every update is routed to
	 * HandleDropboxSyncIntnet, and its return value is ignored here.
	 */
	public BroadcastReceiver safewalletBoardcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent i) {
			HandleDropboxSyncIntnet(i);
		}
	};
	
	public void HideCancelButton(){
		mCancelSyncButton.setVisibility(View.INVISIBLE);
	}

	public void ShowCancelButton(){
		mCancelSyncButton.setVisibility(View.VISIBLE);
		mCancelSyncButton.setEnabled(true);
	}
	
	/**
	 * Visible but disabled after the user taps cancel, so a second stop request cannot be sent
	 * while waiting for the cancel-complete broadcast.
	 */
	public void ShowPressedCancelButton(){
		mCancelSyncButton.setVisibility(View.VISIBLE);
		mCancelSyncButton.setEnabled(false);
	}

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before the service is started below, so no progress broadcast sent after
        // startService is missed; each action gets its own filter on the same receiver.
        registerReceiver(safewalletBoardcastReceiver,
				new IntentFilter("DROPBOX_UPDATE_LOGIN_START"));
		registerReceiver(safewalletBoardcastReceiver,
				new IntentFilter("DROPBOX_UPDATE_CHECK_FOR_UPDATES_START"));
		registerReceiver(safewalletBoardcastReceiver,
				new IntentFilter("DROPBOX_UPDATE_UPLOADING_FILES_START"));
		registerReceiver(safewalletBoardcastReceiver,
				new IntentFilter("DROPBOX_UPDATE_DOWNLOADING_FILES_START"));
		registerReceiver(safewalletBoardcastReceiver,
				new IntentFilter("DROPBOX_UPDATE_SYNC_COMPLETE"));
		registerReceiver(safewalletBoardcastReceiver,
				new IntentFilter("DROPBOX_SYNC_ERROR"));	
		registerReceiver(safewalletBoardcastReceiver,
				new IntentFilter("DROPBOX_UPDATE_CANCEL_COMPLETE"));
        
        setContentView(R.layout.dropbox_sync_view);	
        setTitle(R.string.dropbox_sync_title);
      
		m_ProgressBar = (ProgressBar) findViewById(R.id.sync_progressbar);
		// Starting maximum only; the check-for-updates broadcast resets it to the real step count.
		m_ProgressBar.setMax(12);
		m_SyncStepTitle = (TextView) findViewById(R.id.dropbox_step_title);
		m_SyncStepMessage = (TextView) findViewById(R.id.dropbox_step_message);
				
		mCancelSyncButton = (Button) findViewById(R.id.dropbox_cancel_sync);
		mCancelSyncButton.setOnClickListener( new Button.OnClickListener(){	
			@Override
			public void onClick(View v) {
				// Only asks the service to stop; the screen closes later, when
				// DROPBOX_UPDATE_CANCEL_COMPLETE arrives.
				SafeWalletService.stopSync();
				ShowPressedCancelButton();
			}});
		
				
		// A sync already in progress is not restarted; the screen attaches to it through the
		// registered receiver and offers cancel at once.
		if (!SafeWalletService.isRunningSync()){
			m_SyncStepMessage.setText( getString(R.string.dropbox_sync_starting_message) );
			m_SyncStepTitle.setText( getString(R.string.dropbox_sync_starting_title) );
			Intent dropboxSyncIntent = new Intent(this, SafeWalletService.class);
			dropboxSyncIntent.setAction("DROPBOX_SYNC_WITH_UPDATES");
			startService( dropboxSyncIntent );	
		}
		else{
			m_SyncStepMessage.setText( getString(R.string.dropbox_sync_connection_previous_message) );
			m_SyncStepTitle.setText( getString(R.string.dropbox_sync_connection_previous_title) );
			ShowCancelButton();
		}
    }
    
    /**
     * Posts the finish on taskHandler instead of calling it directly, so the final title and
     * message stay readable for the given number of milliseconds.
     */
    protected void finishActivityWithOnTimer(long time){
    	Runnable t = new Runnable(){
    		@Override
			public void run() {
				runFinishActivity();
			}
    	};
    	taskHandler.postDelayed(t, time);
    }
    
    protected void runFinishActivity(){
		finish();
	}
    
    /**
     * Created when the activity is constructed, so its posted tasks run on the main thread, which
     * may touch the views and call finish.
     */
    protected Handler taskHandler = new Handler();
	
	/**
	 * Handle the broadcast intent from the service to update the activity views
	 * 
	 * @param updateIntent
	 * @return true if update was handled, false otherwise
	 */
	protected boolean HandleDropboxSyncIntnet(Intent updateIntent) {
		// Sync steps carried by the broadcast, or SafeWalletService.DEFAULT_SYNC_STEPS when the
		// extra is absent; only the check and transfer branches use it.
		String actionString = updateIntent.getAction();
		int nSteps = updateIntent.getIntExtra("net.allenia.safewallet.DEFAULT_SYNC_STEPS_FIELD",
				SafeWalletService.DEFAULT_SYNC_STEPS);
		boolean bReturnValue = true;

		if (actionString.equals("DROPBOX_UPDATE_LOGIN_START")) {
			ShowCancelButton();
			m_SyncStepTitle.setText( getString(R.string.dropbox_sync_login_title) );
			m_SyncStepMessage.setText( getString(R.string.dropbox_sync_login_message) );
			m_ProgressBar.setProgress(++m_SyncStepsCounter);
		} else if (actionString.equals("DROPBOX_UPDATE_CHECK_FOR_UPDATES_START")) {
			m_SyncStepTitle.setText( getString(R.string.dropbox_sync_checking_files_title) );
			m_SyncStepMessage.setText( getString(R.string.dropbox_sync_checking_files_message) );
			// Set new steps count
			m_ProgressBar.setMax( (3 + nSteps - 1) );
			m_ProgressBar.setProgress(++m_SyncStepsCounter);
		} else if (actionString.equals("DROPBOX_UPDATE_DOWNLOADING_FILES_START")) {
			m_SyncStepTitle.setText( getString(R.string.dropbox_sync_downloading_files_title) );
			m_SyncStepMessage.setText( getString(R.string.dropbox_sync_downloading_files_message) );
			// Add the number of files we're expected to sync
			m_SyncStepsCounter += nSteps;
			m_ProgressBar.setProgress(m_SyncStepsCounter);
		} else if (actionString.equals("DROPBOX_UPDATE_UPLOADING_FILES_START")) {
			m_SyncStepTitle.setText( getString(R.string.dropbox_sync_uploading_files_title) );
			m_SyncStepMessage.setText( getString(R.string.dropbox_sync_uploading_files_message) );
			// Add the number of files we're expected to sync
			m_SyncStepsCounter += nSteps;
			m_ProgressBar.setProgress(m_SyncStepsCounter);
		} else if (actionString.equals("DROPBOX_UPDATE_SYNC_COMPLETE")) {
			m_SyncStepTitle.setText( getString(R.string.dropbox_sync_complete_title) );
			m_SyncStepMessage.setText( getString(R.string.dropbox_sync_complete_message) );
			// Filled to the maximum whatever the counter reached, since the transfer phases need
			// not add up to it.
			m_ProgressBar.setProgress(m_ProgressBar.getMax());
			HideCancelButton();
			finishActivityWithOnTimer(FINISH_ACTIVITY_DELAY);
		} else if (actionString.equals("DROPBOX_SYNC_ERROR")) {
			m_SyncStepTitle.setText( getString(R.string.dropbox_sync_error_title) );
			// Add the error message
			m_SyncStepMessage.setText( updateIntent.getExtras().getString("net.allenia.safewallet.DROPBOX_SYNC_ERROR_FIELD") );
			m_ProgressBar.setProgress(0);
			HideCancelButton();
			finishActivityWithOnTimer(FINISH_ACTIVITY_DELAY);
		} else if (actionString.equals("DROPBOX_UPDATE_CANCEL_COMPLETE")) {
			m_SyncStepTitle.setText( getString(R.string.dropbox_sync_cancel_title) );
			m_SyncStepMessage.setText( getString(R.string.dropbox_sync_cancel_message) );
			// Unlike completion and error, cancel closes the screen at once, without the delay.
			m_ProgressBar.setProgress(0);
			HideCancelButton();
			finish();
		} else
			bReturnValue = false;

		return bReturnValue;
	}

	/**
	 * The screen can therefore be left only through the finish calls in HandleDropboxSyncIntnet,
	 * after completion, error or cancel.
	 */
	@Override
	public void onBackPressed() {
		// Back navigation is disabled on this screen
	}// onBackPressed

	@Override
	public void onClick(View v) {
	}// onClick

	@Override
	protected void onResume() {
		super.onResume();
		updateDropboxState();
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registrations in onCreate; this one call removes the receiver for all
		// seven actions.
		unregisterReceiver(safewalletBoardcastReceiver);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	private void updateDropboxState() {
		// Reads the use_dropbox preference on every resume, and defaults to false when it has
		// never been set.
		use_dropbox = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("use_dropbox", false);
	}

	protected void alertbox(String title, String mymessage) {
		new AlertDialog.Builder(this).setMessage(mymessage).setTitle(title).setCancelable(true).show();
	}// alertbox

	/**
	 * Resolves both string resources and passes them to the String overload, which shows a
	 * cancelable dialog.
	 */
	private void alertbox(int idTitle, int idMessage) {
		String title = getResources().getString(idTitle);
		String message = getResources().getString(idMessage);
		alertbox(title, message);
	}// alertbox

}
