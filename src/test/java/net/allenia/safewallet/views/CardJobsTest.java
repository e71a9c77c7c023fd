/*
 * Drives the card screens end to end. openWith saves a wallet with one card called Bank, opens it,
 * and starts the launcher and the folder screen. Each test then moves between screens by taking
 * the next started intent with next, starting it, and handing its result back with back. Checks
 * read the wallet file anew through reopen, so they see what was written rather than objects in
 * memory. The tests cover adding a card from a template, the card view's masking, copying, quick
 * actions, star and delete, and editing with save or discard.
 */
package net.allenia.safewallet.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import net.allenia.safewallet.CCard;
import net.allenia.safewallet.CCardProperty;
import net.allenia.safewallet.CDataManager;
import net.allenia.safewallet.CFileObject;
import net.allenia.safewallet.CFolder;
import net.allenia.safewallet.CTemplates;
import net.allenia.safewallet.CWallet;
import net.allenia.safewallet.WalletLib;
import net.allenia.safewallet.cardprops.CDateTimeCardProperty;
import net.allenia.safewallet.cardprops.CPasswordCardProperty;
import net.allenia.safewallet.st.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 6 to 8: a new card from a template, viewing a card, editing a card; all checked in the wallet file. */
public class CardJobsTest extends AppTestBase
{
	/**
	 * Folder screen started by openWith; openCard and the result checks go through it.
	 */
	private FolderView folder;

	/** Opens a wallet holding one card of the given properties (name, value, type), then the launcher and the wallet tab. */
	private void openWith(Object... props) throws Exception
	{
		// saveWallet already adds the Business and Personal folders, which is why the card sits at
		// row 2 of the folder list.
		CWallet wallet = saveWallet("Family");
		CCard card = wallet.getRoot().AddCard("Bank", "Bank");
		// Arguments come in triples of name, value and type code, so ("User", "bob", 257) adds one
		// property. A count that is not a multiple of three throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < props.length; i += 3)
			card.AddProperty((String) props[i], (String) props[i + 1], (Integer) props[i + 2]);
		// Saving before opening gives the open wallet a file path for later saves and for reopen.
		open(save(wallet));
		start(SafeWalletMain.class);
		folder = start(FolderView.class);
	}

	/** The open wallet as its file holds it now. */
	private static CWallet reopen() throws Exception
	{
		// Reads the file directly, so the result shows only what was written to disk;
		// try-with-resources closes the stream.
		try (FileInputStream in = new FileInputStream(CDataManager.getOpenWallet().getFilePath()))
		{
			return CDataManager.getInst().LoadWalletFromStream(in, PASS);
		}
	}

	/**
	 * Looks only at the direct children of root, not inside subfolders, and returns null when no
	 * card has that caption.
	 */
	private static CCard card(CFolder root, String caption)
	{
		for (Object o : root.getChildObjects().values())
			if (o instanceof CCard && caption.equals(((CCard) o).getCaption()))
				return (CCard) o;
		return null;
	}

	/**
	 * Returns the first property with that name in the card's list, or null.
	 */
	private static CCardProperty prop(CCard card, String name)
	{
		for (CCardProperty p : card.getProperties())
			if (name.equals(p.getName()))
				return p;
		return null;
	}

	/** Runs the next started activity (started by 'from') as the host would. */
	private static <T extends Activity> T next(Activity from, Class<T> type)
	{
		Intent intent = shadowOf(from).getNextStartedActivity();
		// Fails before building the screen if the started intent is not for the expected class.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return start(type, intent);
	}

	/** Returns the result of 'to' to 'from', which started it. */
	private static void back(Activity from, Activity to)
	{
		// The screen must have finished, or its result is not yet final.
		assertTrue(to.isFinishing());
		// The result is delivered against the intent that started 'to', which Robolectric matches
		// to the request 'from' made.
		shadowOf(from).receiveResult(to.getIntent(), shadowOf(to).getResultCode(), shadowOf(to).getResultIntent());
		idle();
	}

	private static void clickRow(AdapterView<?> list, int position)
	{
		// The item id comes from the adapter, so listeners get the same id a real tap would pass.
		list.performItemClick(null, position, list.getAdapter().getItemId(position));
		idle();
	}

	private CardView openCard()
	{
		clickRow((ListView) folder.findViewById(R.id.ItemList), 2); // Business, Personal, then the card
		return next(folder, CardView.class);
	}

