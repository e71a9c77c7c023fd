/*
 * Runs as a background intent service that handles two jobs: an inactivity timer that broadcasts a
 * lock request, and two-way syncing of wallet files with a Dropbox folder. onHandleIntent
 * dispatches each intent by its action. A sync logs in, then lists the remote folder into
 * m_dropboxFileList. It then walks the local wallets and the leftover remote entries, downloading
 * or uploading by comparing modification dates. Progress and errors leave the service as
 * broadcasts, while failures outside a sync surface as toasts posted to the main thread. Static
 * flags shared by all instances stop a second sync from starting over a running sync or delete,
 * and let other components request cancellation, which each sync stage checks before doing work.
 */
package net.allenia.safewallet.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.dropbox.client.DropboxAPI;
import com.dropbox.client.DropboxAPI.Entry;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import net.allenia.safewallet.WalletFile;
import net.allenia.safewallet.WalletLib;
import net.allenia.safewallet.st.R;
import net.allenia.safewallet.utils.SafeWalletUtils;
import net.allenia.safewallet.views.SafeWalletApplication;

public class SafeWalletService extends IntentService implements SharedPreferences.OnSharedPreferenceChangeListener {
	private DropboxAPI.Config m_dropboxConfig = null;
	private DropboxAPI m_dropboxAPI;
	/**
	 * Remote wallet files keyed by file name. buildDropboxFileList fills it and processFileList
	 * consumes it, removing each entry once it is handled.
	 */
	private HashMap<String,Entry> m_dropboxFileList;
	static public final String TOUCH_TIMEOUT_TIMER = "TOUCH_TIMEOUT_TIMER";
	static public final String LOCK_SAFEWALLET_BROADCAST = "CLOSE_SAFEWALLET";
	static public final String TIMEOUT_LENGTH = "TIMEOUT_LENGTH";
	static public final String REFRESH_WALLETS_BROADCAST = "REFRESH_WALLETS_BROADCAST";
	
	static public final String KILL_SAFEWALLET = "KILL_SAFEWALLET";
	static public final String STOP_TIMEOUT_TIMER = "STOP_TIMEOUT_TIMER";
	static public final String DROPBOX_DELETE_WALLET = "DELETE_WALLET";
	static public final String DROPBOX_SYNC = "DROPBOX_SYNC";
	static public final String DROPBOX_SYNC_WITH_UPDATES = "DROPBOX_SYNC_WITH_UPDATES";
	static private final String DROPBOX_CALL_WARPPER = "dropbox";
	static private final int DROPBOX_LISTING_FILE_LIMIT = 50;	
	static public final String DROPBOX_CATEGORY = "DROPBOX_CATEGORY";
	static public final String DROPBOX_CACHE = "DROPBOX_CACHE";
	static public final String DROPBOX_UPDATE_ERROR_FIELD = "net.allenia.safewallet.DROPBOX_SYNC_ERROR_FIELD";
	static public final String DROPBOX_UPDATE_LOGIN_START = "DROPBOX_UPDATE_LOGIN_START";
	static public final String DROPBOX_UPDATE_CANCEL_COMPLETED = "DROPBOX_UPDATE_CANCEL_COMPLETE";
	static public final String DROPBOX_UPDATE_DELETE_COMPLETED = "DROPBOX_UPDATE_DELETE_COMPLETE";
	static public final String DROPBOX_UPDATE_SYNC_ERROR = "DROPBOX_SYNC_ERROR";
	static public final String DROPBOX_UPDATE_CHECKING_FILES_START = "DROPBOX_UPDATE_CHECK_FOR_UPDATES_START";
	static public final String DROPBOX_UPDATE_DOWNLOADING_FILES_START = "DROPBOX_UPDATE_DOWNLOADING_FILES_START";
	static public final String DROPBOX_UPDATE_UPLOADING_FILES_START = "DROPBOX_UPDATE_UPLOADING_FILES_START";
	static public final String DROPBOX_UPDATE_SYNC_COMPLETE = "DROPBOX_UPDATE_SYNC_COMPLETE";
	static public final int DROPBOX_SYNC_STEPS = 4;
	static private final String DROPBOX_DATE_FORMAT = "EEE, d MMM yyyy HH:mm:ss Z";
	
