/*
 * Exercises the favourites and search tabs of the browse screen on the family wallet from
 * BrowseTestBase. Each tab's list is read as its items' captions joined by spaces. Changes made on
 * a card screen reach the tab when the card's result is handed back with receiveResult, and the
 * tab's list is then read again. The suggestion test queries the cards content provider with the
 * URI shape SearchManager uses, then feeds the suggestion's intent data back to the browse screen
 * as a search.
 */
package net.allenia.safewallet.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import net.allenia.safewallet.CDataManager;
import net.allenia.safewallet.CWallet;
import net.allenia.safewallet.st.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The favourites and search tabs, the search intent and the search suggestions. */
public class TabsTest extends BrowseTestBase
{
	/**
	 * Joins the items' string forms with single spaces. A null adapter, as when the list view is
	 * gone, gives an empty string.
	 */
	private static String captions(ListAdapter adapter)
	{
		StringBuilder s = new StringBuilder();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++)
			s.append(adapter.getItem(i)).append(' ');
		return s.toString().trim();
	}

	private static String results(SearchView search)
	{
		return captions(((ListView) search.findViewById(R.id.results)).getAdapter());
	}

	@Test
	public void favouritesTabListsFavouritesOfEveryFolderThenTheEmptyScreen() throws Exception
	{
		CWallet wallet = family();
		FavoritesView fav = start(tab(browse(wallet).get(), "favorites"));
		ListView list = (ListView) fav.findViewById(R.id.favorites);
		// The favourites start as Mail and Visa, taken from more than one folder.
		assertEquals("Mail Visa", captions(list.getAdapter()));
		// Two passes: after Mail is unstarred only Visa is left, and after Visa is unstarred
		// nothing is.
		for (String left : new String[] {"Visa", ""})
		{
			// unstar the first in its card screen
			list.performItemClick(null, 0, 0);
			Intent show = shadowOf(fav).getNextStartedActivity();
			CardView card = Robolectric.buildActivity(CardView.class, show).setup().get();
			((CheckBox) card.findViewById(R.id.star)).setChecked(false);
			// The result is handed back as cancelled, yet the unchecked star still takes effect.
			shadowOf(fav).receiveResult(show, Activity.RESULT_CANCELED, null);
			list = (ListView) fav.findViewById(R.id.favorites);
			// Once no favourite is left the list view is gone, so the null check hands captions a
			// null adapter.
			assertEquals(left, captions(list == null ? null : list.getAdapter()));
		}
		// The empty screen is the first child of the content view, and its first child holds the
		// no_favorites text.
		ViewGroup empty = (ViewGroup) ((ViewGroup) fav.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(fav.getString(R.string.no_favorites), ((TextView) empty.getChildAt(0)).getText().toString());
		// Reloading from storage confirms that the unstarring was saved and no favourite is left.
		assertEquals(0, reload(wallet).getRoot().searchCards(new net.allenia.safewallet.search.CCardSearchFavorite()).length);
	}

	@Test
	public void searchTabFindsCaptionsAndValuesAndForgetsDeletedCards() throws Exception
	{
		CWallet wallet = family();
		SearchView search = start(tab(browse(wallet).get(), "search"));
		EditText bar = (EditText) search.findViewById(R.id.searchbar);
		// Each pair is a query and its expected results. Matching ignores case ("VISA" finds
		// Visa), reaches field values ("4321" finds Visa), and "1901" finds nothing.
		String[][] found = {{"VISA", "Visa"}, {"4321", "Visa"}, {"a", "Bank Mail Visa"}, {"1901", ""}, {"example", "Mail"}};
		for (String[] f : found)
		{
			bar.setText(f[0]);
			assertEquals(f[1], results(search));
		}
		// delete Mail from its card screen
		((ListView) search.findViewById(R.id.results)).performItemClick(null, 0, 0);
		Intent show = shadowOf(search).getNextStartedActivity();
		CardView card = Robolectric.buildActivity(CardView.class, show).setup().get();
		shadowOf(card).clickMenuItem(R.id.delete);
		// The delete's result code and intent go back to the search tab, which drops Mail from the
		// shown results at once.
		shadowOf(search).receiveResult(show, shadowOf(card).getResultCode(), shadowOf(card).getResultIntent());
		assertEquals("", results(search));
		bar.setText("a");
		// Searching "a" again after the delete finds only Bank and Visa.
		assertEquals("Bank Visa", results(search));
		// The reloaded wallet yields 2 cards for CNormalSearch.
		assertEquals(2, reload(wallet).getRoot().searchCards(new net.allenia.safewallet.search.CNormalSearch()).length);
	}

	@Test
	public void searchIntentToTheBrowseScreenSearches() throws Exception
	{
		ActivityController<BrowseWalletView> browse = browse(family());
		SearchView search = start(tab(browse.get(), "search"));
		// A search intent delivered to the running browse screen fills the search bar and runs the
		// query.
		browse.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "4321"));
		assertEquals("4321", ((EditText) search.findViewById(R.id.searchbar)).getText().toString());
		assertEquals("Visa", results(search));
		// a search sent from a screen above the browse screen starts a new one
		Robolectric.buildActivity(BrowseWalletView.class,
				new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "mail")).setup();
		// The results are read from the earlier search tab, so the query from the new browse
		// screen reached it.
		assertEquals("Mail", results(search));
	}

	@Test
	public void cardProviderSuggestsMatchingCardsOfTheOpenWallet() throws Exception
	{
		ActivityController<BrowseWalletView> browse = browse(family());
		SearchView search = start(tab(browse.get(), "search"));
		// as SearchManager asks: content://<searchSuggestAuthority>/search_suggest_query/<query>?limit=
		Uri uri = Uri.parse("content://net.allenia.safewallet.cards/" + SearchManager.SUGGEST_URI_PATH_QUERY + "/vi?limit=50");
		// The query is also passed as the first selection argument; "vi" matches only Visa.
		Cursor cursor = search.getContentResolver().query(uri, null, null, new String[] {"vi"}, null);
		assertEquals(1, cursor.getCount());
		cursor.moveToFirst();
		assertEquals("Visa", cursor.getString(cursor.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1)));
		// picking it sends its intent data to the browse screen as a search
		String data = cursor.getString(cursor.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_INTENT_DATA));
		cursor.close();
		// The suggestion's data URI, sent as a search intent, shows Visa in the results again.
		browse.newIntent(new Intent(Intent.ACTION_SEARCH).setData(Uri.parse(data)));
		assertEquals("Visa", results(search));
		CDataManager.getInst().lockWallet();
		// With the wallet locked, the provider returns null instead of a cursor.
		assertNull(search.getContentResolver().query(uri, null, null, null, null));
	}
}
