/*
 * Lists the favorite cards found anywhere in the open wallet as one flat, sorted list, and opens a
 * card when it is tapped. refresh searches from the wallet root and swaps between an empty layout
 * and a list layout. It then rebuilds the adapter, and it runs on create, on each resume and after
 * a card activity returns. A card is handed to its view through CDataManager's current object. A
 * "delete" result removes the card from its parent folder, saves the wallet and refreshes the
 * list.
 */
package net.allenia.safewallet.views;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.Arrays;
import java.util.Collections;
import java.util.Vector;

import net.allenia.safewallet.CCard;
import net.allenia.safewallet.CCardWebsiteLogin;
import net.allenia.safewallet.CDataManager;
import net.allenia.safewallet.CFileObject;
import net.allenia.safewallet.CFolder;
import net.allenia.safewallet.SortItems;
import net.allenia.safewallet.search.CCardSearchFavorite;
import net.allenia.safewallet.st.R;

public class FavoritesView extends Activity implements AdapterView.OnItemClickListener
{
	private static final int OPEN_CARD_INTENT = 11;
	/**
	 * Read once when the activity object is constructed, before onCreate, so it stays bound to the
	 * wallet that is open at that moment.
	 */
	CFolder root = CDataManager.getOpenWallet().getRoot();
	private FolderAdapter adapter;
	private ListView list;
	private Vector<CFileObject> data;
		
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		refresh();
	}
	
	
	
	@Override
	protected void onResume() {
		refresh();
		super.onResume();
	}

	
	
	private void refresh()
	{
		CCard cards[] = root.searchCards(new CCardSearchFavorite());
		if (cards.length == 0)
		{
			// A null list marks the empty layout as shown, so the next non-empty refresh inflates
			// the list layout again and reattaches the click listener.
			adapter = null;
			list = null;
			setContentView(R.layout.no_favorites);
		}
		else
		{
			if (list == null)
			{
				setContentView(R.layout.favorites_view);
				list = (ListView)findViewById(R.id.favorites);
				list.setOnItemClickListener(this);
			}
			
			// The adapter keeps this same Vector, so click positions index the order that is
			// displayed.
			data = new Vector<CFileObject>(Arrays.asList(cards));
			Collections.sort(data, new SortItems());
			
			adapter = new FolderAdapter(data, getLayoutInflater());
			list.setAdapter(adapter);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		CFileObject currItem = data.elementAt(position);
		
		// Website-login cards are tested first and open WebsiteLoginCardView; any other CCard
		// opens CardView, and other objects are ignored.
		if (currItem instanceof CCardWebsiteLogin)
		{
			openWebsiteLoginCard((CCard)currItem);
		}
		else if (currItem instanceof CCard)
		{
			openCard((CCard)currItem);
		}
	}
	
	public void openWebsiteLoginCard(CCard card)
	{
		Intent i = new Intent(this, WebsiteLoginCardView.class);
		// The Intent carries no extras; the card is handed over by setting CDataManager's current
		// object before the activity starts.
		CDataManager.setCurrObject(card);
		startActivityForResult(i, OPEN_CARD_INTENT);
	}
	
	public void openCard(CCard card)
	{
		Intent i = new Intent(this, CardView.class);
		CDataManager.setCurrObject(card);
		startActivityForResult(i, OPEN_CARD_INTENT);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
		case OPEN_CARD_INTENT:
			returnFromShowCard(requestCode, resultCode, data);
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
			// Favorites can live in any folder, so the card's parent is found by GUID starting
			// from the wallet root.
			CFolder parent = CDataManager.getOpenWallet().getRoot().findParentFolder(guid);
			parent.DeleteChild(guid); // delete the item
			
			// save the deletion
			saveChanges();
		}
		
		refresh();
	}

	public void saveChanges() {
		CDataManager.saveOpenWallet();
	}	
	
	@Override
	public void onUserInteraction() {
		((SafeWalletApplication)getApplication()).touchTimeoutService();
		super.onUserInteraction();
	}
}