	static public final String DEFAULT_SYNC_STEPS_FIELD = "net.allenia.safewallet.DEFAULT_SYNC_STEPS_FIELD";

	static public final int DEFAULT_SYNC_STEPS = 1;
	static private final int METHOD_SUCCESS = 1;
	static private final int METHOD_CANCELLED = 2;
	static private final int METHOD_FAILED = -1;
 	/**
 	 * httpCode that createFolder returns when the sync folder is already there. The folder check
 	 * passes it back as a distinct result, so buildDropboxFileList knows there may be files to
 	 * list.
 	 */
 	static private final int DROPBOX_FILE_ALREADY_EXISTS = 403;
	/**
	 * Set while a sync or a Dropbox delete is in progress; handleDropBoxSyncWithUpdatesIntent
	 * returns at once when it is set.
	 */
	private static boolean dropbox_mutex = false;
	

	private Handler mHandler;
	private static final String CONSUMER_KEY = "YOUR_CONSUMER_KEY";
	private static final String CONSUMER_SECRET = "YOUR_CONSUMER_SECRET";
	private static final String SAFE_WALLET_WALLETS = "/SafeWallet Wallets/";
	private static boolean mDropboxSyncRunning = false;
	/**
	 * Raised by stopSync from another component and cleared when the sync ends; each sync stage
	 * tests it and returns METHOD_CANCELLED.
	 */
	private static boolean mCancelSyncRequest = false;
	private static final String TAG = "SafeWalletService_DropboxCall";
	/**
	 * Static, so the timer thread and its tasks outlive any one service instance, and a later
	 * TOUCH_TIMEOUT_TIMER intent can cancel tasks scheduled by an earlier one.
	 */
	private static Timer tmr = new Timer();
	private static TimerTask tmrTimeoutTask = null;
	private static TimerTask tmrPromptTimeoutTask = null;
	public SafeWalletService(){
		super("SafeWalletService");
	}
	

	public void onCreate()
	{
		super.onCreate();
		m_dropboxAPI = ((SafeWalletApplication) getApplication()).getDropboxApi();
		// Created in onCreate, which runs on the main thread, so this Handler posts to the main
		// looper.
		mHandler = new Handler();
	}

	@Override
	protected void onHandleIntent(Intent intent) {			
		// IntentService delivers intents one at a time on a single worker thread, so a long sync
		// delays any timer or delete intents queued behind it.
		String intentAction = intent.getAction();		
		if(intentAction.equals(TOUCH_TIMEOUT_TIMER))
		{
			handleTouchTimerIntent(intent);
		}
		else if(intentAction.equals(DROPBOX_SYNC_WITH_UPDATES))
		{
			handleDropBoxSyncWithUpdatesIntent();
		}
		else if(intentAction.equals(KILL_SAFEWALLET))
		{
			onSafeWalletTimeout();
		}
		else if(intentAction.equals(STOP_TIMEOUT_TIMER))
		{
			stopTimer();
		}		
		else if(intentAction.equals(DROPBOX_DELETE_WALLET))
		{
			this.deleteWallet(intent.getStringExtra("walletpath"));			
		}
		else if(intentAction.equals("DROPBOX_UPLOAD_WALLET"))
		{
			try {
				// The wallet is looked up by the file-name part of walletpath in the library's
				// name-keyed map, and is uploaded only if a login succeeds.
				if(this.loginToDropbox())
					this.uploadFileWithUpdates(WalletLib.getWalletLib().getWalletListAsHashMap().get(new File(intent.getStringExtra("walletpath")).getName()));
			} catch (Exception e) {
				Log.e(TAG, "Dropbox upload failed", e);
			}
		}
	}
	
	
	/* Timers Manangement */
	protected void handleTouchTimerIntent(Intent intent) {
	    // Pending lock and prompt tasks are cancelled first, so each touch restarts the countdown
	    // instead of adding another one; purge then drops the cancelled tasks from the timer
	    // queue.
	    if (tmrTimeoutTask != null) {
	        tmrTimeoutTask.cancel();
	    }
	    if (tmrPromptTimeoutTask != null) {
	        tmrPromptTimeoutTask.cancel();
	    }
	    tmr.purge();
	    tmrTimeoutTask = new TimerTask() {
	      @Override
	      public void run() {
	        onSafeWalletTimeout();
	      }
	    };
	    // Timeout is in seconds and defaults to 180 when the extra is absent; schedule takes
	    // milliseconds.
	    long timeoutLength = intent.getLongExtra(TIMEOUT_LENGTH, 180);
	    tmr.schedule(tmrTimeoutTask, timeoutLength * 1000);

	    // A warning toast is scheduled ten seconds before the lock, but only for timeouts of at
	    // least 30 seconds; for 60 the prompt fires at 50 s and the lock at 60 s.
	    if (timeoutLength >= 30) {
	    	tmrPromptTimeoutTask = new TimerTask() {
	    		@Override
	    		public void run() {
	    			onPromptTimeout();
	    		}
	    	};
	    	tmr.schedule(tmrPromptTimeoutTask, (timeoutLength - 10) * 1000);
	    }
	}
	