	@Test
	public void newCardFromBundledTemplateIsAddedSavedAndEdited() throws Exception
	{
		openWith();
		shadowOf(folder).clickMenuItem(R.id.newCard);
		NewCardView pick = next(folder, NewCardView.class);
		ListView list = (ListView) pick.findViewById(R.id.ItemList);
		// With no custom templates file present, four bundled template cards are listed.
		assertEquals(4, list.getAdapter().getCount());
		Set<Integer> types = new HashSet<Integer>();
		for (int i = 0; i < 4; i++)
			for (CCardProperty p : ((CCard) list.getAdapter().getItem(i)).getProperties())
				types.add(p.getType());
		// Between them the four templates use 11 distinct property type codes.
		assertEquals(11, types.size());
		CCard template = (CCard) list.getAdapter().getItem(0);
		clickRow(list, 0);
		// Picking a template finishes the picker. Passing its result to the folder screen makes
		// that screen add and save the card and then start the editor.
		back(folder, pick);

		Intent edit = shadowOf(folder).getNextStartedActivity();
		assertEquals(EditCardView.class.getName(), edit.getComponent().getClassName());
		CCard added = (CCard) CDataManager.getCurrObject();
		// The added card and its first property must be new objects, so editing them cannot change
		// the template.
		assertNotSame(template, added);
		assertNotSame(template.getProperties().get(0), added.getProperties().get(0));
		CCard saved = card(reopen(), template.getCaption());
		assertEquals(template.getProperties().size(), saved.getProperties().size());
		// The saved copy must carry a different item GUID from the template it came from.
		assertFalse(java.util.Arrays.equals(template.getItemGuid(), saved.getItemGuid()));
		// The folder list grows from three rows to four: the two folders, Bank and the new card.
		assertEquals(4, ((ListView) folder.findViewById(R.id.ItemList)).getAdapter().getCount());
	}

	/** A custom templates file on the storage (one template card) is listed with the bundled ones. */
	@Test
	public void customTemplatesFromStorageAreListed() throws Exception
	{
		openWith();
		// Starts from the bundled templates wallet, opened with the templates password, then
		// empties it so the custom file holds only Locker.
		CWallet custom = CDataManager.getInst().LoadWalletFromStream(
				folder.getResources().openRawResource(R.raw.apptmplt), CTemplates.TEMPLATES_PASS);
		// toArray copies the children first, since deleting while iterating the live values view
		// could throw ConcurrentModificationException.
		for (Object o : custom.getChildObjects().values().toArray())
			custom.DeleteChild((CFileObject) o);
		custom.AddCard("Locker", "Locker");
		// Overwrites the root GUID array in place with the first 16 bytes of CUSTOM_TEMPLATE_GUID
		// before saving.
		System.arraycopy(CTemplates.CUSTOM_TEMPLATE_GUID, 0, custom.getRootGUID(), 0, 16);
		File file = new File(WalletLib.getWalletLib().getWalletsDir(), "custom.swlt");
		CDataManager.getInst().SaveWalletToFile(custom, file.getPath());
		WalletLib.refresh();
		// The cached templates live in a private static field, so reflection clears it and the
		// next read picks up the new file.
		Field templates = CTemplates.class.getDeclaredField("inst_Templates");
		templates.setAccessible(true);
		templates.set(null, null); // as in a new process: the templates are read once
		try
		{
			ListView list = (ListView) start(NewCardView.class).findViewById(R.id.ItemList);
			// Five rows: the four bundled templates plus Locker.
			assertEquals(5, list.getAdapter().getCount());
		}
		finally
		{
			// Cleanup removes the file, the library's custom templates and the cache, so later
			// tests see only the bundled four.
			file.delete();
			WalletLib.getWalletLib().setCstmTemplates(null);
			templates.set(null, null);
		}
	}

