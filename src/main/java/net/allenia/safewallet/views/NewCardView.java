/*
 * Lets the user pick a card template and hands a copy of it back to the launching screen.
 * showTemplates merges the children of the fixed and the custom template folders into _data, sorts
 * them and binds them to the list. A tap looks up the same index in _data, so the adapter and
 * _data must stay in step. The chosen card waits in a static field that the caller reads through
 * getCardAdded after RESULT_OK.
 */
package net.allenia.safewallet.views;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import net.allenia.safewallet.CCard;
import net.allenia.safewallet.CFileObject;
import net.allenia.safewallet.CTemplates;
import net.allenia.safewallet.EAppErrors;
import net.allenia.safewallet.SortItems;
import net.allenia.safewallet.st.R;

public class NewCardView extends Activity implements AdapterView.OnItemClickListener{
	
	/**
	 * Stays set after this screen finishes and is only replaced by the next pick; reading it does
	 * not clear it.
	 */
	private static CCard newCardAdded;
	public static CCard getCardAdded()
	{
		return newCardAdded;
	}	

	ListView list = null; 

	LayoutInflater   mInflater; 
	Vector<CFileObject> _data;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.new_card_view);
        ((SafeWalletApplication)getApplication()).registerWalletActivity(this);
        // Preset so that leaving with Back reports a cancel; only createNewCard switches the
        // result to RESULT_OK.
        setResult(RESULT_CANCELED);
        mInflater = getLayoutInflater();
        list = (ListView)findViewById(R.id.ItemList);    
 	    list.setOnItemClickListener(this);    
 	    showTemplates();
	}

	
	@SuppressWarnings("unchecked")
	private void showTemplates() {
		Hashtable oChildren = null;
		_data = new Vector<CFileObject>();
		// A folder that cannot be read becomes an empty table, so the list still shows the other
		// folder's templates.
		try { oChildren = CTemplates.getTemplates().getSafeWalletTemplatesFolder().getChildObjects(); }
		catch(EAppErrors e)
		{
			Log.e("NewCardView", "Cannot access safewallet fixed templates", e);
			oChildren = new Hashtable();
		}
	
		Enumeration e = oChildren.elements();
		while( e.hasMoreElements() ){
			CFileObject oFileObject = (CFileObject)e.nextElement();
			_data.add(oFileObject);
		}
		
		try { oChildren = CTemplates.getTemplates().getCustomTemplatesFolder().getChildObjects(); }
		catch(EAppErrors eCustom)
		{
			Log.e("NewCardView", "Cannot access safewallet custom templates", eCustom);
			oChildren = new Hashtable();
		}

		
		e = oChildren.elements();
		while( e.hasMoreElements() ){
			CFileObject oFileObject = (CFileObject)e.nextElement();
			_data.add(oFileObject);
		}		
		// _data is sorted in place and then bound directly, which keeps each list position equal
		// to its index in _data.
		Collections.sort(_data, new SortItems()); 

		list.setAdapter(new FolderAdapter(_data, mInflater));
	}
	
	private void createNewCard(CCard selectedCard)
	{

		newCardAdded = (CCard) selectedCard.Clone();
		setResult(RESULT_OK);		
		finish();
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Assumes every child of both template folders is a CCard; any other CFileObject fails
		// this cast.
		CCard selectedCard = (CCard) _data.elementAt(position);
		createNewCard(selectedCard);
	}
	
	public void onUserInteraction() {
		((SafeWalletApplication)getApplication()).touchTimeoutService();		
		super.onUserInteraction();
	}

}