	protected void onPromptTimeout() {
		showToast(this, this.getResources().getString(R.string.prompt_timeout), Toast.LENGTH_SHORT);
	}
	
	/******************************************/
	/* Sync Methods */
	protected void handleDropBoxSyncWithUpdatesIntent() 
	{
		// If either flag is set, a sync or delete is already underway, so this request is dropped
		// rather than queued.
		if(mDropboxSyncRunning || SafeWalletService.isDropbox_mutex())
		{
			return;
		}
		else
		{
			SafeWalletService.setDropbox_mutex(true);
			mDropboxSyncRunning = true;
		}
		try {					
			Log.i(TAG,"starting drop box sync");
			// Stages run in order: login, list, process. Each returns METHOD_SUCCESS,
			// METHOD_CANCELLED or METHOD_FAILED, and anything but success stops the chain without
			// the completion broadcast.
			int nResultCode = this.loginToDropboxUpdateUI();
			if(nResultCode == METHOD_SUCCESS)
			{	
				nResultCode = this.buildDropboxFileList();				
				if(nResultCode == METHOD_SUCCESS)
				{
					nResultCode = this.processFileList();				
					if(nResultCode != METHOD_SUCCESS)
					{
						return;
					}					
					Log.i(TAG,"dropbox sync finished");
					this.sendSyncResponseIntent(SafeWalletService.DROPBOX_UPDATE_SYNC_COMPLETE);
				}
			}
		} 
		catch(Exception e) 
		{			
			// Any exception, such as a date parse failure or an I/O error during a transfer,
			// becomes one error broadcast carrying the exception class and message.
			sendUpdateErrorIntent("Excpetion caught: " + e.getClass().toString() + " caused "+ e.getMessage());			
		}
		finally
		{
			// The finally block runs on every exit, including the early returns, so the flags are
			// always cleared. A requested cancel is acknowledged even if the sync had already
			// reached its end.
			if(mCancelSyncRequest)
			{
				this.sendSyncResponseIntent(SafeWalletService.DROPBOX_UPDATE_CANCEL_COMPLETED);
			}
			mDropboxSyncRunning = false;
			mCancelSyncRequest = false;
			SafeWalletService.setDropbox_mutex(false);
		}
	}
	
	public static boolean isRunningSync()
	{
		return mDropboxSyncRunning;
	}
	
	public static void stopSync()
	{
		SafeWalletService.mCancelSyncRequest = true;
	}
	
