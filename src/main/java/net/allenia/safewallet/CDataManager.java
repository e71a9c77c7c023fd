package net.allenia.safewallet;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.allenia.safewallet.services.SafeWalletService;
import net.allenia.safewallet.views.SafeWalletApplication;

/**
 * Holds the open wallet and the current object in static fields shared across the process.
 */
public class CDataManager {
	public static final byte[] KEY_PREFIX = ("REPLACE_ME_KEY16").getBytes();

	public static final int CURRENT_WALLET_FILE_VERSION = 1;
	private static CDataManager inst = new CDataManager();
	private static CWallet openWallet = null;
	private static Object currObject = null;

	private static String walletsDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/safewallet/";

	public static Object getCurrObject() {
		return currObject;
	}

	public static void setCurrObject(Object newObject) {
		currObject = newObject;
	}

	public static CWallet getOpenWallet() {
		return openWallet;
	}

	public static CDataManager getInst() {
		return inst;
	}

	/**
	 * loads the wallet file at sFileName
	 *
	 * @param sFileName
	 * @param password
	 * @throws IOException
	 * @throws EAppErrors
	 */
	public String LoadWalletFromFile(String sFileName, String password)
			throws IOException, EAppErrors {

		CWallet wallet;
		FileInputStream in = null;
		try {
			in = new FileInputStream(new File(sFileName));
		} catch (FileNotFoundException e) {
			Log.e("CAskForPassword", "Failed to open wallet", e);
			throw e;
		}

		try {
			wallet = this.LoadWalletFromStream(in, password);
		} finally {
			in.close();
		}

		// These assignments follow a successful load, so a load that throws leaves the previously
		// open wallet in place.
		openWallet = wallet;
		openWallet.setFilePath(sFileName);
		
		return wallet.toString();
	}

	public CWallet LoadWalletFromStream(InputStream iStream, String password)
			throws IOException, EAppErrors {

		CswDataInputStream iSwUnStream = new CswDataInputStream(iStream);
		CUnEncryptedHeaders oHeader = new CUnEncryptedHeaders();
		// The unencrypted header must come first, because its salt is needed to derive the key
		// before the rest of the stream can be read.
		oHeader.LoadFromStream(iSwUnStream);

		CAESAlgKey aesAlg = new CAESAlgKey(password, oHeader.getSalt());

		// load stream after the end of the header
		CWallet wallet = new CWallet( oHeader.getGuid(), oHeader.getLastSyncDate(), oHeader.getCaption(), 
				oHeader.getSalt(), oHeader.getDidPasswordChange(), aesAlg.getKey(), 
				oHeader.getLastViewedGuid(), oHeader.getUnknownHeaderObjects() );

		// Reads the wallet body from where the header ended, on the same stream.
		wallet.LoadFromStream(iSwUnStream);

		return wallet;
	}

	/**
	 * save the wallet to a stream.
	 *
	 * @param wallet
	 * @param oOut
	 * @throws IOException
	 * @throws EAppErrors
	 */
	public void SaveWalletToStream(CWallet wallet,OutputStream oOut)
			throws IOException, EAppErrors {

		CswDataOutputStream oSwUnStream = new CswDataOutputStream(oOut);

		// These header fields mirror what LoadWalletFromStream reads back; the version written is
		// always the current one.
		CUnEncryptedHeaders oHeaders = new CUnEncryptedHeaders(
				CURRENT_WALLET_FILE_VERSION, wallet.getRootGUID(),
				wallet.getLastSyncDate(), wallet.getCaption(),
				wallet.getSalt(), wallet.didPasswordChange(), wallet.getLastViewedGuid(),
				wallet.getUnknownHeaderObjects());

		oHeaders.WriteToStream(oSwUnStream);

		wallet.SaveToStream(oSwUnStream);

		oSwUnStream.flush();
	}
	/**
	 * save the wallet to a file name.
	 *
	 * @param wallet
	 * @param filename
	 * @throws IOException
	 * @throws EAppErrors
	 */
	public void SaveWalletToFile(CWallet wallet, String filename)
			throws IOException, EAppErrors {

		FileOutputStream out = null;
		try {
			out = new FileOutputStream(new File(filename));
		} catch (FileNotFoundException e) {
			Log.e("CAskForPassword", "Failed to open wallet", e);
			throw e;
		}
		try {
			SaveWalletToStream(wallet,out);
			out.flush();
			// sync forces the bytes to the storage device before close, so the file is complete on
			// disk even if the process ends right after.
			out.getFD().sync();
		} finally {
			out.close();
		}
	}

	/**
	 * save the open wallet to its file, renaming it when it still uses the
	 * very old file name.
	 */
	public static void saveOpenWallet() {
		try {
			// The old path is captured before saving, because the rename replaces the wallet's
			// stored path.
			String walletPath = openWallet.getFilePath();
			getInst().SaveWalletToFile(openWallet, openWallet.getFilePath());
			if (walletPath.equals(WalletLib.walletToVeryOldFilename(openWallet))) {
				renameFromOldName(walletPath);
			}
		} catch (Exception e) {
			// Errors are logged and shown to the user, not passed to the caller, including the case
			// where no wallet is open after lockWallet.
			Log.e("DataManager", "SaveCurrWallet", e);
			Toast.makeText(SafeWalletApplication.getAppInst(), "Unable to save the wallet", Toast.LENGTH_LONG).show();
		}
	}

	private static void renameFromOldName(String oldPath) {
		Context ctx = SafeWalletApplication.getAppInst();
		boolean use_dropbox = PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("use_dropbox", false);
		try {
			WalletLib lib = WalletLib.getWalletLib();
			try {
				// the synchronized copy under the old name is removed by the service
				if (use_dropbox) {
					Intent intent = new Intent(ctx, SafeWalletService.class);
					intent.setAction("DELETE_WALLET");
					intent.putExtra("walletpath", oldPath);
					ctx.startService(intent);
				}
				// The wallet's path is updated before the file is moved.
				openWallet.setFilePath(lib.walletToFilename(openWallet));
				lib.RenameWallet(oldPath, openWallet.getFilePath());
			} catch (IOException e) {
				Log.e("DataManager", "renameFromOldName Error deleting old wallet", e);
			}
		} catch (IOException e1) {
			Log.e("DataManager", "renameFromOldName WalletLib error", e1);
		}
	}

	/**
	 * Drops the references, so getOpenWallet returns null until another wallet is loaded.
	 */
	public void lockWallet() {
		openWallet = null;
		currObject = null;
	}
}