	@Test
	public void cardViewMasksCopiesActsStarsAndDeletes() throws Exception
	{
		// Six properties go in but the empty one is not listed, leaving five rows in order: Phone,
		// Mail, Site, Memo and Pass.
		openWith("Phone", "555", 266, "Mail", "a@b.org", 265, "Site", "example.org", 264, "Memo", "hello", 267,
				"Pass", "secret", 263, "Empty", "", 257);
		CardView view = openCard();
		ListView list = (ListView) view.findViewById(R.id.CardList);
		assertEquals(5, list.getAdapter().getCount());
		View[] rows = new View[5];
		for (int i = 0; i < 5; i++)
			rows[i] = list.getAdapter().getView(i, null, list);
		TextView pass = (TextView) rows[4].findViewById(R.id.secondLine);
		// The masked row shows ten asterisks even though 'secret' has six characters, so the mask
		// length does not follow the value.
		assertEquals("**********", pass.getText().toString());

		// Tapping a row copies the real, unmasked value to the clipboard and shows a toast.
		clickRow(list, 4);
		ClipboardManager clip = (ClipboardManager) view.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
		assertEquals("secret", clip.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals(view.getString(R.string.value_copied), ShadowToast.getTextOfLatestToast());

		String[] expected = { "tel:555", "mailto:a@b.org", "http://example.org" };
		for (int i = 0; i < 3; i++)
		{
			rows[i].findViewById(R.id.quickaction).performClick();
			assertEquals(expected[i], shadowOf(view).getNextStartedActivity().getData().toString());
		}
		rows[3].findViewById(R.id.quickaction).performClick();
		ViewNote note = next(view, ViewNote.class);
		assertEquals("hello", ((TextView) note.findViewById(R.id.noteVaule)).getText().toString());
		// On the password row, the quick action flips masking on the row's own view, as the two
		// clicks show.
		rows[4].findViewById(R.id.quickaction).performClick();
		assertEquals("secret", pass.getText().toString());
		rows[4].findViewById(R.id.quickaction).performClick();
		assertEquals("**********", pass.getText().toString());
		// With default_masking off, a newly built adapter shows the password row in clear text.
		PreferenceManager.getDefaultSharedPreferences(view).edit().putBoolean("default_masking", false).commit();
		View unmasked = new CardAdapter(((CCard) CDataManager.getCurrObject()).getProperties(), view).getView(4, null, list);
		assertEquals("secret", ((TextView) unmasked.findViewById(R.id.secondLine)).getText().toString());

		((CheckBox) view.findViewById(R.id.star)).performClick();
		// Starring saves at once, and the file read back has Bank as a favourite.
		assertTrue(card(reopen(), "Bank").isFavorite());

		shadowOf(view).clickMenuItem(R.id.delete);
		// Delete finishes the card view, and on its result the folder screen drops to just the two
		// folders.
		back(folder, view);
		assertNull(card(CDataManager.getOpenWallet(), "Bank"));
		assertNull(card(reopen(), "Bank"));
		assertEquals(2, ((ListView) folder.findViewById(R.id.ItemList)).getAdapter().getCount());
	}

	private static View row(EditCardView edit, String name)
	{
		// Finds an edit row by the label in its propname view; returns null when none matches, so
		// callers chaining findViewById would then throw.
		ViewGroup rows = (ViewGroup) edit.findViewById(R.id.prop_section);
		for (int i = 0; i < rows.getChildCount(); i++)
			if (name.equals(((TextView) rows.getChildAt(i).findViewById(R.id.propname)).getText().toString()))
				return rows.getChildAt(i);
		return null;
	}

	@Test
	public void editCardSavesOnDoneOnly() throws Exception
	{
		// Expiry starts empty and Issued holds a value, so their not-null boxes start in opposite
		// states.
		openWith("User", "bob", 257, "Expiry", "", 259, "Issued", "86400", 259, "Memo", "hello", 267);
		CardView view = openCard();
		ListView list = (ListView) view.findViewById(R.id.CardList);
		ClipboardManager clip = (ClipboardManager) view.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
		clickRow(list, 0);
		assertEquals("bob", clip.getPrimaryClip().getItemAt(0).getText().toString());
		shadowOf(view).clickMenuItem(R.id.edit);
		EditCardView edit = next(view, EditCardView.class);
		((EditText) edit.findViewById(R.id.name)).setText("Bank2");

		edit.findViewById(R.id.icon).performClick();
		SelectIconView icons = next(edit, SelectIconView.class);
		// Cell 4 of the icon grid gives a saved icon index of 5, as checked below.
		clickRow((AdapterView<?>) icons.findViewById(R.id.gridview), 4);
		back(edit, icons);

		((EditText) row(edit, "User").findViewById(R.id.propvalue)).setText("alice");
		// Ticking the empty Expiry's box enables the date field that opens the picker.
		assertFalse(((CheckBox) row(edit, "Expiry").findViewById(R.id.date_check_notnull)).isChecked());
		row(edit, "Expiry").findViewById(R.id.date_check_notnull).performClick();
		row(edit, "Expiry").findViewById(R.id.date_date).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months are zero-based, so 0 is January; only the year and day are checked
		// later.
		picker.updateDate(2030, 0, 15);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Unticking Issued's box makes it save as empty.
		row(edit, "Issued").findViewById(R.id.date_check_notnull).performClick();
		row(edit, "Memo").findViewById(R.id.remove).performClick();

		edit.findViewById(R.id.add).performClick();
		NewPropView add = next(edit, NewPropView.class);
		// Saving with an empty name keeps the screen open and shows the name error toast.
		add.findViewById(R.id.saveButton).performClick();
		assertFalse(add.isFinishing());
		assertEquals(add.getString(R.string.name_empty_error), ShadowToast.getTextOfLatestToast());
		((EditText) add.findViewById(R.id.name)).setText(" PIN ");
		((Spinner) add.findViewById(R.id.type)).setSelection(6);
		// The row is later found as PIN, so the spaces around the name are trimmed. Spinner
		// position 6 gives a password property, as the instanceof check below shows.
		add.findViewById(R.id.saveButton).performClick();
		back(edit, add);

		edit.findViewById(R.id.add).performClick();
		add = next(edit, NewPropView.class);
		((EditText) add.findViewById(R.id.name)).setText("Gone");
		add.findViewById(R.id.saveButton).performClick();
		back(edit, add);
		// A property added and removed before saving never reaches the file.
		row(edit, "Gone").findViewById(R.id.remove).performClick();

		row(edit, "PIN").findViewById(R.id.keygen).performClick();
		KeygenView keygen = next(edit, KeygenView.class);
		// gen_paste_pass generates a password and returns it as the result, which back hands to
		// the PIN row.
		keygen.findViewById(R.id.gen_paste_pass).performClick();
		String generated = ((EditText) keygen.findViewById(R.id.password_line)).getText().toString();
		back(edit, keygen);
		assertEquals(generated, ((EditText) row(edit, "PIN").findViewById(R.id.propvalue)).getText().toString());

		// Only Done writes the file; every change above is checked after reading it back.
		edit.findViewById(R.id.saveButton).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		CCard saved = card(reopen(), "Bank2");
		assertEquals(5, saved.getIconIndex());
		assertEquals("alice", prop(saved, "User").getRealValue());
		Calendar expiry = Calendar.getInstance();
		expiry.setTime(((CDateTimeCardProperty) prop(saved, "Expiry")).getDate());
		assertEquals(2030, expiry.get(Calendar.YEAR));
		assertEquals(15, expiry.get(Calendar.DAY_OF_MONTH));
		assertTrue(prop(saved, "Issued").isEmpty());
		assertNull(prop(saved, "Memo"));
		assertNull(prop(saved, "Gone"));
		assertTrue(prop(saved, "PIN") instanceof CPasswordCardProperty);
		assertEquals(generated, prop(saved, "PIN").getRealValue());

		back(view, edit);
		clickRow(list, 2); // User, Expiry, PIN: the rows copy the edited values
		assertEquals(generated, clip.getPrimaryClip().getItemAt(0).getText().toString());
		shadowOf(view).clickMenuItem(R.id.edit);
		edit = next(view, EditCardView.class);
		((EditText) edit.findViewById(R.id.name)).setText("Other");
		row(edit, "User").findViewById(R.id.remove).performClick();
		// Discard cancels: the rename and the removed User stay out of the file, and the current
		// object keeps the caption Bank2.
		edit.findViewById(R.id.discardButton).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(edit).getResultCode());
		saved = card(reopen(), "Bank2");
		assertEquals("alice", prop(saved, "User").getRealValue());
		assertEquals("Bank2", ((CFileObject) CDataManager.getCurrObject()).getCaption());

		// a wallet file that can't be written: the user is told
		File file = new File(CDataManager.getOpenWallet().getFilePath());
		// A directory put at the wallet's path makes the next save fail.
		assertTrue(file.delete() && file.mkdir());
		((CheckBox) view.findViewById(R.id.star)).performClick();
		// The star's immediate save reports the failure with a toast.
		assertEquals("Unable to save the wallet", ShadowToast.getTextOfLatestToast());
	}
}