	/**
	 * Steps tells receivers how far to advance a progress indicator for this stage; the
	 * one-argument overload uses DEFAULT_SYNC_STEPS of 1.
	 */
	protected void sendSyncResponseIntent(String intentAction, int Steps)
	{
		Intent updateIntent = new Intent(intentAction);
		updateIntent.putExtra(DEFAULT_SYNC_STEPS_FIELD, Steps);
		this.sendBroadcast(updateIntent);			
	}
	
	protected void sendSyncResponseIntent(String intentAction)
	{
		sendSyncResponseIntent(intentAction,DEFAULT_SYNC_STEPS);
	}

	/**
	 * Errors go both to the log and to listeners as DROPBOX_UPDATE_SYNC_ERROR, with the text under
	 * DROPBOX_UPDATE_ERROR_FIELD.
	 */
	private void sendUpdateErrorIntent(String errorMessage)
	{
		Log.e(TAG,errorMessage);
		Intent updateIntent = new Intent(SafeWalletService.DROPBOX_UPDATE_SYNC_ERROR);
		updateIntent.putExtra(SafeWalletService.DROPBOX_UPDATE_ERROR_FIELD, errorMessage);
		this.sendBroadcast(updateIntent);
	}
	
	
	
	
	
	
	/**
	 * Login used during a sync, reporting through broadcasts rather than toasts. A session that is
	 * already authenticated is reused; otherwise the stored access key and secret are exchanged
	 * for a session, and an authStatus of 1 counts as success.
	 */
	private int loginToDropboxUpdateUI() 
	{
		if(mCancelSyncRequest)
			return METHOD_CANCELLED;
			
		Log.d(TAG,"logging into dropbox");
		this.sendSyncResponseIntent(SafeWalletService.DROPBOX_UPDATE_LOGIN_START);
		
	  if(m_dropboxAPI.isAuthenticated())
	  {
		  return METHOD_SUCCESS;
	  }
	  		
		SharedPreferences prefs = getSharedPreferences("dropbox_prefs", MODE_PRIVATE);
		String key = prefs.getString("DROPBOX_ACCESS_KEY", null);
		String secret = prefs.getString("DROPBOX_ACCESS_SECRET", null);					
		// Only the key is tested, so a stored key with a null secret still reaches
		// authenticateToken.
		if(key == null)
		{
			this.sendUpdateErrorIntent("Access token is null, enter dropbox account details");			
			return METHOD_FAILED;
		}
		DropboxAPI.Config dropboxConfig = getConfig();	
		DropboxAPI.Config loginConfig = m_dropboxAPI.authenticateToken(key, secret, dropboxConfig);
		if(loginConfig.authStatus == 1)
		{
			Log.d(TAG, "Logged Into Dropbox");
			return METHOD_SUCCESS;
		}
		else
		{
			m_dropboxAPI.deauthenticate();
			this.sendUpdateErrorIntent("Error logging into dropbox, Status: 2");										
		}
		return METHOD_FAILED;
	}
	
	/**
	 * Returns METHOD_SUCCESS when the folder was created and DROPBOX_FILE_ALREADY_EXISTS when it
	 * was already there. Any other error or a null entry gives METHOD_FAILED, and a pending cancel
	 * gives METHOD_CANCELLED before any call is made.
	 */
	public int checkForDropboxDirectoryAndCreateIfDoesntExist()
	{		
		if(mCancelSyncRequest)
			return METHOD_CANCELLED;
		Log.d(TAG,"checking or reating dropbox directory");
		Entry SafeWalletDir = m_dropboxAPI.createFolder(DROPBOX_CALL_WARPPER, SAFE_WALLET_WALLETS); 
		if((SafeWalletDir == null) ||  (SafeWalletDir.isError() && SafeWalletDir.httpCode != DROPBOX_FILE_ALREADY_EXISTS))
		{
			this.sendUpdateErrorIntent("checking safewallet folder or creating it failed, dropbox error "+ ((SafeWalletDir != null)? SafeWalletDir.httpCode + " " + SafeWalletDir.httpReason : " returned null Entry"));
			return METHOD_FAILED;
		}
		return SafeWalletDir.isError() ? SafeWalletDir.httpCode : METHOD_SUCCESS;
	}
	
