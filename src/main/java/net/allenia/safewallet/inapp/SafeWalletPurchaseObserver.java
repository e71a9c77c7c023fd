package net.allenia.safewallet.inapp;

import android.app.Activity;
import android.os.Handler;

import net.allenia.safewallet.AboutLinks;

/**
 * Stand-in for the purchase observer of the store's in-app billing service. The billing stand-in
 * reports no purchase, so it has nothing to observe and nothing is ever marked as bought.
 */
public class SafeWalletPurchaseObserver {
	/** regUtils may be null where the caller has no registration to update. */
	public SafeWalletPurchaseObserver(Activity activity, Handler handler, AboutLinks regUtils) {
	}
}
