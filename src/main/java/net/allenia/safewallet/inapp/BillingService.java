package net.allenia.safewallet.inapp;

import android.content.Context;

/**
 * Stand-in for the store's in-app billing service, which is not part of this build. It answers
 * unpaid: billing is reported unsupported and every purchase request is refused, so the callers
 * take their own "billing unavailable" path. Nothing here marks anything as bought.
 */
public class BillingService {
	public void setContext(Context context) {
	}

	/** Always false: there is no store to bill through. */
	public boolean checkBillingSupported() {
		return false;
	}

	/** Always false: the purchase request is refused. */
	public boolean requestPurchase(String productId, String developerPayload) {
		return false;
	}

	public void unbind() {
	}
}