	private int processFileList() throws Exception {
		Log.d(TAG,"dropbox sync - processing file list");
		boolean bFoundInDropbox;
		int nStepsToUpdate;
		String currentFileName;
		Date DropboxFileModified;
		int compareLastModified ;
		int result;
		// The checking-stage broadcast uses local plus remote counts as its step total, so a file
		// on both sides counts twice: 3 local and 2 remote with one shared gives 5.
		int nFileCount = WalletLib.getWalletLib().getWalletList().size() + m_dropboxFileList.size();
		
		sendSyncResponseIntent(SafeWalletService.DROPBOX_UPDATE_CHECKING_FILES_START, nFileCount);
		
		Enumeration<WalletFile> e = WalletLib.getWalletLib().getWalletList().elements();
		while(e.hasMoreElements())
		{
			if(mCancelSyncRequest)
				return METHOD_CANCELLED;						
			WalletFile localWalletFile = e.nextElement();
			currentFileName = localWalletFile.getFileName();
			bFoundInDropbox = m_dropboxFileList.containsKey(currentFileName);
			compareLastModified = 0;
			if(bFoundInDropbox)
			{
				// Dropbox dates are parsed with Locale.US, so English day and month names parse
				// whatever the device locale is.
				DropboxFileModified = (new SimpleDateFormat(DROPBOX_DATE_FORMAT,Locale.US)).parse(m_dropboxFileList.get(currentFileName).modified); 
				compareLastModified = DropboxFileModified.compareTo(localWalletFile.getModified());
			}			
			// compareLastModified stays 0 for files missing remotely, so the upload branch tests
			// bFoundInDropbox separately. Equal dates mean nothing is transferred.
			if(compareLastModified > 0)//dropboxdate > local file date
			{
				this.sendSyncResponseIntent(SafeWalletService.DROPBOX_UPDATE_DOWNLOADING_FILES_START, 2);	
				result = this.downloadFileWithUpdates(localWalletFile.getFilePath(), m_dropboxFileList.get(currentFileName));
				if(result != METHOD_SUCCESS)
					return result;
			}			
			else if(!bFoundInDropbox || compareLastModified < 0)
			{		
				this.sendSyncResponseIntent(SafeWalletService.DROPBOX_UPDATE_UPLOADING_FILES_START, 2);
				result = this.uploadFileWithUpdates(localWalletFile);				
				if(result != METHOD_SUCCESS)
					return result;
			}
			// Handled names are removed, so the second loop sees only files that exist remotely
			// but not in the local wallet list.
			if(bFoundInDropbox)
				m_dropboxFileList.remove(currentFileName);
		}
		// nStepsToUpdate counts entries passed since the last download, so the next download
		// broadcast covers them. Skipping two entries and then downloading sends 3; the counter
		// then resets to 0, and the increment makes it 1.
		nStepsToUpdate = 1;
		Iterator<Entry> it = m_dropboxFileList.values().iterator();
		while(it.hasNext())
		{
			if(mCancelSyncRequest)
				return METHOD_CANCELLED;			
			Entry currentDropboxFile = it.next();
			File newLocalFile = new File(WalletLib.getWalletLib().getWalletsDir(),currentDropboxFile.fileName());
			// Entries whose local path does not resolve directly inside its stated parent are
			// dropped without being downloaded.
			if(!isDirectChildOfParent(newLocalFile))
			{
				it.remove();
				continue;
			}
			// A local file that already exists but is absent from the wallet list is left
			// untouched.
			if(!newLocalFile.exists())
			{
				this.sendSyncResponseIntent(SafeWalletService.DROPBOX_UPDATE_DOWNLOADING_FILES_START, nStepsToUpdate);	
				result = this.downloadFileWithUpdates(newLocalFile.getAbsolutePath(), currentDropboxFile);
				if(result != METHOD_SUCCESS)
					return result;
				nStepsToUpdate = 0;
			}
			it.remove();
			++nStepsToUpdate;
		}
		return METHOD_SUCCESS;
	}
	
