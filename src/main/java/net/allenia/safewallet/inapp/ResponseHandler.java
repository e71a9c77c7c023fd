package net.allenia.safewallet.inapp;

/**
 * Stand-in for the store's in-app billing response handler. As the billing stand-in never bills,
 * no response is ever handed to a registered purchase observer, so none is kept.
 */
public class ResponseHandler {
	public static void register(SafeWalletPurchaseObserver observer) {
	}

	public static void unregister(SafeWalletPurchaseObserver observer) {
	}
}
