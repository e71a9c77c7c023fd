/*
 * Walks the wallet screens as a user would. next takes each launched activity from its starter's
 * next started intent, builds it and sets it up. hand returns the activity's result to its
 * starter, looking up the request intent in the started map. Files are checked by listing the
 * wallets folder and by reading a wallet file again with its password. longPress drives context
 * menus, shown reads folder screens as their rows or "empty", and the folder tests build their
 * wallet with browseWallet.
 */
package net.allenia.safewallet.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.allenia.safewallet.CDataManager;
import net.allenia.safewallet.CFileObject;
import net.allenia.safewallet.CFolder;
import net.allenia.safewallet.CWallet;
import net.allenia.safewallet.WalletLib;
import net.allenia.safewallet.st.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The wallet screens: create, open, delete a wallet; browse, add, edit and delete folders. */
public class WalletScreensTest extends AppTestBase
{
	/** The intent each activity was started with, to hand its result back to its starter. */
	private final Map<Activity, Intent> started = new HashMap<Activity, Intent>();

	/**
	 * Asserts that the next started activity has the expected type, builds it through setup with
	 * that intent and records the intent, so hand can return the result later.
	 */
	private <T extends Activity> T next(Activity from, Class<T> type)
	{
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		started.put(activity, intent);
		return activity;
	}

