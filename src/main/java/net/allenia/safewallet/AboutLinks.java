/*
 * Tracks the trial and registration state for the app. getTrialDays stores an install timestamp
 * and version code in Settings.System and counts down a 12-day window, which restarts whenever a
 * newer version code is installed. setUserKey reads or writes a single integer key in a private
 * SQLite table. isDeutscheTelecomCustomer checks the device's configuration codes and network
 * operator name against one carrier, and the dialog helpers show registration messages.
 */
package net.allenia.safewallet;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import net.allenia.safewallet.inapp.BillingService;
import net.allenia.safewallet.st.R;
import net.allenia.safewallet.views.SafeWalletMain;

// implements a 12 days trial
public class AboutLinks
{
	private static final String	TAG					= "AboutLinks";
	/**
	 * These are compared with the mcc and mnc of the resources configuration in
	 * isDeutscheTelecomCustomer.
	 */
	private static final int	DEUTSCHE_TK_MCC		= 262;
	private static final int	DEUTSCHE_TK_MNC		= 1;
	private BillingService		mBillingService;
	private boolean				mInitialized		= false;
	private Activity	mActivity = null;
	
	// build types
	private static int prepaid_build = 0;
	private static int trial_build = 1;
	private static final int	BUILD_TYPE = AboutLinks.prepaid_build;
	
	public AboutLinks()
	{
		mActivity = null;
	}
	/**
	 * The Activity is kept so the positive button in showDERegisterMessage can cast it to
	 * SafeWalletMain; the no-argument constructor leaves it null.
	 */
	public AboutLinks(Activity ownerActivity)
	{
		mActivity = ownerActivity;
	}
	private void showRegisterMessage(Context ctx)
	{
		AlertDialog.Builder alertbox = new AlertDialog.Builder(ctx);
		alertbox
				.setTitle("SafeWallet Registered");

		alertbox
				.setMessage("Safewallet Successfully Registered. Enjoy.");

		// set a neutral button and create a listener

		alertbox.setNeutralButton("Ok",
				new DialogInterface.OnClickListener()
				{
					// do something when the button is clicked
						public void onClick(DialogInterface arg0, int arg1)
						{

						}
				});
		// show it
		alertbox.show();

	}

	private void showDERegisterMessage(Context ctx)
	{
		AlertDialog.Builder alertbox = new AlertDialog.Builder(ctx);
		alertbox
				.setTitle("Gl\u05b3\u00bcckwunsch");

		alertbox
				.setMessage("F\u05b3\u00bcr Sie als Mobilfunkkunde der Telekom Deutschland haben wir soeben kostenlos die Vollversion von SafeWallet freigeschaltet. Viel Spa\u05df\u00bf\u00bd? bei der Nutzung!\n\nWir empfehlen Ihnen au\u05df\u00bf\u00bd?erdem unsere Desktop Version");

		// set a positive button and create a listener
		alertbox.setPositiveButton("Jetzt kaufen!",
				new DialogInterface.OnClickListener()
				{
					// do something when the button is clicked
						public void onClick(DialogInterface arg0, int arg1)
						{
							SafeWalletMain main = (SafeWalletMain)mActivity;
						}
				});

		alertbox.setNegativeButton("Nein Danke",
				new DialogInterface.OnClickListener()
				{
					// do something when the button is clicked
						public void onClick(DialogInterface arg0, int arg1)
						{

						}
				});
		// show it
		alertbox.show();
	}

	/**
	 * Returns true only when mcc equals DEUTSCHE_TK_MCC, mnc equals DEUTSCHE_TK_MNC and the
	 * carrier check passes. A null operator name leaves matchsCarrier true, so the result then
	 * depends on mcc and mnc alone. A non-null name must equal one of the six listed names,
	 * ignoring case.
	 */
	private boolean isDeutscheTelecomCustomer(Context ctx)
	{

		TelephonyManager tm = (TelephonyManager) ctx
				.getSystemService(Context.TELEPHONY_SERVICE);

		String networkOperator = tm.getNetworkOperatorName();
		boolean matchsCarrier = true;
		if (networkOperator != null)
		{
			if (networkOperator.equalsIgnoreCase("Telekom")
					|| networkOperator.equalsIgnoreCase("Telekom.de")
					|| networkOperator.equalsIgnoreCase("Telekom D")
					|| networkOperator.equalsIgnoreCase("T-Mobile")
					|| networkOperator.equalsIgnoreCase("T-Mobile.de")
					|| networkOperator.equalsIgnoreCase("T-Mobile D"))
			{
				matchsCarrier = true;
			}
			else
			{
				matchsCarrier = false;

			}
		}

		return (ctx.getResources().getConfiguration().mcc == AboutLinks.DEUTSCHE_TK_MCC
				&&
				(ctx.getResources().getConfiguration().mnc == AboutLinks.DEUTSCHE_TK_MNC)) && matchsCarrier;

	}