	/**
	 * Compares the canonical parent of the resolved file with the canonical form of its stated
	 * parent. A file that is a symbolic link into another directory gives different parents and
	 * fails, and so does a path with no parent.
	 */
	private boolean isDirectChildOfParent(File file) throws java.io.IOException {
		File absolute = file.getAbsoluteFile();
		File parent = absolute.getParentFile();
		if(parent == null)
			return false;
		File canonicalParent = absolute.getCanonicalFile().getParentFile();
		return canonicalParent != null && canonicalParent.equals(parent.getCanonicalFile());
	}
	
	/**
	 * Streams the remote file into a .tmp sibling, then swaps it in by deleting the target and
	 * renaming the temp file over it. The finally block deletes the temp file, which after a
	 * rename no longer exists, so only a partial download is removed.
	 */
	private int downloadFileWithUpdates(String localFilePath, Entry dropboxFile) throws Exception {
		if(mCancelSyncRequest)
			return METHOD_CANCELLED;
	    DropboxAPI.FileDownload fd;
		BufferedInputStream br = null;
		BufferedOutputStream bw = null;
		File tempFile = null;
		try
		{
			tempFile = new File(localFilePath + ".tmp");
			if(!tempFile.exists())
				tempFile.createNewFile();
			
			fd = m_dropboxAPI.getFileStream(DROPBOX_CALL_WARPPER,dropboxFile.path , null);
			br = new BufferedInputStream(fd.is);
			FileOutputStream fileOut = new FileOutputStream(tempFile);
			bw = new BufferedOutputStream(fileOut);
		    byte[] buffer = new byte[4096];
		    int read;		    		    
			while ((read = br.read(buffer)) > 0) 
				bw.write(buffer, 0, read);
			
			fileOut.getFD().sync();
			bw.close();
			File localFile = new File(localFilePath);
			localFile.delete();
			tempFile.renameTo(localFile);
			Date DropboxLastModifiedDate = (new SimpleDateFormat(DROPBOX_DATE_FORMAT, Locale.US)).parse(dropboxFile.modified);
			// Setting the local time to Dropbox's modified time makes the two compare equal on the
			// next sync, so the file is not sent back up.
			localFile.setLastModified(DropboxLastModifiedDate.getTime());							
			return METHOD_SUCCESS;
		}
		finally
		{
			if(bw != null)
				bw.close();
			if (br != null)
			    br.close();
			if(tempFile != null)
				tempFile.delete();
		}			
	}
	
	/**
	 * Uploads a wallet into the sync folder, then reads back its metadata. The server's modified
	 * time is copied onto the local file, and the revision and modified time are stored in the
	 * DROPBOX_CACHE preferences under the file name and the name plus _modified.
	 */
	private int uploadFileWithUpdates(WalletFile localWalletFile) throws Exception {		
		SharedPreferences walletHashes = this.getSharedPreferences(SafeWalletService.DROPBOX_CACHE ,MODE_PRIVATE);
		SharedPreferences.Editor editor = walletHashes.edit();		
		
		if(mCancelSyncRequest)
			return METHOD_CANCELLED;
		
		int result = checkForDropboxDirectoryAndCreateIfDoesntExist();//must sync directory exists
		// The folder check may report that the folder was created or already existed; both allow
		// the upload, while a failure or cancel is passed back.
		if(result == METHOD_SUCCESS || result == DROPBOX_FILE_ALREADY_EXISTS)
		{
			File localFile = new File(localWalletFile.getFilePath());
			// Empty or missing local files are skipped but reported as success, so the sync
			// carries on.
			if(localFile.length() == 0 || !localFile.exists())
			{				
				return METHOD_SUCCESS;
			}
			m_dropboxAPI.putFile(DROPBOX_CALL_WARPPER, SAFE_WALLET_WALLETS, localFile);
			Entry newlyUploadedDropboxFile = m_dropboxAPI.metadata(DROPBOX_CALL_WARPPER,SAFE_WALLET_WALLETS + localFile.getName(), DROPBOX_LISTING_FILE_LIMIT, null, true);
			if(newlyUploadedDropboxFile == null || newlyUploadedDropboxFile.isError())	
			{
				this.sendUpdateErrorIntent("dropbox error checking on uploaded file"+ ((newlyUploadedDropboxFile != null)? newlyUploadedDropboxFile.httpCode + " " + newlyUploadedDropboxFile.httpReason : " returned null Entry"));	
				return METHOD_FAILED;
			}
			//set file modified to dropbox file last modified date
			Date DropboxLastModifiedDate = (new SimpleDateFormat(DROPBOX_DATE_FORMAT,Locale.US)).parse(newlyUploadedDropboxFile.modified);
			localFile.setLastModified(DropboxLastModifiedDate.getTime());			
			editor.putLong(newlyUploadedDropboxFile.fileName(), newlyUploadedDropboxFile.revision);
			editor.putLong(newlyUploadedDropboxFile.fileName() + "_modified", localFile.lastModified());
			editor.commit();
			return METHOD_SUCCESS;
		}
		else
			return result;
	}


