package net.allenia.safewallet.inapp;

/**
 * Stand-in for the store's in-app billing response handler. It keeps the registered purchase
 * observer; as the billing stand-in never bills, no response is ever handed to it.
 */
public class ResponseHandler {
	private static SafeWalletPurchaseObserver sPurchaseObserver = null;

	public static synchronized void register(SafeWalletPurchaseObserver observer) {
		sPurchaseObserver = observer;
	}

	public static synchronized void unregister(SafeWalletPurchaseObserver observer) {
		if (sPurchaseObserver == observer) {
			sPurchaseObserver = null;
		}
	}
}
