/*
 * Sets up each Robolectric test with mounted external storage, no open wallet and a refreshed
 * wallet library. It also gives subclasses helpers to write wallets into that library, open them
 * with the shared password, start activities through their lifecycle and drain the main looper.
 * Tests call saveWallet or save before starting screens so the launcher's list already holds the
 * file, and open relies on save having set the file path.
 */
package net.allenia.safewallet.views;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import net.allenia.safewallet.CDataManager;
import net.allenia.safewallet.CWallet;
import net.allenia.safewallet.WalletLib;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The device as the app finds it: external storage mounted, the wallet library read from it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase
{
	/**
	 * The password saveWallet gives each wallet, and the one open and the tests use to answer
	 * password prompts.
	 */
	public static final String PASS = "pass1234";

	@Before
	public void mountStorage() throws Exception
	{
		// Storage is mounted before the library refresh below, so the refresh runs with storage
		// reported as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Locks any wallet an earlier test left in the shared CDataManager instance.
		CDataManager.getInst().lockWallet();
		WalletLib.refresh();
	}

	/** A wallet as NewWalletView makes it, saved where the library keeps it. */
	protected static CWallet saveWallet(String caption) throws Exception
	{
		CWallet wallet = new CWallet();
		wallet.setCaption(caption);
		wallet.setPassword(PASS);
		wallet.getRoot().AddFolder("Business");
		wallet.getRoot().AddFolder("Personal");
		return save(wallet);
	}

	protected static CWallet save(CWallet wallet) throws Exception
	{
		// The file name comes from the library's own naming for the wallet, so the refreshed
		// library can list it.
		String path = WalletLib.getWalletLib().walletToFilename(wallet);
		CDataManager.getInst().SaveWalletToFile(wallet, path);
		// The path is stored on the wallet after saving so open can reload the same file.
		wallet.setFilePath(path);
		WalletLib.refresh();
		return wallet;
	}

	/** Opens the wallet file as CAskForPassword does after the right password. */
	protected static CWallet open(CWallet wallet) throws Exception
	{
		CDataManager.getInst().LoadWalletFromFile(wallet.getFilePath(), PASS);
		return CDataManager.getOpenWallet();
	}

	protected static <T extends Activity> T start(Class<T> activity)
	{
		// setup() runs create, start, resume and visible, so the returned activity has its views
		// inflated.
		return Robolectric.buildActivity(activity).setup().get();
	}

	protected static <T extends Activity> T start(Class<T> activity, Intent intent)
	{
		return Robolectric.buildActivity(activity, intent).setup().get();
	}

	protected static void idle()
	{
		// Runs every task queued on the main looper, so handlers posted by clicks or results take
		// effect before the next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
