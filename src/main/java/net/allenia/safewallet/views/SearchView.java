/*
 * Live card search screen. Each edit of the search box reruns a search over the open wallet's root
 * folder, sorts the matching cards and shows them in the list. Tapping a result hands the card to
 * CDataManager and opens a card view. If that view returns a "delete" GUID, the card is removed
 * from its parent folder, the wallet is saved and the search runs again. The data vector is shared
 * by the search and the click handler, so list positions index into the latest result set.
 */
package net.allenia.safewallet.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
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
import net.allenia.safewallet.search.CCardSearchCheck;
import net.allenia.safewallet.search.CNormalSearch;
import net.allenia.safewallet.search.CSearchStringChecker;
import net.allenia.safewallet.st.R;

public class SearchView extends Activity implements TextWatcher, AdapterView.OnItemClickListener {
	public static SearchView self;

	private static final int OPEN_CARD_INTENT = 11;
	/**
	 * This is the matching rule passed to searchCards. It receives the typed text only when it is
	 * a CSearchStringChecker.
	 */
	private CCardSearchCheck cardChecker = new CNormalSearch();
	private ListView results;
	private EditText searchBox;
	/**
	 * Holds the sorted results that back the current adapter. onItemClick reads it by list
	 * position, so it must be replaced together with the adapter.
	 */
	private Vector data;
	protected Handler taskHandler = new Handler();

	/** Called when the activity is first created. */
	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setContentView( R.layout.search_view );

		self = this;

		searchBox = (EditText) findViewById( R.id.searchbar );
		results = (ListView) findViewById( R.id.results );
		results.setOnItemClickListener( this );
		searchBox.addTextChangedListener( this );
		// The keyboard follows the box's focus, so the delayed focus set up in onResume brings the
		// keyboard back up.
		searchBox.setOnFocusChangeListener( new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange( View v, boolean hasFocus ) {
				InputMethodManager mgr = (InputMethodManager) getSystemService( Context.INPUT_METHOD_SERVICE );
				if(hasFocus)
					mgr.toggleSoftInput( 0, 0 );
				else
					mgr.hideSoftInputFromWindow( searchBox.getWindowToken(), 0 );
			}
		} );

		InputMethodManager mgr = (InputMethodManager) getSystemService( Context.INPUT_METHOD_SERVICE );
		mgr.showSoftInput( searchBox, InputMethodManager.SHOW_IMPLICIT );
	}

	protected void completeFocus() {
		searchBox.requestFocus();
	}

	protected void focusedTimeout( long time ) {
		Runnable t = new Runnable() {
			@Override
			public void run() {
				completeFocus();
			}
		};
		taskHandler.postDelayed( t, time );
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Focus is cleared here and given back 100 ms later through focusedTimeout, so the focus
		// listener fires again and reopens the keyboard.
		searchBox.clearFocus();
		refresh();
		focusedTimeout( 100 );
	}

	public void searchFromText(final String text) {
		searchBox.setText( text );
		searchBox.requestFocus();
		performSearch( text );
	}

	private void performSearch( String string ) {
		if(string != null) {
			// Only a string-based checker is given the text, trimmed first, so "  visa " searches
			// for "visa".
			if(cardChecker instanceof CSearchStringChecker) {
				CSearchStringChecker strChecker = (CSearchStringChecker)cardChecker;

				strChecker.setSearchString( string.trim() );
			}
			CCard cards[] = CDataManager.getOpenWallet().getRoot().searchCards( cardChecker );
			data = new Vector( Arrays.asList(cards) );
			// SortItems reorders the Vector in place before the adapter is built from it, so the
			// list order and the data indexes match.
			Collections.sort( data, new SortItems() );
			FolderAdapter adapter = new FolderAdapter( data, this.getLayoutInflater() );
			results.setAdapter( adapter );
		}
	}

	@Override
	public void afterTextChanged( Editable s ) {
		// Every edit reruns the whole search, and an empty box clears the list instead.
		refresh();
	}

	@Override
	public void beforeTextChanged( CharSequence s, int start, int count, int after ) {
	}

	@Override
	public void onTextChanged( CharSequence s, int start, int before, int count ) {
	}

	@Override
	public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {
		CFileObject currItem = (CFileObject) data.elementAt( position );

		// Website-login cards are tested first, so they open their own view rather than the plain
		// card view.
		if(currItem instanceof CCardWebsiteLogin)
			openWebsiteLoginCard( (CCard) currItem );
		else if(currItem instanceof CCard)
			openCard( (CCard) currItem );
	}

	public void openWebsiteLoginCard( CCard card ) {
		Intent i = new Intent( this, WebsiteLoginCardView.class );

		// The card is passed through CDataManager, not in the intent. The shared request code
		// sends the results of both views to returnFromShowCard.
		CDataManager.setCurrObject( card );
		startActivityForResult( i, OPEN_CARD_INTENT );
	}

	public void openCard( CCard card ) {
		Intent i = new Intent( this, CardView.class );

		CDataManager.setCurrObject( card );
		startActivityForResult( i, OPEN_CARD_INTENT );
	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
		switch(requestCode) {
			case OPEN_CARD_INTENT:
				returnFromShowCard( requestCode, resultCode, data );
				break;
		}
		super.onActivityResult( requestCode, resultCode, data );
	}

	private void returnFromShowCard( int requestCode, int resultCode, Intent data ) {
		byte guid[];

		// data is null when the card view finishes without a result. Only a "delete" extra holding
		// the card's GUID removes the card, and the wallet is saved straight away.
		if(data != null && data.hasExtra( "delete" )) {
			guid = data.getByteArrayExtra( "delete" );
			CFolder parent = CDataManager.getOpenWallet().getRoot().findParentFolder( guid );
			parent.DeleteChild( guid );
			saveChanges();
		}
		// This runs in every case, so edits or deletions made in the card view show up in the
		// list.
		refresh();
	}

	private void refresh() {
		if(searchBox.getText().length() != 0)
			performSearch( searchBox.getText().toString() );
		else
			results.setAdapter( null );
	}

	public void saveChanges() {
		CDataManager.saveOpenWallet();
	}

	/**
	 * Every touch or key press resets the application's inactivity timeout before normal handling.
	 */
	@Override
	public void onUserInteraction() {
		((SafeWalletApplication)getApplication()).touchTimeoutService();
		super.onUserInteraction();
	}
}
