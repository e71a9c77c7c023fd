/*
 * Keeps one in-memory list of the wallet files in the safewallet folder of external storage;
 * populateLib builds it on first access and refresh rebuilds it. Files whose header GUID
 * CTemplates recognizes as a template go to cstmTemplates instead of the list. New wallets are
 * written to files named from their GUID in hex, and addNewWallet can also start SafeWalletService
 * to upload the file.
 */
package net.allenia.safewallet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

import net.allenia.safewallet.services.SafeWalletService;
import net.allenia.safewallet.views.SafeWalletApplication;

public class WalletLib {

	/**
	 * Created lazily by getWalletLib; a failed scan leaves it null, so the next call scans again.
	 */
	private static WalletLib inst = null;
	private static final char[] HEX_CHARS = "0123456789abcdef".toCharArray();
	/**
	 * Last template file met during the scan; if several files are templates, the one listed last
	 * wins.
	 */
	private WalletFile cstmTemplates;

	private WalletLib() throws IOException
	{
		populateLib();
	}

	/**
	 * Null until populateLib finds storage mounted; afterwards it ends with a slash, so file names
	 * are appended directly.
	 */
	private String walletsDir = null;
	public String getWalletsDir()
	{
		return walletsDir;
	}

	private Vector<WalletFile> wallets = new Vector<WalletFile>();

	public static WalletLib getWalletLib() throws IOException
	{
		if (inst == null)
			inst = new WalletLib();

		return inst;
	}

	public static void refresh() throws IOException
	{
		getWalletLib().populateLib();
	}

	private void populateLib() throws IOException
	{

		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			walletsDir = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/safewallet/";
		}
		else
		{
			Log.e( "WalletLib", "Unable to access SD Card" );
			throw new IOException( "Unable to read and write to external media" );
		}

		File path = new File(walletsDir);
		path.mkdirs();
		FilenameFilter filter = new FilenameFilter()
		{
			@Override
			public boolean accept(File dir, String filename)
			{
				return filename.endsWith(".swlt");
			}
		};
		String[] walletPaths = path.list(filter);
		if (walletPaths == null)
			throw new IOException( "Unable to list " + walletsDir );

