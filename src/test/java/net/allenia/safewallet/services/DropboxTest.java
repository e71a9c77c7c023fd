/*
 * Drives the app's Dropbox features end to end under Robolectric. The dropbox.stub.root system
 * property points the Dropbox client at a temporary folder, and its "dropbox/SafeWallet Wallets"
 * subfolder holds the account's files. AsyncTasks run inline, services are run by hand from the
 * intents the app records, and the main looper is idled. This lets each test drive a view,
 * complete its background work, and then inspect files, shared preferences, toasts, broadcasts and
 * view state. The tests cover login and logout, two-way sync, errors and cancel, delete, upload on
 * close and clearing the cache.
 */
package net.allenia.safewallet.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.view.ContextMenu.ContextMenuInfo;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import net.allenia.safewallet.CWallet;
import net.allenia.safewallet.WalletLib;
import net.allenia.safewallet.st.R;
import net.allenia.safewallet.views.AppTestBase;
import net.allenia.safewallet.views.DropboxLoginView;
import net.allenia.safewallet.views.DropboxSyncView;
import net.allenia.safewallet.views.PreferenceView;
import net.allenia.safewallet.views.SafeWalletApplication;
import net.allenia.safewallet.views.SafeWalletMain;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The Dropbox account, sync, delete and cache jobs against the stand-in account in a fresh folder. */
public class DropboxTest extends AppTestBase
{
	private static final String EMAIL = "ann@example.com", PASSWORD = "secret1";
	/**
	 * One hour in milliseconds, used to push file modification times apart in a known direction.
	 */
	private static final long HOUR = 3600 * 1000;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private File remote;

