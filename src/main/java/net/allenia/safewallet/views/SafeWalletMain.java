/*
 * Hosts the wallet library screen, which lists stored wallets, lets the user open, create, sync or
 * delete them, and gates the app behind a trial and registration check. onCreate registers a
 * broadcast receiver, reads Dropbox and promo preferences, loads the wallet list and picks one of
 * two layouts. refresh() later switches between those layouts as wallets appear or vanish. Opening
 * a wallet runs through a password activity, then CDataManager loads it, and a browse activity is
 * launched. When browsing returns, the wallet is locked. Sub-activities report back through
 * onActivityResult, keyed by the request codes declared on the class.
 */
package net.allenia.safewallet.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Vector;

import net.allenia.safewallet.AboutLinks;
import net.allenia.safewallet.CDataManager;
import net.allenia.safewallet.EAppErrors;
import net.allenia.safewallet.WalletFile;
import net.allenia.safewallet.WalletLib;
import net.allenia.safewallet.services.SafeWalletService;
import net.allenia.safewallet.st.R;

public class SafeWalletMain extends Activity implements
	OnClickListener, OnItemClickListener
{
	/**
	 * Preference key holding the epoch-millisecond time the empty-library screen was first shown;
	 * runPromoIfNeeded reads it, and 0 means never recorded.
	 */
	private final static String NO_WALLETS_EVENT_DATE = "NoWalletsEventDate";
	private final static String PROMO_SHOWN = "Promo_2_8";
	private static final String TAG = "SafeWalletMainActivity";
	/**
	 * Request codes passed to startActivityForResult; onActivityResult switches on them to decide
	 * what to do when each sub-activity returns.
	 */
	private static final int ASK_FOR_PASSWORD = 1;
	private static final int SYNC_REQUEST = 2;
	private static final int NEW_WALLET_REQUEST = 3;
	private static final int SHOW_PREFERENCES = 4;
	private static final int BROWSE_WALLET = 5;
	private static final int DROPBOX_ACCOUNT_SETUP = 6;
	/**
	 * Static, so once the user presses Continue on the trial prompt, it stays suppressed for every
	 * later instance in the same process.
	 */
	private static boolean didShowTrialMessage = false;
	/**
	 * Row index chosen from the context menu, kept here so the delete dialog's button handlers can
	 * read it after the dialog returns.
	 */
	private static int nWalletToDelete;
	
	/**
	 * Set by the constructor, so getInst returns the most recently constructed activity, or null
	 * before any is created.
	 */
	private static SafeWalletMain inst;
	
	private boolean m_useDropbox = false;
	/**
	 * Guards the one-time auto-open of the last wallet; askForUserPassword also sets it, so a
	 * manual open prevents a later automatic one.
	 */
	private boolean didTryFirstAutoOpen = false;
	/**
	 * While true, tapping a list row shows a "syncing" toast instead of opening the wallet; the
	 * broadcast receiver clears it.
	 */
	private boolean lockOpen = false;
	private WalletLibAdapter adapter;
	private AboutLinks mRegistration;
	private boolean mShownPromo = false;
	private SharedPreferences mPrefs = null;
	
    public SafeWalletMain()
    {
    	inst = this;
    }
    
    public static SafeWalletMain getInst()
    {
    	return inst;
    }

    private Vector<WalletFile> wallets = null;
    private AboutLinks registration = new AboutLinks(this);
    
    /**
     * Reacts to the two wallet-change actions registered in onCreate by reloading the list,
     * clearing the open lock and progress spinner, and then trying the auto-open.
     */
    public BroadcastReceiver safewalletBoardcastReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().equals("REFRESH_WALLETS_BROADCAST")
					|| intent.getAction().equals("DROPBOX_UPDATE_SYNC_COMPLETE"))
			{
				refresh();
				lockOpen = false;
				setProgressBarIndeterminate(false);
				setProgressBarIndeterminateVisibility(false);
				tryOpenLastWallet();
				
			}
		}
	};
	
	@Override
    public void onCreate(Bundle savedInstanceState)
    {   	
        super.onCreate(savedInstanceState);
        // The window feature must be requested before any setContentView call, which is why it
        // comes before the layout is chosen below.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        
        registerReceiver(safewalletBoardcastReceiver,
				new IntentFilter("REFRESH_WALLETS_BROADCAST"));
        
		registerReceiver(safewalletBoardcastReceiver,
				new IntentFilter("DROPBOX_UPDATE_SYNC_COMPLETE"));
		
        // With no valid key, the remaining trial days decide the path: a positive count shows a
        // dismissible prompt, while zero or less alerts, opens registration and finishes the
        // activity.
        if (!registration.verifyKey(this))
        {
        	int left = registration.getTrialDays(this);
        	
        	if (left > 0)
        	{
        		String message = "This is a trial version, ";
        		message += left + " ";
        		message += getResources().getString(R.string.register_trial_post);
        		showRegisterPrompt("Trial", message);
        	}
        	else
        	{
        		// alert on screen that trial ended
        		alertbox("Trial", "Your trial time has ended");
        		showRegister();
        		finish();
        	}
        }
        
        // mPrefs must be loaded here, before updateDropboxState and the promo helpers, which all
        // read it.
        mPrefs = PreferenceManager.getDefaultSharedPreferences( getBaseContext() );
		mShownPromo = mPrefs.getBoolean( PROMO_SHOWN, false );
		
		updateDropboxState();
		
        if (m_useDropbox)
        {
        	doDropboxSync();
        }
        
        // An IOException from reading the list leaves wallets null and returns before any layout
        // is set.
        try
		{
			wallets = WalletLib.getWalletLib().getWalletList();
		}
		catch (IOException e)
		{
			alertbox("Error", "Cannot access external storage");
			return;
		}
		
        // An empty list selects the no-wallets layout with create and sync buttons; otherwise the
        // list layout is used.
        if (wallets.isEmpty())
        {
        	ThereAreNoWallets();
        }
        else
        {
        	thereAreWallets();
        }
    }
    
    @Override
    protected void onResume()
    {
    	super.onResume();
   	
    	// Re-reads use_dropbox on return, because the preference screen or the sync dialog may
    	// have changed it.
    	updateDropboxState();
    }
    
    @Override
	protected void onDestroy()
	{
    	unregisterReceiver(safewalletBoardcastReceiver);
    	
    	// When Dropbox is in use, leaving the activity starts the service with a sync-with-updates
    	// action.
    	if (m_useDropbox)
		{
			Intent dropboxSyncIntent = new Intent(this,
					SafeWalletService.class);
			dropboxSyncIntent.setAction("DROPBOX_SYNC_WITH_UPDATES");
			
			startService(dropboxSyncIntent);
		}
		
		super.onDestroy();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	private void updateDropboxState()
	{
		m_useDropbox = mPrefs.getBoolean( "use_dropbox", false );
	}
    
    /**
     * Used by the Dropbox menu item: with Dropbox enabled it opens the sync screen, otherwise it
     * falls back to the one-time auto-open of the last wallet.
     */
    private void tryDropboxDownload()
    {
		if (m_useDropbox)
		{
			Intent dropboxIntent = new Intent(this, DropboxSyncView.class);
			startActivity(dropboxIntent);
		}
		else
		{
			tryOpenLastWallet();
		}
    }
    
    /**
     * Builds the empty-library screen. Each button's text is HTML, with a bold title and small
     * message split by a line break, so single-line mode is turned off for it to wrap.
     */
    private void ThereAreNoWallets()
    {
		setContentView( R.layout.no_wallets );
		Button btnCreate = (Button) findViewById(R.id.no_wallets_create_wallet_button);
		Button btnSync = (Button) findViewById(R.id.no_wallet_sync_button);
		// multi-line button text with custom line spacing
		btnCreate.setSingleLine(false);
		// Adds 0.5 px to 1.2 times the normal line height, spacing the title and message lines
		// apart.
		btnCreate.setLineSpacing(.5f, 1.2f);
		
		String text = "<b>" +
			getString(R.string.no_wallets_create_wallet_btn_title) +
			"</b><br /><small>" +
			getString(R.string.no_wallets_create_wallet_btn_message) +
			"</small>";
		
		btnCreate.setText(Html.fromHtml(text));
		btnCreate.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				createNewWallet();
			}
		});
		
		// then the other button
		btnSync.setSingleLine(false);
		btnSync.setLineSpacing(.5f, 1.2f);
		
		btnSync.setText(Html.fromHtml("<b>" + getString(R.string.no_wallets_sync_btn_title) +
			"</b><br /><small>" +
			getString(R.string.no_wallets_sync_btn_message) +
			"</small>"));
		
		btnSync.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showSyncOptionDialog();
			}
		});
		
		setupNoWalletDatesIfNeeded();
    }
    
	/**
	 * Stamps the current time only the first time the empty screen appears and only while the
	 * promo is still unshown; an existing stamp is never overwritten.
	 */
	private void setupNoWalletDatesIfNeeded()
	{
		if (!mShownPromo)
		{
			// if this is the first time it's been shown
			if( mPrefs.getLong(NO_WALLETS_EVENT_DATE, 0) == 0)
			{
				SharedPreferences.Editor editor = mPrefs.edit();
				editor.putLong(NO_WALLETS_EVENT_DATE, new Date().getTime());
				editor.commit();
			}
		}
	}
    
    private void doDropboxSync()
    {
    	Intent dropboxIntent = new Intent(this, DropboxSyncView.class);
		startActivity(dropboxIntent);
    }
    
	/**
	 * Shows the promo activity at most once; the flag is persisted under PROMO_SHOWN after launch.
	 * It fires at once if the empty-library date was never recorded, or once at least 10 days have
	 * passed since it was.
	 */
	private void runPromoIfNeeded()
	{
		if( !mShownPromo)
		{
			long lLastSeenNoWalletsState = mPrefs.getLong(NO_WALLETS_EVENT_DATE, 0);

			long nDays = 0;

			// The divisor is 86,400,000 ms per day, with integer division truncating. For example,
			// 9.9 days elapsed gives 9, so no promo, while 864,000,000 ms gives exactly 10, so the
			// promo shows.
			if (lLastSeenNoWalletsState != 0)
				nDays =
					(System.currentTimeMillis() - lLastSeenNoWalletsState) / (60 * 24 * 60 * 1000);

			if (lLastSeenNoWalletsState == 0 || (nDays >= 10))
			{
				Intent desktopSpeicalOffer = new Intent(this, PromoActivity.class);
				startActivity(desktopSpeicalOffer);

				SharedPreferences.Editor editor = mPrefs.edit();
				mShownPromo = true;
				editor.putBoolean(PROMO_SHOWN, mShownPromo);
				editor.commit();
			}
		}
	}
    
    /**
     * Called from onCreate and from refresh when the library goes from empty to non-empty. It
     * creates the adapter, and refresh treats a non-null adapter as "list layout is showing".
     */
    private void thereAreWallets()
    {
        setContentView(R.layout.wallet_library);
        
        ListView listView = (ListView) findViewById(R.id.ListView01);
        adapter = new WalletLibAdapter(this, R.layout.wallet_listitem, R.id.TextView01, wallets);
        listView.setAdapter(adapter);
        
        listView.setOnItemClickListener(this);
        // Long-pressing a row opens wallet_context_menu, which is handled in
        // onContextItemSelected.
        registerForContextMenu(listView);
        
        setTitle(R.string.wallets_lib);

        // The promo is checked only on the list screen, so it can fire after wallets exist.
        runPromoIfNeeded();
    }
    
    public void runDropboxSetupAndSync()
    {
    	Intent syncSetupIntent = new Intent(this, DropboxLoginView.class);
    	startActivityForResult(syncSetupIntent, DROPBOX_ACCOUNT_SETUP);
    }
    
    /**
     * Writes use_dropbox to the default preferences, which are the same store mPrefs reads, then
     * reloads m_useDropbox so later checks see the new value right away.
     */
    private void setupDropboxSyncPreference(Boolean value)
    {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( getBaseContext() );
		SharedPreferences.Editor prefEditor = prefs.edit();
		
		prefEditor.putBoolean("use_dropbox", value );
		prefEditor.commit();
		
		updateDropboxState();
    }
    
    protected void showSyncOptionDialog()
	{
		final AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		
		dlg.setTitle(getString(R.string.no_wallets_sync_dialog_title));
		dlg.setMessage(getString(R.string.no_wallets_sync_dialog_question));
		
		// Local sync turns Dropbox off before starting the sync screen, whose return triggers
		// refresh.
		dlg.setPositiveButton("Local\n Sync", new DialogInterface.OnClickListener()
		{
			
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				setupDropboxSyncPreference(false);
				sync();
			}
		});
		
		dlg.setNeutralButton("Dropbox\n Sync", new DialogInterface.OnClickListener()
		{
			
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Dropbox sync goes straight to the sync screen if Dropbox is already enabled.
				// Otherwise it enables the preference first and runs the login flow;
				// onActivityResult reverts the preference if login does not return RESULT_OK.
				if(m_useDropbox)
				{
					doDropboxSync();
				}
				else
				{
					setupDropboxSyncPreference(true);
					runDropboxSetupAndSync();
				}
			}
		});
		
		dlg.setNegativeButton("Cancel\nSyncing", new DialogInterface.OnClickListener()
		{
			
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				//do nothing
			}
		});
		
		dlg.show();
	}
    
	protected void alertbox(String title, String mymessage)
	{

		new AlertDialog.Builder(this).setMessage(mymessage).setTitle(title)
				.setCancelable(true).show();
	}

    
    /**
     * Resolves both string resources and shows the same cancelable, button-less dialog as the
     * string overload.
     */
    private void alertbox(int idTitle, int idMessage)
    {
    	String title   = getResources().getString(idTitle);
    	String message = getResources().getString(idMessage);
    	
    	alertbox( title, message );
    }
    
    /**
     * Does nothing once didShowTrialMessage is set. Only the Continue button sets it, so choosing
     * Register leaves the prompt able to appear again.
     */
    protected void showRegisterPrompt(String title, String mymessage)
    {
    	if( !didShowTrialMessage )
    	{
	    	AlertDialog.Builder dlg = new AlertDialog.Builder(
	    			this);
	    	
	    	dlg.setMessage(mymessage);
			dlg.setTitle(title);
			dlg.setCancelable(true);
			
			dlg.setNeutralButton(R.string.continue_btn,
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog,
								int which)
						{
							didShowTrialMessage = true;
						}
					});
	
			dlg.setPositiveButton(R.string.register,
					new DialogInterface.OnClickListener()
					{
	
						@Override
						public void onClick(DialogInterface dialog,
								int which)
						{
							showRegister();
						}
					});
			
			dlg.show();
		}
    }

    public void onClick(View v)
    {

    }

    /**
     * The position indexes the activity's wallets vector, which refresh reloads, so it matches the
     * list the adapter shows.
     */
    public void onItemClick(AdapterView<?> a, View v, int position, long id)
    {
    	if(lockOpen)
		{
			Toast.makeText( this, R.string.wallet_syncing, Toast.LENGTH_SHORT ).show();
		}
		else
			askForUserPassword(wallets.get(position).getFilePath());
    }
    
    // for the auto-open last wallet feature
    public void askForUserPassword(String fileName)
    {
    	// Marks the auto-open as used, so opening any wallet by hand also cancels a later
    	// automatic open.
    	didTryFirstAutoOpen = true;
    	Intent i = new Intent(this, CAskForPassword.class);
    	
    	// CAskForPassword is expected to hand back both "filename" and "password" extras, which
    	// the ASK_FOR_PASSWORD case reads.
    	i.putExtra("filename", fileName);
    	
    	startActivityForResult(i, ASK_FOR_PASSWORD);
    }
    
    public void sync()
    {
    	Intent i = new Intent(this, SyncView.class);
    	startActivityForResult(i, SYNC_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
    		Intent data)
    {
    	super.onActivityResult(requestCode, resultCode, data);

    	switch (requestCode)
    	{
    	// Creating a wallet and local sync both may change the files on disk, so either one
    	// reloads the library.
    	case NEW_WALLET_REQUEST:
    	case SYNC_REQUEST:
    		
    		refresh();
    		
    		break;

    	case ASK_FOR_PASSWORD:

    		// Any result other than cancel is treated as a password entry; data is read without a
    		// null check.
    		if (resultCode != RESULT_CANCELED)
    		{
    			String password;

    			try
    			{
    				password = data.getStringExtra("password");
    				// LoadWalletFromFile can return without throwing and still leave no open
    				// wallet, so the null check below is a separate failure path from the two
    				// catch blocks.
    				CDataManager.getInst().LoadWalletFromFile(
    						data.getStringExtra("filename"), password);
 
					if( CDataManager.getOpenWallet() == null )
					{
						Log.e( "SafeWalletMain", "ASK_FOR_PASSWORD, wallet is null, no exception");

						alertbox( R.string.error, R.string.error_opening_wallet);
					}
					else
					{
		    			Intent i = new Intent(this, BrowseWalletView.class);
		    			// The opened wallet becomes the current object before the browse screen
		    			// starts, and its path is saved so openLastWallet can offer it later.
		    			CDataManager.setCurrObject(CDataManager.getOpenWallet());

		    			Context applicationContext = getBaseContext();
		    			SharedPreferences prefs = PreferenceManager
		    					.getDefaultSharedPreferences(applicationContext);
		    			
		    			prefs.edit()
		    					.putString("last_opened_path",
		    							CDataManager.getOpenWallet().getFilePath())
		    					.commit();

		    			startActivityForResult(i, BROWSE_WALLET);
					}
    			}
    			catch (EAppErrors e)
    			{
					Log.e( "SafeWalletMain", "ASK_FOR_PASSWORD, wallet is null", e );

					alertbox( R.string.error, R.string.error_opening_eapperror);
    			}
    			catch (IOException e)
    			{
					Log.e( "SafeWalletMain", "ASK_FOR_PASSWORD, wallet is null", e );

					alertbox( R.string.error, R.string.error_opening_ioexception );
    			}
    		}
    		break;
    	case DROPBOX_ACCOUNT_SETUP:
    		
    		// On success, the preference is re-read and a Dropbox sync starts. Any other result
    		// turns use_dropbox back off, undoing the value set by the sync dialog.
    		if (resultCode == Activity.RESULT_OK)
    		{
    			updateDropboxState();
    			
    			if(m_useDropbox)
    			{
    				doDropboxSync();
    			}
    		}
    		else
    		{
    			setupDropboxSyncPreference(false);
    		}
    		break;
    	case SHOW_PREFERENCES:
    		// Clearing the Dropbox cache may have moved the wallets away.
    		refresh();
    		break;
    	// Whatever result the browse screen returns, the application is told the wallet closed and
    	// the open wallet is locked.
    	case BROWSE_WALLET:
    		((SafeWalletApplication) getApplication()).onWalletClose();
    		
    		CDataManager.getInst().lockWallet();
    		break;
		default:
			break;
    	}
    }
    
    /**
     * Reloads the library and keeps the layout in step with it. Going from no adapter to a
     * non-empty list builds the list screen, a non-empty list becoming empty drops the adapter and
     * shows the empty screen, and otherwise the existing adapter is notified. Storage errors show
     * an alert instead.
     */
    private void refresh()
    {
    	try
		{
			WalletLib.refresh();
			wallets = WalletLib.getWalletLib().getWalletList();
			
			if (adapter == null
					&& WalletLib.getWalletLib().getWalletList()
							.size() != 0)
			{
				thereAreWallets();
			}
			else if (adapter != null
					&& WalletLib.getWalletLib().getWalletList()
							.size() == 0)
			{
				// Clearing the adapter matters, because a null adapter is how a later refresh
				// knows to rebuild the list screen when wallets come back.
				adapter = null;
				ThereAreNoWallets();
			}
			else if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
			alertbox("Error", "Cannot access external storage");
		}
		
    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu)
	{		
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.wallet_lib_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);
		
		// The register item is visible only while the key fails verification.
		if (registration.verifyKey(this))
		{
			menu.findItem(R.id.register).setVisible(false);
		}
		else
		{
			menu.findItem(R.id.register).setVisible(true);
		}
		
		// Exactly one of the two sync items is shown, based on m_useDropbox. The Dropbox item is
		// disabled while the service reports its mutex as held.
		if(!m_useDropbox)
    	{
    		menu.findItem(R.id.sync_db).setVisible(false);
    		menu.findItem(R.id.sync).setVisible(true);
    	}
    	else
    	{
    		menu.findItem(R.id.sync_db).setVisible(true);
    		menu.findItem(R.id.sync).setVisible(false);
    		
    		if(SafeWalletService.isDropbox_mutex())
    			menu.findItem(R.id.sync_db).setEnabled(false);
    		else
    			menu.findItem(R.id.sync_db).setEnabled(true);
    		
    	}
		
		return true;
	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;
		
		switch (item.getItemId())
		{
		case R.id.addWallet:
			createNewWallet();
			handled = true;
			break;

		case R.id.sync:
			sync();
			handled = true;
			break;
			
		case R.id.about:
			showAbout();
			handled = true;
			break;
			
		case R.id.register:
			showRegister();
			handled = true;
			break;
			
		case R.id.settings:
			
			showPreferences();
			handled = true;
			break;
			
		case R.id.sync_db:
			
			tryDropboxDownload();
			handled = true;
			
			break;

		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		
		return handled;
	}
	
	private void showPreferences()
	{
		Intent i = new Intent(this, PreferenceView.class);
    	startActivityForResult(i, SHOW_PREFERENCES);
	}
	
	private void createNewWallet()
	{
		Intent i = new Intent(this, NewWalletView.class);
    	startActivityForResult(i, NEW_WALLET_REQUEST);
	}
	
	private void showRegister()
	{
		Intent i = new Intent(this, RegisterActivity.class);
		startActivity(i);
	}
	
	private void showAbout()
	{
		Intent i = new Intent(this, AboutActivity.class);
		startActivity(i);
	}

	/**
	 * Inflated for rows of the wallet list registered in thereAreWallets; the info object cast in
	 * onContextItemSelected carries the pressed row's position.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.wallet_context_menu, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		AdapterView.AdapterContextMenuInfo info;
		
		info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		boolean handled;
		
		switch (item.getItemId())
		{
		case R.id.delete:
			displayDeleteQuestion( info.position );
			handled = true;
			break;

		default:
			handled = super.onContextItemSelected(item);
			break;
		}
		
		return handled;
	}
	
	/**
	 * Yes deletes the wallet locally and, if Dropbox is enabled, also remotely; No deletes it
	 * locally only; Cancel keeps it.
	 */
	private void displayDeleteQuestion(int nWalletPosition)
	{
		nWalletToDelete = nWalletPosition;
		
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		
		alert.setTitle(getString(R.string.delete_wallet_from_dropbox_title));
		alert.setMessage(getString(R.string.delete_wallet_from_dropbox_message));
		alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
		  deleteWallet( nWalletToDelete, true );
		  refresh();
		  dialog.dismiss();
		  }
		});
		
		alert.setNeutralButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			  deleteWallet( nWalletToDelete, false );
			  refresh();
			  dialog.dismiss();
			  }
		});
		
		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		  public void onClick(DialogInterface dialog, int whichButton) {
		    dialog.cancel();
		    }
		});
		alert.show();
	}
	
	private void deleteWallet(int position, boolean deleteFromDropbox)
	{
		try
		{
			WalletLib lib = WalletLib.getWalletLib();

			// The wallet is looked up with the stored static index rather than the position
			// argument, so both come from the same context-menu selection.
			WalletFile wallet = lib.getWalletList().elementAt(nWalletToDelete);
			
			lib.deleteWallet(wallet);
			
			// Remote deletion is handed to the service with a DELETE_WALLET action and the
			// wallet's path; it happens only when Dropbox is enabled and the user chose Yes.
			if (m_useDropbox && deleteFromDropbox)
			{
				Intent intent = new Intent(getBaseContext(),
						SafeWalletService.class);
				intent.setAction("DELETE_WALLET");
				intent.putExtra("walletpath", wallet.getFilePath());
				startService(intent);
			}
			
			refresh();
		}
		catch (IOException e)
		{
			Log.e( "SafeWalletMain", "Error deleting wallet", e );
			alertbox("Error", "An error has occured while trying to delete the wallet");
		}
	}
	
	/**
	 * Runs at most once per activity instance, and only if the try_open_last preference is on.
	 */
	private void tryOpenLastWallet()
	{
		if( !didTryFirstAutoOpen )
		{
			didTryFirstAutoOpen = true;
			
			boolean try_open_last = PreferenceManager
					.getDefaultSharedPreferences( getBaseContext() )
					.getBoolean("try_open_last", false);

			if (try_open_last)
				openLastWallet();
		}
	}
	
	/**
	 * Opens the password prompt for the saved last_opened_path, but only if a path was saved and
	 * the file still exists; otherwise it does nothing.
	 */
	private void openLastWallet()
	{
		String lastPath = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("last_opened_path", null);
		if(lastPath != null)
		{
			File f = new File(lastPath);
			
			if(f.exists())
			{
				askForUserPassword( lastPath );
			}
		}
	}
}
