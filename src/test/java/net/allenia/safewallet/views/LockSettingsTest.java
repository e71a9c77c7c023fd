/*
 * Checks how the wallet screens close, and the settings screen. Inactivity and screen-off each
 * send an intent to SafeWalletService, which serveAndWaitFor runs by hand before waiting for the
 * screens to finish. Leaving the browse screen locks the wallet and stops the timer, and each
 * settings entry opens its screen or link or stores its value. try_open_last makes the launcher
 * ask for the last wallet's password after a refresh broadcast.
 */
package net.allenia.safewallet.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListView;

import net.allenia.safewallet.CDataManager;
import net.allenia.safewallet.CWallet;
import net.allenia.safewallet.services.SafeWalletService;
import net.allenia.safewallet.st.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Locking the wallet screens, and the settings screen. */
public class LockSettingsTest extends BrowseTestBase
{
	private static SharedPreferences prefs()
	{
		// The application's default preferences, the same store the screens read.
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** Hands a started intent to the service as the host does, then waits for the wallet screens to end. */
	private static void serveAndWaitFor(Intent intent, Activity... screens) throws Exception
	{
		// Robolectric does not run started services, so the test builds the service with the
		// intent and calls startCommand itself.
		Robolectric.buildService(SafeWalletService.class, intent).create().startCommand(0, 1);
		// Polls for up to 10 seconds on the first screen only, idling so posted finishes run; then
		// every screen must be finishing.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end && !screens[0].isFinishing(); )
		{
			Thread.sleep(50);
			idle();
		}
		for (Activity screen : screens)
			assertTrue(screen.getClass().getSimpleName(), screen.isFinishing());
	}

	@Test
	public void inactivityTimeoutEndsTheWalletScreens() throws Exception
	{
		BrowseWalletView browse = browse(family()).get();
		FolderView folder = start(tab(browse, "wallet"));
		// With should_timeout off, a touch starts no service.
		browse.onUserInteraction();
		assertNull(shadowOf(browse).getNextStartedService());
		// The timeout is stored as the string "1" and arrives in the intent as the long 1.
		prefs().edit().putBoolean("should_timeout", true).putString("timeout_length", "1").commit();
		browse.onUserInteraction();
		Intent touch = shadowOf(browse).getNextStartedService();
		assertEquals(SafeWalletService.TOUCH_TIMEOUT_TIMER, touch.getAction());
		assertEquals(1L, touch.getLongExtra(SafeWalletService.TIMEOUT_LENGTH, 0));
		serveAndWaitFor(touch, browse, folder);
	}

	@Test
	public void screenOffEndsTheWalletScreensOnlyWithLockOnBackground() throws Exception
	{
		BrowseWalletView browse = browse(family()).get();
		prefs().edit().putBoolean("should_lock_on_bg", false).commit();
		FolderView kept = start(tab(browse, "wallet"));
		// With should_lock_on_bg false, screen-off starts nothing.
		kept.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		idle();
		assertNull(shadowOf(kept).getNextStartedService());

		prefs().edit().putBoolean("should_lock_on_bg", true).commit();
		FolderView folder = start(tab(browse, "wallet"));
		folder.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		idle();
		Intent kill = shadowOf(folder).getNextStartedService();
		assertEquals(SafeWalletService.KILL_SAFEWALLET, kill.getAction());
		serveAndWaitFor(kill, browse, folder);
	}

	@Test
	public void leavingTheBrowseScreenLocksTheWallet() throws Exception
	{
		CWallet wallet = family();
		BrowseWalletView browse = browse(wallet).get();
		// Opening a wallet records its path as last_opened_path.
		assertEquals(wallet.getFilePath(), prefs().getString("last_opened_path", null));
		browse.finish();
		// The launcher gets the cancelled result the browse screen returns, and handling it closes
		// the wallet and stops the timeout timer.
		shadowOf(main).receiveResult(browseIntent, Activity.RESULT_CANCELED, null);
		assertNull(CDataManager.getOpenWallet());
		assertEquals(SafeWalletService.STOP_TIMEOUT_TIMER, shadowOf(main).getNextStartedService().getAction());
		// Locking loses nothing: the file still holds all three cards.
		assertEquals(3, reload(wallet).getRoot().searchCards(new net.allenia.safewallet.search.CNormalSearch()).length);
	}

	private static void click(PreferenceView settings, String key)
	{
		// Clicks the list row whose adapter item is this preference; a key not in the list leaves
		// nothing clicked.
		Preference pref = settings.findPreference(key);
		ListView list = settings.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) == pref)
				list.performItemClick(null, i, i);
		idle();
	}

	@Test
	public void settingsOpenTheirScreensAndStoreTheirValues() throws Exception
	{
		saveWallet("Family");
		main = start(SafeWalletMain.class);
		shadowOf(main).clickMenuItem(R.id.settings);
		PreferenceView settings = Robolectric.buildActivity(PreferenceView.class, shadowOf(main).getNextStartedActivity()).setup().get();
		idle();
		String[][] opens = {{"dropbox_btn", "DropboxLoginView"}, {"about", "AboutActivity"}, {"companion", "DesktopCompanionView"},
				{"subscribe_btn", "SubscribeActivity"}, {"facebook", "http://www.facebook.com/examplesoft"}, {"twitter", "http://twitter.com/#!/examplesoft"}};
		for (String[] open : opens)
		{
			click(settings, open[0]);
			Intent started = shadowOf(settings).getNextStartedActivity();
			// Activities are compared by simple class name and links by the intent's data string.
			assertEquals(open[1], started.getComponent() != null ? started.getComponent().getClassName().replaceAll(".*\\.", "") : started.getDataString());
		}
		click(settings, "clear_dropbox_btn");
		// Clearing disables its own entry.
		assertFalse(settings.findPreference("clear_dropbox_btn").isEnabled());

		String[] checks = {"try_open_last", "try_as_you_type", "default_masking", "should_timeout", "should_lock_on_bg", "use_dropbox"};
		// Defaults pair with checks by index, and one click must store the opposite of each.
		boolean[] defaults = {false, true, true, false, true, false};
		for (int i = 0; i < checks.length; i++)
		{
			click(settings, checks[i]);
			assertEquals(checks[i], !defaults[i], prefs().getBoolean(checks[i], defaults[i]));
		}
		click(settings, "timeout_length");
		((EditTextPreference) settings.findPreference("timeout_length")).getEditText().setText("60");
		// The timeout entry opens a dialog whose OK button stores the typed text as a string.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("60", prefs().getString("timeout_length", "180"));
	}

	@Test
	public void tryOpenLastAsksForTheLastWalletsPasswordAfterARefresh() throws Exception
	{
		CWallet wallet = family();
		// Browsing first records this wallet as the last one opened.
		browse(wallet);
		prefs().edit().putBoolean("try_open_last", true).commit();
		main = start(SafeWalletMain.class);
		// After the refresh broadcast, the launcher starts CAskForPassword for that file.
		main.sendBroadcast(new Intent(SafeWalletService.REFRESH_WALLETS_BROADCAST));
		idle();
		Intent ask = shadowOf(main).getNextStartedActivity();
		assertEquals(CAskForPassword.class.getName(), ask.getComponent().getClassName());
		assertEquals(wallet.getFilePath(), ask.getStringExtra("filename"));
	}
}