	private void hand(Activity from, Activity to)
	{
		// Passes the result code and intent of from back to to. from must have been created by
		// next, because the request intent comes from the started map.
		shadowOf(to).receiveResult(started.get(from), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
	}

	private static String notice()
	{
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// The message of the latest alert dialog, or null when no dialog has been shown.
		return dialog == null ? null : shadowOf(dialog).getMessage().toString();
	}

	/** A long press on a list row and a tap on the item of the context menu it shows. */
	private static void longPress(AbsListView list, int position, int itemId)
	{
		// idle lets the list lay out its children first. The child index is the adapter position
		// minus the first visible position, because getChildAt counts only the rows on screen.
		idle();
		assertTrue(list.showContextMenuForChild(list.getChildAt(position - list.getFirstVisiblePosition())));
		// The context menu appears as an alert dialog whose list items are the MenuItems.
		ListView items = ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++)
			if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == itemId)
			{
				items.performItemClick(null, i, i);
				return;
			}
		// Reached only when the context menu has no item with that id.
		fail("no menu item " + itemId);
	}

	private static List<String> rows(Adapter adapter)
	{
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++)
			out.add(adapter.getItem(i).toString());
		return out;
	}

	/** The wallet file read again with its password, apart from the open wallet. */
	private static CWallet reread(String path) throws Exception
	{
		return CDataManager.getInst().LoadWalletFromStream(new FileInputStream(path), PASS);
	}

	private static CFileObject child(CFolder folder, String caption)
	{
		// Returns the first direct child whose toString equals the caption, or null. Subfolders
		// are not searched.
		for (Enumeration<?> e = folder.getChildObjects().elements(); e.hasMoreElements();)
		{
			CFileObject object = (CFileObject) e.nextElement();
			if (object.toString().equals(caption))
				return object;
		}
		return null;
	}

	private static NewWalletView fill(NewWalletView view, String name, String pass, String verify)
	{
		((TextView) view.findViewById(R.id.name)).setText(name);
		((TextView) view.findViewById(R.id.password)).setText(pass);
		((TextView) view.findViewById(R.id.verify)).setText(verify);
		// Saves whatever was typed; callers then read the notice or the finishing state.
		view.findViewById(R.id.saveButton).performClick();
		return view;
	}

	private static String[] walletFiles() throws Exception
	{
		String[] files = new File(WalletLib.getWalletLib().getWalletsDir()).list();
		// Sorted because File.list gives no fixed order.
		Arrays.sort(files);
		return files;
	}

	@Test
	public void createWalletFromNoWalletsScreenAndMenu() throws Exception
	{
		SafeWalletMain main = start(SafeWalletMain.class);
		main.findViewById(R.id.no_wallets_create_wallet_button).performClick();
		NewWalletView create = next(main, NewWalletView.class);
		// Each entry holds a name, a password, a verify value and the name of the string resource
		// its error should use. Refused are a mismatch, a three-character password and a blank
		// name.
		String[][] bad = { { "Home", "abcd", "abce", "newwallet_pass_match" }, { "Home", "abc", "abc", "newwallet_pass_length" },
				{ "  ", "abcd", "abcd", "name_empty_error" } };
		for (String[] entry : bad)
		{
			fill(create, entry[0], entry[1], entry[2]);
			// Looks the resource up by name, so the table can hold names instead of ids.
			assertEquals(main.getString(main.getResources().getIdentifier(entry[3], "string", main.getPackageName())), notice());
			assertFalse(create.isFinishing());
		}
		// None of the refused entries wrote a file.
		assertEquals(0, walletFiles().length);
		// a file where the wallets folder should be: the error stays on screen
		File dir = new File(WalletLib.getWalletLib().getWalletsDir());
		// A plain file in place of the wallets folder makes the save fail.
		assertTrue(dir.delete() && dir.createNewFile());
		fill(create, "Home", "abcd", "abcd");
		assertEquals("Unable to create new wallet, please try again later", notice());
		assertFalse(create.isFinishing());
		// Restores a real folder before the valid save.
		assertTrue(dir.delete() && dir.mkdir());

		// Surrounding spaces are trimmed, so the wallet is saved as Home.
		fill(create, " Home ", "abcd", "abcd");
		assertTrue(create.isFinishing());
		hand(create, main);
		String[] files = walletFiles();
		assertEquals(1, files.length);
		CWallet wallet = CDataManager.getInst().LoadWalletFromStream(
				new FileInputStream(WalletLib.getWalletLib().getWalletsDir() + files[0]), "abcd");
		assertEquals("Home", wallet.toString());
		// The only file's name is the one walletToFilename gives for this wallet.
		assertEquals(new File(WalletLib.getWalletLib().walletToFilename(wallet)).getName(), files[0]);
		assertNotNull(child(wallet, "Business"));
		assertNotNull(child(wallet, "Personal"));
		// A new wallet holds exactly the Business and Personal folders.
		assertEquals(2, wallet.getChildObjects().size());
		ListView list = (ListView) main.findViewById(R.id.ListView01);
		// After the result is handed back, the main list shows the new wallet.
		assertEquals(Arrays.asList("Home"), rows(list.getAdapter()));

		// The menu's add wallet item opens the same screen; a second wallet makes two rows.
		assertTrue(shadowOf(main).clickMenuItem(R.id.addWallet));
		hand(fill(next(main, NewWalletView.class), "Work", "wxyz", "wxyz"), main);
		assertEquals(2, list.getAdapter().getCount());
	}

	@Test
	public void openWalletAsksPasswordThenShowsTabs() throws Exception
	{
		saveWallet("Family");
		// Runs once with try_as_you_type on and once with it off.
		for (boolean asYouType : new boolean[] { true, false })
		{
			PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("try_as_you_type", asYouType).commit();
			SafeWalletMain main = start(SafeWalletMain.class);
			ListView list = (ListView) main.findViewById(R.id.ListView01);
			list.performItemClick(null, 0, 0);
			CAskForPassword ask = next(main, CAskForPassword.class);
			assertEquals("Family", ((TextView) ask.findViewById(R.id.walletName)).getText().toString());
			EditText pass = (EditText) ask.findViewById(R.id.passField);
			pass.setText("wrong");
			ask.findViewById(R.id.saveButton).performClick();
			// A wrong password keeps the prompt open.
			assertFalse(ask.isFinishing());
			pass.setText(PASS);
			// With try_as_you_type on, typing the right password already finishes the prompt; with
			// it off, only the click does.
			assertEquals(asYouType, ask.isFinishing());
			ask.findViewById(R.id.saveButton).performClick();
			assertTrue(ask.isFinishing());
			assertEquals(Activity.RESULT_OK, shadowOf(ask).getResultCode());
			hand(ask, main);
			// Handing the OK result to the main screen opens the wallet and launches the browse
			// screen.
			assertEquals("Family", CDataManager.getOpenWallet().toString());
			BrowseWalletView browse = next(main, BrowseWalletView.class);
			TabHost tabs = browse.getTabHost();
			String[][] specs = { { "wallet", "FolderView" }, { "favorites", "FavoritesView" }, { "search", "SearchView" },
					{ "websites", "NoWebsiteLoginsView" } };
			// Maps each tab tag to the activity class it hosts; the regex strips everything up to
			// the last dot of the short class name.
			for (String[] spec : specs)
				assertEquals(spec[1], shadowOf(shadowOf(tabs).getSpecByTag(spec[0])).getContentAsIntent().getComponent().getShortClassName()
						.replaceFirst(".*\\.", ""));
			// Locks the wallet, so the next pass starts with no wallet open.
			CDataManager.getInst().lockWallet();
		}
		// the file gone between the password and the load: the notice, not a crash
		SafeWalletMain main = start(SafeWalletMain.class);
		((ListView) main.findViewById(R.id.ListView01)).performItemClick(null, 0, 0);
		CAskForPassword ask = next(main, CAskForPassword.class);
		((EditText) ask.findViewById(R.id.passField)).setText(PASS);
		ask.findViewById(R.id.saveButton).performClick();
		// The file named in the prompt's intent is deleted after the password is accepted but
		// before the result reaches the main screen, so the load fails.
		assertTrue(new File(ask.getIntent().getStringExtra("filename")).delete());
		hand(ask, main);
		assertEquals(main.getString(R.string.error_opening_ioexception), notice());
	}

	@Test
	public void deleteWalletFromListMenu() throws Exception
	{
		saveWallet("One");
		saveWallet("Two");
		SafeWalletMain main = start(SafeWalletMain.class);
		ListView list = (ListView) main.findViewById(R.id.ListView01);
		// Cancel keeps both; Yes and No each delete the local file (Dropbox is off).
		int[] buttons = { AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL };
		for (int i = 0; i < buttons.length; i++)
		{
			// The last row, captured before the delete, is the one expected to remain after yes
			// removes row 0.
			String second = rows(list.getAdapter()).get(list.getAdapter().getCount() - 1);
			longPress(list, 0, R.id.delete);
			assertEquals(main.getString(R.string.delete_wallet_from_dropbox_message), notice());
			((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(buttons[i]).performClick();
			idle();
			// Files left: 2 after cancel, 1 after yes, 0 after no.
			assertEquals(2 - i, walletFiles().length);
			if (i == 1)
				assertEquals(Arrays.asList(second), rows(list.getAdapter()));
		}
		// With no wallet left, the main screen shows the no-wallets buttons.
		assertNotNull(main.findViewById(R.id.no_wallets_create_wallet_button));
	}

	/** What the folder screen shows: its rows, or "empty" with the empty-folder buttons. */
	private static List<String> shown(Activity view)
	{
		ListView list = (ListView) view.findViewById(R.id.ItemList);
		if (list == null)
		{
			// A missing list means the empty-folder layout, which must show both create buttons.
			assertNotNull(view.findViewById(R.id.empty_folder_create_card_button));
			assertNotNull(view.findViewById(R.id.empty_folder_create_folder_button));
			return Arrays.asList("empty");
		}
		return rows(list.getAdapter());
	}

	/** A folder whose GUID's Base64 holds the characters that differ between the two alphabets. */
	private static CFolder folder(CFolder parent, String caption, int fill)
	{
		// The folder is added, removed, given its GUID and added back, so the parent holds it only
		// once its GUID is set.
		CFolder folder = parent.AddFolder(caption);
		parent.DeleteChild(folder);
		byte[] guid = new byte[16];
		Arrays.fill(guid, (byte) fill);
		folder.setItemGuid(guid);
		parent.Add(folder);
		return folder;
	}

	/** A wallet: folders b (holding Deep, holding Deeper) and A (empty), cards Z and a card. */
	private static CWallet browseWallet() throws Exception
	{
		CWallet wallet = new CWallet();
		wallet.setCaption("Browse");
		wallet.setPassword(PASS);
		wallet.getRoot().AddCard("Z", null).setIconIndex(12);
		folder(folder(wallet.getRoot(), "b", 0xFF), "Deep", 0xFB).AddFolder("Deeper");
		wallet.getRoot().AddCard("a card", null).setIconIndex(7);
		wallet.getRoot().AddFolder("A").setIconIndex(5);
		// The wallet is saved and opened and the main screen is started, so the folder screens
		// find an open wallet.
		open(save(wallet));
		start(SafeWalletMain.class);
		return wallet;
	}

	@Test
	public void browseFoldersAndComeBackAfterRecreate() throws Exception
	{
		browseWallet();
		ActivityController<FolderView> controller = Robolectric.buildActivity(FolderView.class).setup();
		FolderView view = controller.get();
		// Folders come before cards, and each group is in case-insensitive caption order.
		List<String> root = Arrays.asList("A", "b", "a card", "Z");
		assertEquals(root, shown(view));
		ListView list = (ListView) view.findViewById(R.id.ItemList);
		idle();
		// The expected icon index of each row in that order is A 5, b 180, a card 7 and Z 12;
		// browseWallet set A, a card and Z.
		int[] icons = { 5, 180, 7, 12 };
		for (int i = 0; i < icons.length; i++)
			assertEquals(view.getResources().getIdentifier("iconstore" + icons[i], "drawable", view.getPackageName()),
					shadowOf(((ImageView) list.getChildAt(i).findViewById(R.id.ImageView01)).getDrawable()).getCreatedFromResId());

		// Opens A, which is empty.
		list.performItemClick(null, 0, 0);
		assertEquals(Arrays.asList("empty"), shown(view));
		// Recreating keeps the current folder, and back then returns to the root.
		view = controller.recreate().get();
		assertEquals(Arrays.asList("empty"), shown(view));
		view.onBackPressed();
		assertEquals(root, shown(view));

		((ListView) view.findViewById(R.id.ItemList)).performItemClick(null, 1, 1);
		((ListView) view.findViewById(R.id.ItemList)).performItemClick(null, 0, 0);
		assertEquals(Arrays.asList("Deeper"), shown(view));
		view = controller.recreate().get();
		assertEquals(Arrays.asList("Deeper"), shown(view));
		// Each back climbs one level, even across recreations; back at the root finishes the
		// screen.
		view.onBackPressed();
		assertEquals(Arrays.asList("Deep"), shown(view));
		view = controller.recreate().get();
		assertEquals(Arrays.asList("Deep"), shown(view));
		view.onBackPressed();
		assertEquals(root, shown(view));
		view.onBackPressed();
		assertTrue(view.isFinishing());
	}

	private static EditFolderView editFolder(EditFolderView edit, String caption, int button)
	{
		((EditText) edit.findViewById(R.id.name)).setText(caption);
		edit.findViewById(button).performClick();
		// Both save and cancel are expected to close the edit screen.
		assertTrue(edit.isFinishing());
		return edit;
	}

	@Test
	public void newEditAndDeleteFolders() throws Exception
	{
		CWallet wallet = browseWallet();
		FolderView view = start(FolderView.class);
		assertTrue(shadowOf(view).clickMenuItem(R.id.newFolder));
		EditFolderView edit = next(view, EditFolderView.class);
		// A new folder is offered the caption NewFolder.
		assertEquals("NewFolder", ((EditText) edit.findViewById(R.id.name)).getText().toString());
		edit.findViewById(R.id.icon).performClick();
		SelectIconView select = next(edit, SelectIconView.class);
		GridView grid = (GridView) select.findViewById(R.id.gridview);
		// Grid position 9 is expected to save icon index 10.
		grid.performItemClick(null, 9, grid.getAdapter().getItemId(9));
		hand(select, edit);
		hand(editFolder(edit, "New", R.id.saveButton), view);
		// New is placed among the folders in caption order, ahead of the cards.
		assertEquals(Arrays.asList("A", "b", "New", "a card", "Z"), shown(view));
		assertEquals(10, child(reread(wallet.getFilePath()), "New").getIconIndex());

		ListView list = (ListView) view.findViewById(R.id.ItemList);
		// Row 0 is the empty folder A, and its empty-folder button creates a folder inside it.
		list.performItemClick(null, 0, 0);
		view.findViewById(R.id.empty_folder_create_folder_button).performClick();
		hand(editFolder(next(view, EditFolderView.class), "Inner", R.id.saveButton), view);
		assertEquals(Arrays.asList("Inner"), shown(view));
		assertNotNull(child((CFolder) child(reread(wallet.getFilePath()), "A"), "Inner"));
		// Back to the root before the edits.
		view.onBackPressed();

		list = (ListView) view.findViewById(R.id.ItemList);
		longPress(list, 1, R.id.edit);
		edit = next(view, EditFolderView.class);
		assertEquals("b", ((EditText) edit.findViewById(R.id.name)).getText().toString());
		// Cancel leaves b unchanged on screen and in the file.
		hand(editFolder(edit, "Changed", R.id.cancelButton), view);
		assertEquals(Arrays.asList("A", "b", "New", "a card", "Z"), shown(view));
		assertNotNull(child(reread(wallet.getFilePath()), "b"));
		longPress(list, 1, R.id.edit);
		// Save renames b to Changed in place.
		hand(editFolder(next(view, EditFolderView.class), "Changed", R.id.saveButton), view);
		assertEquals(Arrays.asList("A", "Changed", "New", "a card", "Z"), shown(view));

		// Deleting row 0 (A) first shifts the rows up, so Z is then at row 3.
		longPress(list, 0, R.id.delete);
		longPress(list, 3, R.id.delete);
		assertEquals(Arrays.asList("Changed", "New", "a card"), shown(view));
		// The reread file holds the three remaining children, without Z.
		CWallet saved = reread(wallet.getFilePath());
		assertEquals(3, saved.getChildObjects().size());
		assertNotNull(child(saved, "Changed"));
		assertNull(child(saved, "Z"));
	}
}
