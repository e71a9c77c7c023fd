/*
 * Shows one card: its caption and icon in the title, a favourite star, and its properties listed
 * through CardAdapter. The card is the application's current object, which must be a CCard when
 * this starts. Tapping a row copies that property's real value to the clipboard. The star sets the
 * favourite flag and saves the open wallet. The menu either opens EditCardView, after which the
 * list and title are rebuilt, or finishes with RESULT_OK and the card's GUID in a "delete" extra
 * for the caller to handle. Any user interaction resets the inactivity timeout.
 */
package net.allenia.safewallet.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Enumeration;
import java.util.Vector;

import net.allenia.safewallet.CCard;
import net.allenia.safewallet.CCardProperty;
import net.allenia.safewallet.CDataManager;
import net.allenia.safewallet.st.R;

public class CardView extends Activity implements
		AdapterView.OnItemClickListener,CompoundButton.OnCheckedChangeListener {

	protected ListView listView;
	protected CCard rootCard=null;
	/**
	 * The card's full property list, handed unfiltered to CardAdapter.
	 */
	protected Vector<CCardProperty> _data =null;
	/**
	 * Built lazily to map a tapped row position to its property; cleared when the editor returns
	 * so that edits are picked up.
	 */
	protected Vector<CCardProperty> _noneEmptyData =null;
	
	protected ImageView icon;
	protected TextView name;
	protected LayoutInflater mInflater;
	protected CheckBox favorite;
	
	
	/**
	 * Request code for the editor; onActivityResult does not check it.
	 */
	protected final static int EDIT_CARD_INTENT = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.card_view);
		
		((SafeWalletApplication)getApplication()).registerWalletActivity(this);
		// The cast requires the current object to be a CCard; any other type throws
		// ClassCastException.
		rootCard=(CCard) ((SafeWalletApplication)getApplication()).getCurrObject();
		

		_data = getRootCardProperties();
		mInflater = getLayoutInflater();
		
		listView = (ListView) findViewById(R.id.CardList);
		icon = (ImageView) findViewById(R.id.photo);
		name = (TextView) findViewById(R.id.name);
		favorite = (CheckBox) findViewById(R.id.star);
		    
		initTitle();
		
		// The state is set before the listener is attached, so showing the current value does not
		// trigger a save.
		favorite.setChecked(rootCard.isFavorite());
		favorite.setOnCheckedChangeListener(this);
		
		listView.setAdapter(new CardAdapter(_data, this));
		
		listView.setOnItemClickListener(this);

	}

	/**
	 * Protected, so a subclass can supply a different property list.
	 */
	protected Vector<CCardProperty> getRootCardProperties() {
		
		return rootCard.getProperties();
	}
	
	private void initTitle() {
		name.setText(rootCard.getCaption());
		Resources res = SafeWalletMain.getInst().getResources(); 
		// The drawable is looked up by name, so icon index 5 gives "iconstore5". getIdentifier
		// returns 0 when no such drawable exists.
		int iconID=res.getIdentifier("iconstore"+rootCard.getIconIndex(),"drawable", getApplication().getPackageName());
		icon.setImageResource(iconID); 
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.card_view_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.edit:
			editCard(rootCard);
			return true;
		case R.id.delete:
			deleteCard();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	private void deleteCard() {
		// Only the GUID is handed back under "delete"; the card is not removed here.
		setResult(Activity.RESULT_OK,getIntent().putExtra("delete",rootCard.getItemGuid()));
		finish();
	}

	public void onItemClick(AdapterView<?> parent, View view, final int position,
			long id) {
		// Cached until the editor returns. Positions line up with the adapter's rows because both
		// keep the non-empty properties in their original order.
		if (_noneEmptyData ==null) {
			_noneEmptyData = new Vector<CCardProperty>();
			Enumeration<CCardProperty> e = _data.elements();
			while (e.hasMoreElements()) {
				CCardProperty prop = e.nextElement();
				if (!prop.isEmpty())
					_noneEmptyData.add(prop);
			}
		}
		ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		// Copies getRealValue rather than the displayed getValue, whatever the row's masking.
		clipboard.setText(_noneEmptyData.elementAt(position).getRealValue());
		Toast.makeText(this, R.string.value_copied, Toast.LENGTH_SHORT).show();

	}

	/**
	 * Runs for every result, cancel included. The new adapter applies default masking again, and
	 * clearing the cache makes the next tap rebuild the position map from the edited properties.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// We'll just reload the whole list every time no matter what.
		_noneEmptyData = null;
		listView.setAdapter(new CardAdapter(_data, this));
		initTitle();
	}
	
	public void saveChanges() {
        // Saves the whole open wallet, not just this card.
        CDataManager.saveOpenWallet();
	}

	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		rootCard.setFavorite(isChecked);
		saveChanges();
	}

	public void editCard(CCard card) {
        Intent i = new Intent(this, EditCardView.class);
        // The editor receives the card through CDataManager's current object; the intent carries
        // no extras.
        CDataManager.setCurrObject(card);
        startActivityForResult(i, EDIT_CARD_INTENT);
	}
	
	public void onUserInteraction()
    {
    	// Any touch or key press resets the inactivity timeout before the normal handling runs.
    	SafeWalletApplication app = (SafeWalletApplication)getApplication();
    	app.touchTimeoutService();
    	super.onUserInteraction();
    	}
}
