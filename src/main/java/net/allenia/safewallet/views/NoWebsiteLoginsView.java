/*
 * Shows a notice screen with buttons that buy a Windows or Mac desktop companion through in-app
 * billing. It must run inside a BrowseWalletView, whose Handler it borrows for its purchase
 * observer. Each buy button first checks that billing is supported, then requests the purchase by
 * product id, and shows an alert when either step fails. Responses go to the observer, which is
 * registered with ResponseHandler while the activity is started.
 */
package net.allenia.safewallet.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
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

public class NoWebsiteLoginsView extends Activity {

	private Handler mHandler = null;
	private BillingService mBillingService = null;
	private SafeWalletPurchaseObserver mSafeWalletPurchaseObserver = null;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        setContentView(R.layout.no_website_logins);
        
        // getParent returns the hosting activity only when this one is embedded, so this screen
        // must be shown inside a BrowseWalletView.
        mHandler = (((BrowseWalletView) this.getParent())).mHandler;
        
        mSafeWalletPurchaseObserver = new SafeWalletPurchaseObserver(this, mHandler, null);
        mBillingService = new BillingService();
        // The billing service uses this activity as its context and is unbound in onDestroy.
        mBillingService.setContext(this);
        ResponseHandler.register(mSafeWalletPurchaseObserver);
        
		Button inAppBuyWindows = (Button)findViewById(R.id.btn_get_windows);	
		inAppBuyWindows.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) { buyPCCompanion(); }
		});
		
		Button inAppBuyMac = (Button)findViewById(R.id.btn_get_mac);		
		inAppBuyMac.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) { buyMacCompanion(); }
		});		       

		// Linkify.ALL makes web addresses, emails, phone numbers and map addresses in this text
		// tappable.
		Linkify.addLinks( (TextView)findViewById(R.id.safewallet_link), Linkify.ALL );
	}

    @Override
    protected void onStart() {
        super.onStart();
        ResponseHandler.register(mSafeWalletPurchaseObserver);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Paired with the register call in onStart, so the observer is registered only while the
        // activity is started.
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

    private void buyMacCompanion() {
    	// If billing is unsupported, the alert shows and nothing is requested; if it is supported,
    	// a false return from requestPurchase shows the same alert.
    	if(!mBillingService.checkBillingSupported())
    	{
    		showNoBillingSupport();
    		return;
    	}
    	else    	
    		if(!mBillingService.requestPurchase("safewallet_mac_desktop_version","")) { showNoBillingSupport(); }
    }



  	private void buyPCCompanion() {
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

}
