/*
 * Lets the user buy the Windows or Mac desktop companion through in-app billing. onCreate builds a
 * BillingService tied to this activity and a SafeWalletPurchaseObserver with a new Handler,
 * registers the observer with ResponseHandler, and wires the two buttons to buyPCCompanion and
 * buyMacCompanion. Each buy method checks billing support and then requests the purchase by
 * product id, falling back to one error dialog on either failure. onStart and onStop register and
 * unregister the observer, and onDestroy unbinds the billing service. The alertbox and
 * alertSuccess helpers build dialogs from text or string resources.
 */
package net.allenia.safewallet.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.Toast;

import net.allenia.safewallet.inapp.BillingService;
import net.allenia.safewallet.inapp.ResponseHandler;
import net.allenia.safewallet.inapp.SafeWalletPurchaseObserver;
import net.allenia.safewallet.st.R;

public class DesktopCompanionView extends Activity {
	
	private static final int BUY_PC_INTENT          = 0;
	private static final int BUY_MAC_INTENT         = 1;
	
	private Handler mHandler                        = null;
	private BillingService mBillingService           = null;
	private SafeWalletPurchaseObserver mSafeWalletPurchaseObserver   = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.desktop_companion_view);

		mHandler = new Handler();
		// Passes null as the observer's third constructor argument.
		mSafeWalletPurchaseObserver = new SafeWalletPurchaseObserver(this, mHandler, null);
		mBillingService = new BillingService();
		mBillingService.setContext(this);

		ResponseHandler.register(mSafeWalletPurchaseObserver);

		Button inAppBuyWindows = (Button) findViewById(R.id.desktop_buy_windows);
		inAppBuyWindows.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				buyPCCompanion();
			}
		});

		Button inAppBuyMac = (Button) findViewById(R.id.desktop_buy_mac);
		inAppBuyMac.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				buyMacCompanion();
			}
		});
	}

	@Override
	protected void onStart()
	{
	    super.onStart();
	    ResponseHandler.register(mSafeWalletPurchaseObserver);
	}

	protected void onStop()
	{
	    super.onStop();
	    // Undoes the registration made in onStart so the two calls stay paired across visibility
	    // changes.
	    ResponseHandler.unregister(mSafeWalletPurchaseObserver);
	}

	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    // mBillingService is always built in onCreate, so unbinding here cannot hit a null field.
	    mBillingService.unbind();
	}

	private static final String SW_PAYPAL_PRICE = "12.95";

	protected static final int INITIALIZE_SUCCESS = 0;
	protected static final int INITIALIZE_FAILURE = 1;
	/**
	 * Shows a long toast reporting that a payment library could not be initialized.
	 */
	protected void showFailure() {
		Toast.makeText(this, "Could not initialize the PayPal library.", Toast.LENGTH_LONG).show();
	}
	
	public void setupButtons() {

	}

	private void initLibrary() {
	}

	/**
	 * checkBillingSupported gates the request; a false from either it or requestPurchase ends in
	 * showNoBillingSupport, and nothing else is done here.
	 */
	private void buyMacCompanion() {
        if (!mBillingService.checkBillingSupported())
        {
            showNoBillingSupport();
        }
        else
        {
            if (!mBillingService.requestPurchase("safewallet_mac_desktop_version", ""))
            {
                showNoBillingSupport();
            }
        }
	}

	/**
	 * Same flow as buyMacCompanion, but with the Windows product id.
	 */
	private void buyPCCompanion() {
        if (!mBillingService.checkBillingSupported())
        {
            showNoBillingSupport();
        }
        else
        {
            if (!mBillingService.requestPurchase("safewallet_windows_desktop_version", ""))
            {
                showNoBillingSupport();
            }
        }
	}

	/**
	 * The Ok handler is empty, so the button only dismisses the dialog and the activity stays
	 * open.
	 */
	private void showNoBillingSupport()
	{
	    AlertDialog.Builder alertbox = new AlertDialog.Builder(this);

	    alertbox.setTitle("SafeWallet Billing Error");
	    alertbox.setMessage("billing for in-app is unavailable. please try again later");
	    alertbox.setNeutralButton("Ok", new DialogInterface.OnClickListener()
	    {
	        public void onClick(DialogInterface dialog, int which)
	        {
	        }
	    });
	    alertbox.show();
	}

	@Override
	public void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
	}

	private void buyPCCompanionReturned(final String transactionID) {
	}

	private void buyMacCompanionReturned(final String transactionID) {
	}

	/**
	 * Resolves both resource ids to strings and delegates to the String overload, so the two
	 * overloads show identical dialogs.
	 */
	private void alertbox(final int idTitle, final int idMessage) {
		final String title = getResources().getString(idTitle);
		final String message = getResources().getString(idMessage);

		alertbox(title, message);
	}

	/**
	 * The dialog has no buttons; setCancelable(true) lets Back dismiss it, and the activity stays
	 * open.
	 */
	private void alertbox(final String title, final String mymessage) {
		new AlertDialog.Builder(this).setMessage(mymessage).setTitle(title)
				.setCancelable(true).show();
	}

	/**
	 * Like alertbox(int, int), but adds an Ok button whose handler finishes this activity;
	 * dismissing with Back only closes the dialog, since no cancel listener is set.
	 */
	private void alertSuccess(final int idTitle, final int idMessage) {
		final String title = getResources().getString(idTitle);
		final String message = getResources().getString(idMessage);
		new AlertDialog.Builder(this).setMessage(message).setTitle(title)
				.setCancelable(true).setNeutralButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// The qualified this is needed because a plain this inside the
								// listener refers to the anonymous class.
								DesktopCompanionView.this.finish();
							}
						}).show();
	}
}
