/*
 * Shows a desktop special-offer screen where the user can buy the Windows or Mac companion through
 * in-app billing. Unlike NoWebsiteLoginsView, it makes its own Handler and so can run as a
 * standalone activity. Each buy button checks billing support, requests the purchase by product id
 * and shows an alert when either step fails. Purchase responses go to a SafeWalletPurchaseObserver
 * that is registered with ResponseHandler while the activity is started. The billing service is
 * unbound when the activity is destroyed.
 */
package net.allenia.safewallet.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import net.allenia.safewallet.inapp.BillingService;
import net.allenia.safewallet.inapp.ResponseHandler;
import net.allenia.safewallet.inapp.SafeWalletPurchaseObserver;
import net.allenia.safewallet.st.R;

public class PromoActivity extends Activity {

    protected static final int INITIALIZE_FAILURE = 1;
    protected static final int INITIALIZE_SUCCESS = 0;
	private static final String SW_PAYPAL_PRICE = "12.95";
	
	
	private static final int BUY_PC_INTENT = 0;
	private static final int BUY_MAC_INTENT = 1;
	
	private Handler mHandler = null;
	private BillingService mBillingService = null;
	private SafeWalletPurchaseObserver mSafeWalletPurchaseObserver = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.desktop_special_offer);
	
	    // Made in onCreate, which runs on the main thread, so the handler posts its work to the
	    // main looper.
	    mHandler = new Handler();
	    mSafeWalletPurchaseObserver = new SafeWalletPurchaseObserver(this, mHandler, null);
	    mBillingService = new BillingService();
	    mBillingService.setContext(this);

	    // Registered here and again in onStart; onStop undoes the registration.
	    ResponseHandler.register(mSafeWalletPurchaseObserver);
	    
		Button inAppBuyWindows = (Button)findViewById(R.id.desktop_buy_windows);	
		inAppBuyWindows.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) { buyPCCompanion(); }
		});
		
		Button inAppBuyMac = (Button)findViewById(R.id.desktop_buy_mac);		
		inAppBuyMac.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) { buyMacCompanion(); }
		});		

		// Only web addresses in this text become links, unlike the Linkify.ALL used on the logins
		// screen.
		Linkify.addLinks( (TextView)findViewById(R.id.desktop_comment), Linkify.WEB_URLS );
		
	}

    @Override
    protected void onStart() {
        super.onStart();
        ResponseHandler.register(mSafeWalletPurchaseObserver);
    }

    @Override
    protected void onStop() {
        super.onStop();
        ResponseHandler.unregister(mSafeWalletPurchaseObserver);
    }	
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        mBillingService.unbind();
    }
    
    protected void showFailure()
    { Toast.makeText(this, "Could not initialize the PayPal library.",
                Toast.LENGTH_LONG); }

	public void setupButtons() {
	 }

	private void initLibrary() {
	}
		

	
    private void buyMacCompanion() {
    	// The support check comes first; when it passes, a false return from requestPurchase
    	// brings up the same alert.
    	if(!mBillingService.checkBillingSupported())
    	{
    		showNoBillingSupport();
    		return;
    	}
    	else    	
    		if(!mBillingService.requestPurchase("safewallet_mac_desktop_version","")) { showNoBillingSupport(); }
    }



  	private void buyPCCompanion() {
	  	// Same flow as buyMacCompanion, with the Windows product id.
	  	if(!mBillingService.checkBillingSupported())
	  	{
	  		showNoBillingSupport();
	  		return;
	  	}
	  	else    	
	  		if(!mBillingService.requestPurchase("safewallet_windows_desktop_version","")) { showNoBillingSupport(); }
  	}

    
    private void showNoBillingSupport()
    {
    	AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
    	alertbox.setTitle( "SafeWallet Billing Error" );
    	alertbox.setMessage( "billing for in-app is unavailable. please try again later" );
    	  // The empty listener only lets the button dismiss the dialog.
    	  alertbox.setNeutralButton("Ok", new DialogInterface.OnClickListener () 
		     {
		     	public void onClick(DialogInterface dialog, int which) 
		    	{}
		    });
    	alertbox.show();
    }

    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
	
	private void buyPCCompanionReturned(String transactionID)
	{
	}

	private void buyMacCompanionReturned(String transactionID)
	{
	}

    
	/**
	 * Resolves both string ids and shows them through the plain text dialog below.
	 */
	private void alertbox(int idTitle, int idMessage) {
		String title = getResources().getString(idTitle);
		String message = getResources().getString(idMessage);
		alertbox(title, message);
	}

	/**
	 * Has no button; setCancelable(true) lets Back close it.
	 */
	private void alertbox(String title, String mymessage) {
			new AlertDialog.Builder(this)
			.setMessage(mymessage)
			.setTitle(title)
			.setCancelable(true)
			.show();
		}

	/**
	 * Unlike alertbox, pressing OK here also finishes the activity and closes the offer screen.
	 */
	private void alertSuccess(int idTitle, int idMessage) {
		String title = getResources().getString(idTitle);
		String message = getResources().getString(idMessage);
		
		new AlertDialog.Builder(this)
		.setMessage(message)
		.setTitle(title)
		.setCancelable(true)
		.setNeutralButton(R.string.ok,
		new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int arg1) {
				PromoActivity.this.finish();
			}
		})
		.show();
	}

}
