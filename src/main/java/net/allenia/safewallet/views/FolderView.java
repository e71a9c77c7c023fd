/*
 * Browses the wallet's folder tree one folder at a time. _root is the folder on screen, and
 * folderStack holds the folders above it: one is pushed when a subfolder opens and popped on BACK,
 * and the activity finishes at the top. After every change, showFolder rebuilds either the sorted
 * list or an empty layout with create buttons. Cards and folders are created, opened and edited in
 * other activities launched for a result, with the target object passed through CDataManager's
 * current object; on return the folder is changed, the wallet saved and the view redrawn. The
 * folder path survives recreation as a string of Base64 GUIDs.
 */
package net.allenia.safewallet.views;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import net.allenia.safewallet.CCard;
import net.allenia.safewallet.CDataManager;
import net.allenia.safewallet.CFileObject;
import net.allenia.safewallet.CFolder;
import net.allenia.safewallet.SortItems;
import net.allenia.safewallet.services.SafeWalletService;
import net.allenia.safewallet.st.R;
import net.allenia.safewallet.utils.Base64;

public class FolderView extends Activity implements AdapterView.OnItemClickListener
{
	/**
	 * Request codes tell onActivityResult which launch a result belongs to; edit-card, edit-folder
	 * and open-card results all go to returnFromShowCard.
	 */
	protected static final int EDIT_CARD_INTENT = 1;
	protected static final int EDIT_FOLDER_INTENT = 2;
	protected static final int NEW_CARD_INTENT = 10;
	protected static final int OPEN_CARD_INTENT = 11;
	protected static final int NEW_FOLDER_INTENT = 12;
	protected static final int ECLAIR_SDK = Build.VERSION_CODES.ECLAIR;
	
	protected ListView listView = null;
	protected FolderAdapter folderAdapder;
	protected CFolder _root = null;
	protected Vector<CFileObject> _data = null;
	protected Stack<CFolder> folderStack = new Stack<CFolder>();
	protected LayoutInflater mInflater;
	