	@Before
	public void account() throws Exception
	{
		// Set before any view builds a client; leaveAccount clears it so it does not carry into
		// other test classes.
		System.setProperty("dropbox.stub.root", tmp.getRoot().getPath());
		// Only the path is made here, not the folder, so a test that never uploads can assert that
		// it is absent.
		remote = new File(tmp.getRoot(), "dropbox/SafeWallet Wallets");
		// Background work of every AsyncTask runs synchronously on the calling thread; only the
		// posted onPostExecute still waits for the looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void leaveAccount()
	{
		System.clearProperty("dropbox.stub.root");
	}

	private static Context app()
	{
		return RuntimeEnvironment.getApplication();
	}

	private static DropboxLoginView login(Intent intent, String email, String password)
	{
		// setup() takes the activity through create, start and resume; the intent may be null for
		// a plain start.
		DropboxLoginView view = Robolectric.buildActivity(DropboxLoginView.class, intent).setup().get();
		((EditText) view.findViewById(R.id.login_email)).setText(email);
		((EditText) view.findViewById(R.id.login_password)).setText(password);
		view.findViewById(R.id.login_submit).performClick();
		// Lets the main looper run the login task's onPostExecute, so toasts, stored keys and the
		// finishing state can be seen on return.
		idle();
		return view;
	}

	private static String keys()
	{
		// Null means no access key is stored, which the tests treat as logged out.
		return app().getSharedPreferences("dropbox_prefs", 0).getString("DROPBOX_ACCESS_KEY", null);
	}

	/** Hands the intent the app started to SafeWalletService as the host does. */
	private static void run(Intent intent)
	{
		// Only create() runs; onHandleIntent is then called directly, so the service work finishes
		// on the test thread before idle() delivers what it posted.
		SafeWalletService service = Robolectric.buildService(SafeWalletService.class, intent).create().get();
		service.onHandleIntent(intent);
		idle();
	}

	private static DropboxSyncView sync(Intent intent)
	{
		DropboxSyncView view = Robolectric.buildActivity(DropboxSyncView.class, intent).setup().get();
		// The sync view starts the service itself; its recorded intent is taken and run here.
		run(shadowOf(view).getNextStartedService());
		return view;
	}

	private static String title(Activity view)
	{
		return ((TextView) view.findViewById(R.id.dropbox_step_title)).getText().toString();
	}

	private static File file(CWallet wallet)
	{
		return new File(wallet.getFilePath());
	}

	@Test
	public void loginShowsAccountReopensLoggedInAndLogsOut()
	{
		// Both bad inputs end in a toast and leave no keys behind.
		DropboxLoginView view = login(null, "ann.example", PASSWORD);
		assertEquals("Error, invalid e-mail", ShadowToast.getTextOfLatestToast());
		view = login(null, EMAIL, "12345");
		assertEquals("Error, password too short", ShadowToast.getTextOfLatestToast());
		assertNull(keys());

		view = login(null, EMAIL, PASSWORD);
		// A successful login stores keys, shows the account line, and finishes the view with
		// RESULT_OK.
		assertTrue(keys() != null);
		assertEquals("Logged in as ann (" + EMAIL + ")", ((TextView) view.findViewById(R.id.text)).getText().toString());
		assertTrue(view.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(view).getResultCode());

		// the app started again: a fresh client signs in with the stored keys
		((SafeWalletApplication) app()).setDropboxApi(new com.dropbox.client.DropboxAPI());
		// No e-mail is entered here, so the view must reach the logged-in state from the stored
		// keys after idle, without any click.
		view = start(DropboxLoginView.class);
		idle();
		Button submit = (Button) view.findViewById(R.id.login_submit);
		assertEquals("Log Out of Dropbox", submit.getText().toString());
		assertEquals("Logged in as ann (" + EMAIL + ")", ((TextView) view.findViewById(R.id.text)).getText().toString());
		// Clicking while logged in logs out: the keys are removed, the button text reverts and the
		// view stays open.
		submit.performClick();
		assertNull(keys());
		assertEquals("Log In to Dropbox", submit.getText().toString());
		assertFalse(view.isFinishing());
	}

	@Test
	public void wrongPasswordOrStaleKeysLeaveNoKeys()
	{
		login(null, EMAIL, PASSWORD);
		// Only the secret is overwritten, so the stored key no longer pairs with a valid secret.
		app().getSharedPreferences("dropbox_prefs", 0).edit().putString("DROPBOX_ACCESS_SECRET", "stale").commit();
		((SafeWalletApplication) app()).setDropboxApi(new com.dropbox.client.DropboxAPI());
		DropboxLoginView view = start(DropboxLoginView.class);
		idle();
		assertEquals("Failed user authentication for stored login tokens.", ShadowToast.getTextOfLatestToast());
		// The failed stored-token login also removes the key.
		assertNull(keys());
		assertEquals("Log In to Dropbox", ((Button) view.findViewById(R.id.login_submit)).getText().toString());

		// A wrong password afterwards gives the e-mail/password toast from LoginAsyncTask and
		// still stores no keys.
		view = login(null, EMAIL, "other-password");
		assertEquals("Error, wrong e-mail or password", ShadowToast.getTextOfLatestToast());
		assertNull(keys());
		assertFalse(view.isFinishing());
	}

	@Test
	public void firstSyncUploadsIntoEmptyAccountAndCloses() throws Exception
	{
		CWallet a = saveWallet("Family"), b = saveWallet("Work");
		login(null, EMAIL, PASSWORD);
		// The account starts empty, so both local wallets must be uploaded.
		DropboxSyncView view = sync(null);
		assertArrayEquals(Files.readAllBytes(file(a).toPath()), Files.readAllBytes(new File(remote, file(a).getName()).toPath()));
		assertTrue(new File(remote, file(b).getName()).exists());
		StringBuilder steps = new StringBuilder();
		// Broadcast actions with their common prefix stripped give the step order: one upload step
		// per wallet, then completion.
		for (Intent sent : shadowOf((Application) app()).getBroadcastIntents())
			steps.append(sent.getAction().replace("DROPBOX_UPDATE_", "")).append(' ');
		assertEquals("LOGIN_START CHECK_FOR_UPDATES_START UPLOADING_FILES_START UPLOADING_FILES_START SYNC_COMPLETE ", steps.toString());
		assertEquals("Sync complete", title(view));
		ProgressBar bar = (ProgressBar) view.findViewById(R.id.sync_progressbar);
		// The progress bar ends full.
		assertEquals(bar.getMax(), bar.getProgress());
		assertEquals(3 + 2 - 1, bar.getMax()); // the check step counted the two local wallets
		assertFalse(view.isFinishing());
		// The view is still open at completion and finishes once one second of looper time passes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(view.isFinishing());
	}

	@Test
	public void syncTakesTheNewerCopyEachWayAndLeavesOtherNames() throws Exception
	{
		CWallet there = saveWallet("NewerThere"), here = saveWallet("NewerHere"), only = saveWallet("OnlyThere");
		login(null, EMAIL, PASSWORD);
		remote.mkdirs();
		// Times are set relative to now: the NewerThere remote copy is an hour ahead of its local
		// copy, and the NewerHere remote copy is two hours behind its freshly saved local one.
		long now = System.currentTimeMillis();
		File r1 = new File(remote, file(there).getName()), r2 = new File(remote, file(here).getName());
		// The remote copy holds OnlyThere's bytes, so a download can be told apart from the local
		// contents.
		Files.copy(file(only).toPath(), r1.toPath());
		r1.setLastModified(now + HOUR);
		file(there).setLastModified(now - HOUR);
		Files.copy(file(only).toPath(), r2.toPath());
		r2.setLastModified(now - 2 * HOUR);
		// After the move, OnlyThere exists only in the account folder.
		Files.move(file(only).toPath(), new File(remote, file(only).getName()).toPath());
		// A non-wallet file in the account folder; it must stay there and must not be downloaded.
		File notes = new File(remote, "notes.txt");
		Files.write(notes.toPath(), "keep".getBytes());
		// Reloads the wallet library after files were moved on disk behind its back.
		WalletLib.refresh();

		byte[] onlyBytes = Files.readAllBytes(new File(remote, file(only).getName()).toPath());
		assertEquals("Sync complete", title(sync(null)));
		// Each side's newer copy wins: NewerThere took the remote bytes, NewerHere's local bytes
		// went up, and OnlyThere came down.
		assertArrayEquals(onlyBytes, Files.readAllBytes(file(there).toPath()));
		assertArrayEquals(Files.readAllBytes(file(here).toPath()), Files.readAllBytes(r2.toPath()));
		assertArrayEquals(onlyBytes, Files.readAllBytes(file(only).toPath()));
		assertTrue(notes.exists());
		assertFalse(new File(file(here).getParentFile(), "notes.txt").exists());
	}

	@Test
	public void notLoggedInErrorsAndCancelEndsCancelled()
	{
		// With no stored keys, sync ends in the error step with the token message, and the view
		// closes itself within a second.
		DropboxSyncView view = sync(null);
		assertEquals("Sync error", title(view));
		assertEquals("Access token is null, enter dropbox account details",
				((TextView) view.findViewById(R.id.dropbox_step_message)).getText().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(view.isFinishing());

		login(null, EMAIL, PASSWORD);
		// Built without an intent, with cancel clicked before the service work runs.
		view = Robolectric.buildActivity(DropboxSyncView.class).setup().get();
		view.findViewById(R.id.dropbox_cancel_sync).performClick();
		run(shadowOf(view).getNextStartedService());
		assertEquals("Cancelled", title(view));
		assertTrue(view.isFinishing());
		// The run was cancelled before any upload, so the account folder was never created.
		assertFalse(remote.exists());
	}

	@Test
	public void noWalletsDropboxSyncLogsInSyncsAndDeleteYesRemovesThere() throws Exception
	{
		// The wallet exists only in the account folder, so the main screen opens in its no-wallet
		// state.
		CWallet wallet = saveWallet("Family");
		remote.mkdirs();
		Files.move(file(wallet).toPath(), new File(remote, file(wallet).getName()).toPath());
		WalletLib.refresh();

		SafeWalletMain main = start(SafeWalletMain.class);
		main.findViewById(R.id.no_wallet_sync_button).performClick();
		// Dismissing the sync button's dialog with its neutral button leads to the login view.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle();
		Intent toLogin = shadowOf(main).getNextStartedActivity();
		assertEquals(DropboxLoginView.class.getName(), toLogin.getComponent().getClassName());
		DropboxLoginView loginView = login(toLogin, EMAIL, PASSWORD);
		// Passing the login view's result back to the main screen makes it start the sync view
		// next.
		shadowOf(main).receiveResult(toLogin, shadowOf(loginView).getResultCode(), null);
		Intent toSync = shadowOf(main).getNextStartedActivity();
		assertEquals(DropboxSyncView.class.getName(), toSync.getComponent().getClassName());
		// The sync downloads the wallet, after which the list shows one entry.
		sync(toSync);
		assertTrue(file(wallet).exists());
		assertEquals(1, ((ListView) main.findViewById(R.id.ListView01)).getAdapter().getCount());

		RoboMenu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		main.onPrepareOptionsMenu(menu);
		// While logged in to Dropbox, the Dropbox sync item is shown and the other sync item is
		// hidden.
		assertTrue(menu.findItem(R.id.sync_db).isVisible());
		assertFalse(menu.findItem(R.id.sync).isVisible());

		main.onContextItemSelected(new RoboMenuItem(R.id.delete) {
			@Override
			public ContextMenuInfo getMenuInfo()
			{
				// Position 0 targets the first list row, which is the only wallet.
				return new AdapterContextMenuInfo(null, 0, 0);
			}
		});
		// Confirming starts a service job; running it must remove both the local and the remote
		// copy.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		run(shadowOf(main).getNextStartedService());
		assertFalse(file(wallet).exists());
		assertFalse(new File(remote, file(wallet).getName()).exists());
		List<Intent> sent = shadowOf(main.getApplication()).getBroadcastIntents();
		// The last broadcast must be the delete completion, not a cancel.
		assertEquals(SafeWalletService.DROPBOX_UPDATE_DELETE_COMPLETED, sent.get(sent.size() - 1).getAction());
		assertNotEquals(SafeWalletService.DROPBOX_UPDATE_CANCEL_COMPLETED, sent.get(sent.size() - 1).getAction());
	}

	@Test
	public void closingTheWalletUploadsItWithUseDropbox() throws Exception
	{
		CWallet wallet = open(saveWallet("Family"));
		login(null, EMAIL, PASSWORD);
		// use_dropbox set to true makes closing the wallet start an upload.
		android.preference.PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("use_dropbox", true).commit();
		((SafeWalletApplication) app()).onWalletClose();
		Intent started;
		// Runs each service the app started, in order, until none is left, so any job started by
		// another job also runs.
		while ((started = shadowOf((Application) app()).getNextStartedService()) != null)
			run(started);
		assertArrayEquals(Files.readAllBytes(file(wallet).toPath()), Files.readAllBytes(new File(remote, file(wallet).getName()).toPath()));
	}

	@Test
	public void clearCacheFromSettingsMovesWalletsToBackupAndClearsKeys() throws Exception
	{
		CWallet wallet = saveWallet("Family");
		login(null, EMAIL, PASSWORD);
		sync(null);
		// A finished sync leaves entries in the DROPBOX_CACHE preferences.
		assertFalse(app().getSharedPreferences("DROPBOX_CACHE", 0).getAll().isEmpty());

		SafeWalletMain main = start(SafeWalletMain.class);
		// Drops activities started so far, so the next one read is the settings screen.
		shadowOf(main).clearNextStartedActivities();
		shadowOf(main).clickMenuItem(R.id.settings);
		Intent show = shadowOf(main).getNextStartedActivity();
		PreferenceView settings = Robolectric.buildActivity(PreferenceView.class, show).setup().get();
		Preference clear = settings.findPreference("clear_dropbox_btn");
		// Calling the click listener directly performs the clear without any UI.
		clear.getOnPreferenceClickListener().onPreferenceClick(clear);
		assertFalse(file(wallet).exists());
		// The wallet is moved into a backup subfolder beside it rather than deleted.
		assertTrue(new File(file(wallet).getParentFile(), "backup/" + file(wallet).getName()).exists());
		assertTrue(app().getSharedPreferences("DROPBOX_CACHE", 0).getAll().isEmpty());
		assertNull(keys());
		// Clearing also drops the client's authentication, not only the stored keys.
		assertFalse(((SafeWalletApplication) app()).getDropboxApi().isAuthenticated());
		// Back on the main screen with its only wallet moved away, the no-wallet view is shown
		// again.
		shadowOf(main).receiveResult(show, Activity.RESULT_CANCELED, null);
		assertNotNull(main.findViewById(R.id.no_wallets_create_wallet_button));
	}
}