		// Reached only after the listing succeeded, so a failed scan keeps the previous list.
		wallets.clear();
		for (String filepath : walletPaths)
		{
			WalletFile file = new WalletFile(walletsDir + filepath);
			try
			{
				CUnEncryptedHeaders headers = file.getUnencryptedHeader();
				if (CTemplates.isTemplate(headers.getGuid())) {
					setCstmTemplates(file);
				} else {
					wallets.add(file);
				}
			}
			catch (IOException e)
			{
				if (file.getCaption() != "WalletCurrupt")
				{
					wallets.add(file);
					
				}
			}
		}
	}

	public HashMap<String, WalletFile> getWalletListAsHashMap()
	{
		HashMap<String, WalletFile> retVal = new HashMap<String, WalletFile>( wallets.size() );
		Enumeration<WalletFile> e = wallets.elements();
		while( e.hasMoreElements() )
		{
			WalletFile item = e.nextElement();
			retVal.put(item.getFileName(), item);
		}
		return retVal;
	}

	/**
	 * Returns the live Vector, so callers' changes alter the library's list directly.
	 */
	public Vector<WalletFile> getWalletList()
	{
		return wallets;
	}
	
	/**
	 * A wallet with the same header GUID as a local file replaces it, and the list shows the new
	 * file only after refresh.
	 */
	public void addWallet( ByteWalletData wallet ) throws IOException
	{
		String path = headerToFilename( wallet.getUnencryptedHeader() );
		File newFile = new File(path);

		if (newFile.exists())
			newFile.delete();

		// create new empty file
		newFile.createNewFile();

		CswDataOutputStream out = new CswDataOutputStream(
			new FileOutputStream( newFile ) );
		try
		{
			out.write( wallet.getBytes() );
		}
		finally
		{
			out.close();
		}
	}
	
	/**
	 * Saves through CDataManager and records the path on the wallet; as with addWallet, the
	 * in-memory list is left unchanged.
	 */
	public void addNewWallet( Activity act, CWallet wallet ) throws IOException, EAppErrors
	{
		String path = walletToFilename(wallet);
		wallet.setFilePath(path);

		File newFile = new File(path);

		if (newFile.exists())
			newFile.delete();

		// create new empty file
		newFile.createNewFile();
		CDataManager.getInst().SaveWalletToFile(wallet, path);

		boolean use_dropbox = PreferenceManager
				.getDefaultSharedPreferences(act.getBaseContext())
				.getBoolean("use_dropbox", false);

		// The use_dropbox preference defaults to false, so the upload service starts only once it
		// has been switched on.
		if (use_dropbox)
		{
			Intent startService = new Intent(act, SafeWalletService.class);

			startService.setAction("DROPBOX_UPLOAD_WALLET");

			startService.putExtra("walletpath", wallet.getFilePath());

			act.startService(startService);
		}
	}

	private String headerToFilename(CUnEncryptedHeaders header) throws IOException
	{
		return walletsDir + asHex(header.getGuid()) + ".swlt";
	}

	public String walletToFilename(CWallet wallet) throws IOException
	{
		return walletsDir + asHex(wallet.getRootGUID()) + ".swlt";
	}

	/**
	 * Same folder and suffix as walletToFilename, but asOldHex renders the GUID, giving a
	 * different name for the same wallet.
	 */
	public static String walletToVeryOldFilename(CWallet wallet) throws IOException
	{
		return getWalletLib().walletsDir + asOldHex(wallet.getRootGUID()) + ".swlt";
	}

	/**
	 * Vector.remove matches by equals, which WalletFile does not override, so the argument must be
	 * the instance taken from this list.
	 */
	public void deleteWallet(WalletFile wallet) throws IOException
	{
		File deleteFile = new File(wallet.getFilePath());
		deleteFile.delete();
		wallets.remove(wallet);
	}

	/**
	 * refresh rebuilds the whole list from disk and throws if storage is no longer mounted.
	 */
	public void RenameWallet(String oldWalletPath, String newWalletPath) throws IOException
	{
		File deleteFile = new File(oldWalletPath);
		deleteFile.renameTo(new File(newWalletPath));
		refresh();
	}

	/**
	 * The clone leaves the caller's GUID array untouched. Bytes 01 23 45 67 89 ab cd ef become
	 * "67452301ab89efcd", the textual GUID order when the first three fields are stored
	 * little-endian. The input needs at least eight bytes, and HEX_CHARS makes the names
	 * lowercase.
	 */
	private static String asHex(byte[] buf)
	{
		// reorder the GUID bytes: reverse bytes 0-3, swap 4/5 and 6/7
		byte[] newBuf = buf.clone();

		switchBytes(newBuf, 0, 3);
		switchBytes(newBuf, 1, 2);

		switchBytes(newBuf, 4, 5);
		switchBytes(newBuf, 6, 7);

		char[] chars = new char[newBuf.length * 2];
		for (int i = 0; i < newBuf.length; i++)
		{
			chars[i * 2] = HEX_CHARS[(newBuf[i] & 0xF0) >>> 4];
			chars[i * 2 + 1] = HEX_CHARS[newBuf[i] & 0x0F];
		}
		return new String(chars);
	}

	/**
	 * The same bytes give "3210547689abcdef": only the first eight hex digits are permuted.
	 */
	private static String asOldHex(byte[] buf)
	{
		// legacy naming: swaps single hex digits instead of whole bytes
		char[] chars = new char[buf.length * 2];
		for (int i = 0; i < buf.length; i++)
		{
			chars[i * 2] = HEX_CHARS[(buf[i] & 0xF0) >>> 4];
			chars[i * 2 + 1] = HEX_CHARS[buf[i] & 0x0F];
		}

		switchChars(chars, 0, 3);
		switchChars(chars, 1, 2);

		switchChars(chars, 4, 5);
		switchChars(chars, 6, 7);

		return new String(chars);
	}

	private static void switchChars(char[] chars, int pos1, int pos2)
	{
		char temp = chars[pos1];
		chars[pos1] = chars[pos2];
		chars[pos2] = temp;
	}

	private static void switchBytes(byte[] chars, int pos1, int pos2)
	{
		byte temp = chars[pos1];
		chars[pos1] = chars[pos2];
		chars[pos2] = temp;
	}
	
	/**
	 * Clears the DROPBOX_CACHE and dropbox_prefs preference files and drops the Dropbox session.
	 * It then moves every entry of the wallet folder into its backup subfolder, replacing
	 * same-named files there, and the list keeps the old paths until refresh.
	 */
	public void clearDropboxCache(Activity activity) throws IOException
	{
		//clear wallet hashes
		SharedPreferences walletHashes = activity.getSharedPreferences("DROPBOX_CACHE", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = walletHashes.edit();
		editor.clear();
		editor.commit();
		//clear stored dropbox auth data
		SharedPreferences dbAuth = activity.getSharedPreferences("dropbox_prefs", Context.MODE_PRIVATE);
		editor = dbAuth.edit();
		editor.clear();
		editor.commit();
		//clear auth object
		((SafeWalletApplication)activity.getApplication()).getDropboxApi().deauthenticate();
		File dbFolder = new File(walletsDir);
		File backup = new File(walletsDir + "/backup");
		backup.mkdir();
		//move files to backup folder rather than deleting them.
		File[] files = dbFolder.listFiles();
		for (File file : files)
		{
			File newPath = new File(backup, file.getName());
			newPath.delete();
			file.renameTo(newPath);
		}
	}

	public void setCstmTemplates(WalletFile cstmTemplates) {
		this.cstmTemplates = cstmTemplates;
	}

	public WalletFile getCstmTemplates() {
		return cstmTemplates;
	}
}
