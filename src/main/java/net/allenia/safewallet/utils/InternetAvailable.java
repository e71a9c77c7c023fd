package net.allenia.safewallet.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import net.allenia.safewallet.views.MsgBox;

public class InternetAvailable {
	/**
	 * True when the active network is connected. With bShowMessage set, a missing connection is
	 * also told to the user.
	 */
	public static boolean Check(Context context, boolean bShowMessage) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = (cm == null) ? null : cm.getActiveNetworkInfo();
		boolean bConnected = info != null && info.isConnected();
		if (!bConnected && bShowMessage) {
			new MsgBox().PromptMessage(context, "SafeWallet",
					"No Internet connection is available. Please connect and try again.");
		}
		return bConnected;
	}
}