	/**
	 * Fills m_dropboxFileList from the sync folder listing. When the folder check reports it was
	 * just created, the list stays empty, since a new folder holds nothing to download.
	 */
	private int buildDropboxFileList() throws Exception{
		Log.d(TAG,"building dropbox file list");
		m_dropboxFileList = new HashMap<String, Entry>();
		int result = checkForDropboxDirectoryAndCreateIfDoesntExist();
		if(result == METHOD_FAILED || result == METHOD_CANCELLED)
		{
			return result;
		}
		else if (result != DROPBOX_FILE_ALREADY_EXISTS)
		{
			return METHOD_SUCCESS;
		}
		// Lists the folder with DROPBOX_LISTING_FILE_LIMIT as the listing limit, so the map can
		// hold no more entries than the server returns here.
		Entry safeWalletDirectory = m_dropboxAPI.metadata(DROPBOX_CALL_WARPPER,SAFE_WALLET_WALLETS, DROPBOX_LISTING_FILE_LIMIT, null, true);
		if(safeWalletDirectory == null || safeWalletDirectory.isError())
		{	
			this.sendUpdateErrorIntent("directory listing failed, dropbox error "+ ((safeWalletDirectory != null)? safeWalletDirectory.httpCode + " " + safeWalletDirectory.httpReason : " returned null Entry"));	
			return METHOD_FAILED;
		}
		m_dropboxFileList = new HashMap<String, Entry>();
		for(Entry file : safeWalletDirectory.contents)
		{			 											
			// entries that are not plain, non-empty files with a valid file name are skipped
			if(file == null || file.isError() || file.is_dir || file.size.length()==0 || !SafeWalletUtils.isValidFile(file.fileName()))
				continue;
			m_dropboxFileList.put(file.fileName(), file);			
		}			
		return METHOD_SUCCESS;
	}

	
	
	/**
	 * Removes the wallet's remote copy and its DROPBOX_CACHE entries, holding dropbox_mutex so a
	 * sync intent handled meanwhile is dropped. A failed delete shows a toast and leaves the cache
	 * entries in place.
	 */
	private void deleteWallet(String walletPath)
	{		
		if(!this.loginToDropbox())
			return;
		
		SharedPreferences walletHashes = this.getSharedPreferences(SafeWalletService.DROPBOX_CACHE ,MODE_PRIVATE);
		SharedPreferences.Editor editor = walletHashes.edit();
		
		SafeWalletService.setDropbox_mutex(true);
		File localWallet = new File(walletPath);
		Entry deleted = m_dropboxAPI.delete(DROPBOX_CALL_WARPPER, SAFE_WALLET_WALLETS + localWallet.getName());
		if(deleted == null || deleted.isError())
		{
			showToast(this, "Error deleting the wallet from dropbox", Toast.LENGTH_SHORT);
			SafeWalletService.setDropbox_mutex(false);
			return;
		}
		editor.remove(localWallet.getName());
		editor.remove(localWallet.getName() + "_modified");
		editor.commit();
		this.sendSyncResponseIntent(DROPBOX_UPDATE_DELETE_COMPLETED);
		SafeWalletService.setDropbox_mutex(false);		
	}
	