	/**
	 * On screen-off the app's service is started with the KILL_SAFEWALLET action; a
	 * CLOSE_SAFEWALLET broadcast simply finishes this activity.
	 */
	public BroadcastReceiver safewalletBoardcastReceiver = new BroadcastReceiver()
	{
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().equals("CLOSE_SAFEWALLET"))
				FolderView.this.finish();
			else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF))
			{
				Intent stopApp = new Intent(FolderView.this,SafeWalletService.class);
				stopApp.setAction("KILL_SAFEWALLET");
				FolderView.this.startService(stopApp);
			}
		}
	};

	protected CFolder getRootFolder()
	{
		return CDataManager.getOpenWallet();
	}
	
	protected void touchTimeoutService()
	{
		((SafeWalletApplication)getApplication()).touchTimeoutService();
	}
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);	
		((SafeWalletApplication)getApplication()).registerWalletActivity(this);
		
		// Register for the screen-off broadcast only if the app should lock when in the background
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// The preference counts as true when unset, so locking on screen-off is on unless it has
		// been turned off.
		if (prefs.getBoolean("should_lock_on_bg", true))
		{
			registerReceiver(safewalletBoardcastReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
		}
 
		mInflater = getLayoutInflater();
		// A fresh start shows the wallet root; after recreation, the saved path rebuilds both the
		// folder stack and the current folder.
		if (savedInstanceState == null)
			_root = getRootFolder();
		else
			restoreState(savedInstanceState);

		showFolder();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// The path string from getPath lets restoreState reopen the same folder after the activity
		// is recreated.
		savedInstanceState.putSerializable("folderPath", getPath());
		super.onSaveInstanceState(savedInstanceState);
	}
	
	protected boolean setupEmptyOrItemsFolderView()
	{
		// Returns false for an empty folder, which tells showFolder there is no list to fill.
		boolean result = true;
		// listView marks the layout in use: null means the empty layout or none yet. Layouts are
		// swapped only on a change, so listeners are not attached twice.
		if (_root.getChildObjects().size() == 0)
		{
			result = false;
			if (listView != null || findViewById(R.id.empty_folder_create_folder_button) == null)
			{
				setContentView(R.layout.empty_folder_view);
				listView = null;
				Button createCardButton = (Button)findViewById(R.id.empty_folder_create_card_button);
				createCardButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						newCard();
					}
				});
				Button createFolderButton = (Button)findViewById(R.id.empty_folder_create_folder_button);
				createFolderButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						addNewFolder();
					}
				});
			}
		}
		else
		{
			if (listView == null)
			{
				setContentView(R.layout.folder_view);
				listView = (ListView) findViewById(R.id.ItemList);
				registerForContextMenu(listView);
				listView.setOnItemClickListener(this);
			}
		}
		
		return result;
	}
	
	protected void restoreState(Bundle savedInstanceState)
	{
		loadFromPath(savedInstanceState.getString("folderPath"));
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// With a current folder set, every resume redraws the view, so changes made in other
		// activities appear.
		if (_root != null)
			showFolder();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
		case EDIT_CARD_INTENT:
		case EDIT_FOLDER_INTENT:
		case OPEN_CARD_INTENT:
			returnFromShowCard(requestCode, resultCode, data);
			break;
		case NEW_CARD_INTENT:
			// RESULT_CANCELED means nothing was added. Otherwise the new card is stored and saved,
			// then opened straight away in the editor.
			if (resultCode == Activity.RESULT_CANCELED) // card not added
				return;

			CCard newCard = NewCardView.getCardAdded();
			addElementToFolder(newCard);
			editCard(newCard);
			break;
			
		case NEW_FOLDER_INTENT:
			// Only RESULT_OK adds the folder; otherwise the object from getNewFolder is never
			// added to the tree.
			if (resultCode == Activity.RESULT_OK)
			{
				newFolderCreated();
			}
			break;

		default:
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private void returnFromShowCard(int requestCode, int resultCode,
			Intent data) {
		// check if the card was deleted in the meantime
		if ((data != null) && (data.hasExtra("delete")))
		{
			byte[] guid = data.getByteArrayExtra("delete");
			// The item is looked up among the current folder's children, since that is where it
			// was opened or edited from.
			_root.DeleteChild(guid); // delete the item
			saveChanges();
		}
		
		showFolder();
	}

	private void addElementToFolder(CFileObject fileObject) {
		_root.Add(fileObject);
		saveChanges();
		showFolder();
	}

	public void saveChanges() {
		CDataManager.saveOpenWallet();
	}	

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id)
	{
		touchTimeoutService();
		// _data is the same sorted Vector the adapter shows, so the tapped position maps to the
		// displayed item.
		CFileObject currItem = _data.elementAt(position);
		
		if (currItem instanceof CFolder)
		{
			openFolder((CFolder) currItem);
		}

		if (currItem instanceof CCard)
		{
			openCard((CCard)currItem);
		}
	}
	
	public void openFolder(CFolder folder)
	{
		// Pushing the current folder before descending is what lets BACK return to it.
		folderStack.push(_root);
		_root = folder;
		showFolder();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean result = false;
		
		touchTimeoutService();
		
		// Before Eclair the platform does not call onBackPressed, so BACK is routed to it here; a
		// repeat count of 0 ignores the auto-repeats of a held key.
		if ((Build.VERSION.SDK_INT < ECLAIR_SDK) && (keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getRepeatCount() == 0)
		{
			onBackPressed();
			
			// we do not continue to the super class because it will
			// do back event that we don't want since we are handling
			// the back event ourselves.
			result = true;
		}
		else
		{
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}
	
	@Override
	public void onBackPressed()
	{
		 // At the top of the tree BACK closes the activity; otherwise it climbs one level.
		 if (folderStack.isEmpty())
			finish();
		 else
		 {
			 _root = folderStack.pop();
			 showFolder();
		 }
	}
	
	private void showFolder()
	{
		if (setupEmptyOrItemsFolderView())
		{
			Hashtable childObjects = _root.getChildObjects();
			// A new Vector and adapter are built on each call, so onItemClick and the context menu
			// always index the list on screen.
			_data = new Vector<CFileObject>();
			
			Enumeration e = childObjects.elements(); // unordered, sorted below for display
			while (e.hasMoreElements())
			{
				CFileObject oFileObject = (CFileObject) e.nextElement();
				_data.add(oFileObject);
			}
			
			Collections.sort(_data,new SortItems());
	
			folderAdapder= new FolderAdapter(_data, mInflater);
			listView.setAdapter(folderAdapder);
		}
	}

	public void openCard(CCard card)
	{
		Intent i = new Intent(this, CardView.class);
		CDataManager.setCurrObject(card);
		startActivityForResult(i, OPEN_CARD_INTENT);
	}
	
	public void newCard()
	{
		Intent i = new Intent(this, NewCardView.class);
		startActivityForResult(i, NEW_CARD_INTENT);
	}
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		touchTimeoutService();
		getMenuInflater().inflate(R.menu.folder_view_menu, menu);
		return true;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		touchTimeoutService();
		getMenuInflater().inflate(R.menu.obj_context_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = true;
		
		switch (item.getItemId())
		{
		case R.id.newCard:
			newCard();
			break;
		case R.id.newFolder:
			addNewFolder();
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		
		return result;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean result = true;
		// Only the item list is registered for context menus, so the menu info carries the
		// long-pressed row's position in _data.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();

		switch (item.getItemId()) 
		{
		case R.id.edit:
			editElement(info.position);
			break;
		case R.id.delete:
			deleteElement(info.position);
			break;
		default:
			result = super.onContextItemSelected(item);
	    }
		
		return result;
	}
	
	private void deleteElement(int position)
	{
		CFileObject currItem = _data.elementAt(position);
		// After removal the wallet is saved and the view is redrawn, which rebuilds _data to match
		// the folder.
		_root.DeleteChild(currItem);
		saveChanges();
		showFolder();
	}

	public void editElement(int position)
	{
		CFileObject currItem = _data.elementAt(position);
		if (currItem instanceof CCard)
		{
			editCard((CCard)currItem);
		}
		else if (currItem instanceof CFolder)
		{
			editFolder((CFolder)currItem);
		}
	}

	/**
	 * Also used right after a new card is added, so a freshly created card opens straight in the
	 * editor.
	 */
	public void editCard(CCard card)
	{
		Intent i = new Intent(this, EditCardView.class);
		CDataManager.setCurrObject(card);
		startActivityForResult(i, EDIT_CARD_INTENT);
	}

	public void editFolder(CFolder folder)
	{
		Intent i = new Intent(this, EditFolderView.class);
		CDataManager.setCurrObject(folder);
		startActivityForResult(i, EDIT_FOLDER_INTENT);
	}

	private String getPath()
	{
		// Each stacked folder's GUID is written in Base64 followed by a backslash, and then the
		// current folder's GUID is written in URL-safe Base64. For example, with the root and A
		// stacked and B shown, the result is root, A and B encoded and joined by backslashes.
		// loadFromPath decodes each part with the matching option.
		StringBuilder string = new StringBuilder();
		for (CFolder folder : folderStack)
			string.append(Base64.encodeBytes(folder.getItemGuid()) + "\\");

		try
		{
			// This URL-safe encode is the call that declares IOException; if it fails, nothing is
			// appended and the path ends after the last backslash.
			string.append(Base64.encodeBytes(_root.getItemGuid(), Base64.URL_SAFE));
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		return string.toString();
	}
	
	private void loadFromPath(String path) {
		// The regex "\\\\" matches one literal backslash, and a single part means only the root
		// was saved.
		String []guids = path.split("\\\\");
		folderStack = new Stack<CFolder>();
		
		if (guids.length == 1) // Just the root folder
			_root = getRootFolder();
		else
		{
			CFolder currFolder = getRootFolder();
			folderStack.push(currFolder);
			
			try
			{
				// Part 0 is the root's own GUID and is not decoded, because the walk starts from
				// getRootFolder. Parts 1 through length-2 are the stacked folders, each looked up
				// among the previous folder's children. For example, the three parts root, A and B
				// push root and A and make B current.
				int i = 1;
				while (i < (guids.length-1))
				{
					byte[] currGuid = Base64.decode(guids[i]);
					CFolder folder = (CFolder)currFolder.getChildByGuid(currGuid);
					folderStack.push(folder);
					currFolder = folder;
					
					i++;	
				}	
				
				// go to the last folder
				byte[] currGuid = Base64.decode(guids[guids.length - 1], Base64.URL_SAFE);
				_root = (CFolder)currFolder.getChildByGuid(currGuid);
			}
			catch (IOException e)
			{
				Log.e("ViewFolder", "Error decoding path", e);
				// Move to the main screen
				_root = CDataManager.getOpenWallet();
			}
		}
	}
	
	private void addNewFolder()
	{
		// The new folder is not in the tree yet: EditFolderView gets it as the current object, and
		// newFolderCreated adds it only when RESULT_OK comes back.
		CFileObject oObject = _root.getNewFolder();
		
		Intent i = new Intent(this, EditFolderView.class);
		CDataManager.setCurrObject(oObject);
		startActivityForResult(i, NEW_FOLDER_INTENT);
	}
	
	private void newFolderCreated()
	{
		// Reads back the same current object that addNewFolder set, now edited.
		CFileObject oObject = (CFileObject) CDataManager.getCurrObject();
		_root.Add(oObject);
		
		showFolder();
		saveChanges();
	}
	
	@Override
	protected void onDestroy()
	{
		// The receiver was registered in onCreate only when should_lock_on_bg was set.
		try
		{
			// unregisterReceiver throws IllegalArgumentException for a receiver that is not
			// registered, and that is ignored here.
			unregisterReceiver(safewalletBoardcastReceiver);
		}
		catch (IllegalArgumentException e)
		{
		}
		super.onDestroy();
	}

	@Override
	public void onUserInteraction() {
		((SafeWalletApplication)getApplication()).touchTimeoutService();
		super.onUserInteraction();
	}
}
