package net.allenia.safewallet.inapp;

import android.app.Activity;
import android.os.Handler;

import net.allenia.safewallet.AboutLinks;

/**
 * Stand-in for the purchase observer of the store's in-app billing service. It only keeps what it
 * is built with; the billing stand-in reports no purchase, so nothing is ever marked as bought.
 */
public class SafeWalletPurchaseObserver {
	private Activity mActivity;
	private Handler mHandler;
	private AboutLinks mRegUtils;

	/** regUtils may be null where the caller has no registration to update. */
	public SafeWalletPurchaseObserver(Activity activity, Handler handler, AboutLinks regUtils) {
		mActivity = activity;
		mHandler = handler;
		mRegUtils = regUtils;
	}
}