	public boolean verifyKey(Context ctx)
	{
		return verifyKey(ctx, false);
	}

	public boolean verifyKey(Context ctx, boolean bRegisterUser)
	{
		
			return true;

	}

	public int getTrialDays(Context ctx)
	{
		boolean bExpired = false;
			// When the settings are absent, the install time defaults to 0 and the stored version
			// defaults to 1. Both setting names come from string resources.
			long installTime = Settings.System
					.getLong(ctx.getContentResolver(), ctx.getString(R.string.register_id), 0);
			long installVersion = Settings.System
					.getLong(ctx.getContentResolver(), ctx.getString(R.string.register_vr), 1);
			// If the package lookup fails, this blank PackageInfo stays in place and
			// currentVersion is 0.
			PackageInfo pi = new PackageInfo();
			try
			{
				pi = ctx.getPackageManager().getPackageInfo(
						ctx.getPackageName(), PackageManager.GET_META_DATA);
			}
			catch (PackageManager.NameNotFoundException e)
			{

			}

			int currentVersion = pi.versionCode;
	
		int daysLeft = 0;
		
		// A missing timestamp, or a stored version code older than the running one, restarts the
		// trial: the current time and version are written back and the full 12 days are returned.
		if (installTime == 0 || installVersion < currentVersion)
		{
			// its the first time for this version to use this installtion, initialize the parameters
			Settings.System.putLong(ctx.getContentResolver(), ctx.getString(R.string.register_id), System
					.currentTimeMillis());
			Settings.System.putLong(ctx.getContentResolver(), ctx.getString(R.string.register_vr), currentVersion);
			daysLeft = 12;
		}
		else{
			// check to see if the trial expired
			if (System.currentTimeMillis() - installTime < 0
					|| System.currentTimeMillis() - installTime > 12 * 24 * 60 * 60 * 1000L)
			{
				bExpired = true; //hacking indicated or time expired
			}
			// Elapsed whole days are truncated by integer division, so 3.5 days after install
			// gives 12 - 3 = 9. Exactly 12 days is not yet expired and gives 0. A clock earlier
			// than the install time, or more than 12 days elapsed, leaves daysLeft at 0.
			if (!bExpired)
			{
				// how many days lft?
				daysLeft = (int) (12 - (System.currentTimeMillis() - installTime) / (24 * 60 * 60 * 1000L));
			}
		}
		return daysLeft;
	}
	/**
	 * With userKey -1 the method reads, returning the stored key if the table has a row and -1
	 * otherwise. Any other value is written, updating the existing rows or inserting the first
	 * one, and the method then returns -1. Any exception also yields -1, so a key is returned only
	 * by a successful read.
	 */
	public int setUserKey(Context ctx, int userKey){
		SQLiteDatabase myDB = null;
		String TableName = "data";
		Cursor cursor = null;
		try
		{
			myDB = ctx.openOrCreateDatabase("safewallet", Context.MODE_PRIVATE, null);
			myDB.execSQL("CREATE TABLE IF NOT EXISTS " + TableName + " (Key INT(5));");
			cursor = myDB.query(TableName, null, null, null, null, null, null);
			int keyColumn = cursor.getColumnIndex("Key");
			
			//Some records could have been inserted in the table.
			int key = 0;
			if (cursor.moveToFirst() && userKey == -1)
			{
				key = cursor.getInt(keyColumn);	
				return key;
			}
			if (userKey != -1)
			{
				if (cursor.moveToFirst())
				{
					// The UPDATE has no WHERE clause, so every existing row gets the new key.
					myDB.execSQL("UPDATE "+ TableName+" SET Key = "+userKey+";");
				}
				else{
					myDB.execSQL("INSERT INTO "+TableName+" (Key) VALUES ( "+userKey+");");
				}
			}
		}
		catch (Exception e)
		{
            e.getCause();
            return -1;
		}
		finally{
			if (myDB != null)
			{
				myDB.close();
			}
			if (cursor != null)
			{
				cursor.close();
			}
		}
		return -1;
	}
}
