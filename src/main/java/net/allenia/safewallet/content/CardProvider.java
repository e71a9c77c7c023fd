/*
 * Content provider that answers search-suggestion queries by running a text search over the cards
 * of the open wallet. query sends each URI through the static matcher. Suggestion URIs go to
 * getSuggestions, which passes the query text to performSearch and wraps the matching cards in a
 * MatrixCursor. Each query resets the search string of the single checker instance. insert, delete
 * and update all throw.
 */
package net.allenia.safewallet.content;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import net.allenia.safewallet.CCard;
import net.allenia.safewallet.CDataManager;
import net.allenia.safewallet.search.CCardSearchCheck;
import net.allenia.safewallet.search.CNormalSearch;
import net.allenia.safewallet.search.CSearchStringChecker;

public class CardProvider extends ContentProvider {
    String TAG = "DictionaryProvider";

    public static final String AUTHORITY = "net.allenia.safewallet.cards";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY
            + "/cards");

    /**
     * performSearch overwrites this checker's search string on every call, so it holds the text of
     * the latest query.
     */
    private CCardSearchCheck cardChecker = new CNormalSearch();

    // UriMatcher stuff
    private static final int SEARCH_WORDS = 0;
    private static final int GET_WORD = 1;
    private static final int SEARCH_SUGGEST = 2;
    private static final int REFRESH_SHORTCUT = 3;
    private static final UriMatcher sURIMatcher = buildUriMatcher();

    /**
     * Builds up a UriMatcher for word and search suggestion queries.
     */
    private static UriMatcher buildUriMatcher() {
        // With NO_MATCH, an unregistered URI matches -1; query and getType then take their default
        // branch and throw.
        UriMatcher matcher =  new UriMatcher(UriMatcher.NO_MATCH);
        // to get definitions...
        matcher.addURI(AUTHORITY, "dictionary", SEARCH_WORDS);
        matcher.addURI(AUTHORITY, "dictionary/#", GET_WORD);
        // to get suggestions...
        matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY, SEARCH_SUGGEST);
        // The bare suggest path and a path with one trailing query segment map to the same code.
        matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY + "/*", SEARCH_SUGGEST);

        return matcher;
    }

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		 /*
         * Based on the incoming URI pattern, choose the method to do the appropriate behavior
         */
        Cursor cursor;
        switch (sURIMatcher.match(uri)) {
        case SEARCH_WORDS:
            if (selectionArgs == null) {
              throw new IllegalArgumentException(
                  "selectionArgs must be provided for the Uri: " + uri);
            }
            // Only selectionArgs[0] is used as the search text, so an array that is non-null but
            // empty throws ArrayIndexOutOfBoundsException here.
            cursor = search(selectionArgs[0]);
            break;
        case GET_WORD:
            cursor = getWord(uri);
            break;
        case SEARCH_SUGGEST:
            // the bare suggest path carries no query, only its own fixed segment
            cursor = getSuggestions(uri.getPathSegments().size() > 1 ? uri.getLastPathSegment().toLowerCase() : "");
            break;
        default:
            throw new IllegalArgumentException("Unknown Uri: " + uri);
        }
        return cursor;
	}

	private Cursor getWord(Uri uri) {
		return null;
	}

	private Cursor getSuggestions(String substring) {
		String[] cols = { "_id", SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_INTENT_DATA }; 
		CCard[] results = performSearch(substring);
		if (results != null) {
			MatrixCursor matcur = new MatrixCursor(cols ,results.length);
			
			for (int i = 0; i < results.length; i++) {
				// The _id is the card's position in the results. The same CCard fills both the
				// display text column and the intent data column, and MatrixCursor reads it back
				// as a string through toString.
				Object[] cardresult = { i, results[i], results[i] };
				matcur.addRow(cardresult);
			}
			return matcur;
		}
		// Returns null rather than an empty cursor when performSearch returns null, for example
		// when no wallet is open.
		return null;
	}

	private CCard[] performSearch(String string) {
		// Only checkers that take a search string receive the query, and it is trimmed, so " abc "
		// searches for "abc".
		if (cardChecker instanceof CSearchStringChecker)
			((CSearchStringChecker)cardChecker).setSearchString(string.trim());
		
		// With no open wallet there is nothing to search and null is returned; otherwise the
		// search starts at the wallet's root.
		return CDataManager.getOpenWallet() != null ? CDataManager.getOpenWallet().getRoot().searchCards(cardChecker) : null;
	}

	private Cursor search(String string) {
		return null;
	}

	@Override
	public String getType(Uri uri) {
        // Only suggestion URIs have a MIME type; the dictionary paths, although query matches
        // them, throw here.
        switch (sURIMatcher.match(uri)) {
        case SEARCH_SUGGEST:
                return SearchManager.SUGGEST_MIME_TYPE;
        default:
                throw new IllegalArgumentException("Unknown URL " + uri);
        }
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
        // The provider is read-only: insert, delete and update all reject the call.
        throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

}