	/***** END SYNC METHODS ******/
	
	
	
	

	
	
	private void stopTimer() {
		// Cancels both tasks without scheduling new ones, so no lock happens until a later
		// TOUCH_TIMEOUT_TIMER intent starts a new countdown.
		if (tmrTimeoutTask != null) {
			tmrTimeoutTask.cancel();
		}
		if (tmrPromptTimeoutTask != null) {
			tmrPromptTimeoutTask.cancel();
		}
	}

	/**
	 * Only broadcasts the lock request; the lock is carried out by whichever receiver handles it.
	 */
	private void onSafeWalletTimeout() {
		sendBroadcast(new Intent(LOCK_SAFEWALLET_BROADCAST));
	}

	
	/**
	 * Login used outside a sync. Unlike loginToDropboxUpdateUI, it checks for a stored key before
	 * reusing an existing session. It reports failure with a toast plus REFRESH_WALLETS_BROADCAST
	 * instead of a sync error broadcast.
	 */
	private boolean loginToDropbox() {
		SharedPreferences prefs = getSharedPreferences("dropbox_prefs", MODE_PRIVATE);
		String key = prefs.getString("DROPBOX_ACCESS_KEY", null);
		String secret = prefs.getString("DROPBOX_ACCESS_SECRET", null);					
		if(key == null)
		{
			Log.i("Dropbox","dropbox key is null");
			showToast(this, "Access token is null, enter dropbox account details", Toast.LENGTH_SHORT);
			this.sendBroadcast(new Intent(REFRESH_WALLETS_BROADCAST));
			return false;
		}
		
		if(m_dropboxAPI.isAuthenticated())
		 return true;
		
		DropboxAPI.Config dropboxConfig = getConfig();
		DropboxAPI.Config loginConfig = m_dropboxAPI.authenticateToken(key, secret, dropboxConfig);
		if(loginConfig.authStatus == 1)
		{
			Log.i("Dropbox", "Logged Into Dropbox");
			return true;
		}
		else
		{
			showToast(this, "Error logging into dropbox", Toast.LENGTH_SHORT);
			Log.e("Dropbox", "Error logging into dropbox, Status: 2");										
			m_dropboxAPI.deauthenticate();
			this.sendBroadcast(new Intent(REFRESH_WALLETS_BROADCAST));
		}
		return false;
	}
	
	
	/**
	 * Built once per service instance and cached, so later logins reuse the same config with the
	 * consumer credentials, API servers and port 443.
	 */
	protected DropboxAPI.Config getConfig()
	{
		if (m_dropboxConfig == null) {
			m_dropboxConfig = m_dropboxAPI.getConfig(null, false);
			m_dropboxConfig.consumerKey = CONSUMER_KEY;
			m_dropboxConfig.consumerSecret = CONSUMER_SECRET;
			m_dropboxConfig.server = "api.dropbox.com";
			m_dropboxConfig.contentServer = "api-content.dropbox.com";
			m_dropboxConfig.port = 443;
		}
		return m_dropboxConfig;
	}

	
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Preference changes are ignored.
		return;
	}

	/**
	 * @param b the dropbox_mutex to set
	 */
	private static void setDropbox_mutex(boolean b) {
		dropbox_mutex = b;
	}

	/**
	 * @return the dropbox_mutex
	 */
	public static boolean isDropbox_mutex() {
		return dropbox_mutex;
	}

	
	private void showToast(final Context ctx, final String text, final int length)
	{
		
		// Toasts are posted through mHandler because Toast needs a looper thread, and callers here
		// run on the IntentService worker thread or the timer thread.
		mHandler.post(new Runnable() {
			
			public void run() {				
				Toast.makeText(ctx, text, length).show();
			}
		});
	}
}
