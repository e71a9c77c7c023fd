/*
 * Shows the registration screen: it displays the device's first Google account name and the
 * remaining trial days, accepts a five-character registration key, and offers an in-app purchase
 * of the full version. onCreate builds the shared helpers in order: an AboutLinks instance, a
 * Handler, a SafeWalletPurchaseObserver that receives both, and a BillingService given this
 * context. The click listeners then use these helpers. The observer is registered with
 * ResponseHandler while the activity is started and unregistered in onStop, and the billing
 * service is unbound in onDestroy. The result of a key entry is reported through an alert dialog
 * that closes the screen only on success.
 */
package net.allenia.safewallet.views;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.util.Linkify;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import net.allenia.safewallet.AboutLinks;
import net.allenia.safewallet.inapp.BillingService;
import net.allenia.safewallet.inapp.ResponseHandler;
import net.allenia.safewallet.inapp.SafeWalletPurchaseObserver;
import net.allenia.safewallet.st.R;

public class RegisterActivity extends Activity {
    private static final String TAG = "RegisterActivity";
	/**
	 * Reused for both halves of the custom title bar; after onCreate it refers to the right-hand
	 * text view.
	 */
	private TextView mTitle;

    /** In-app billing service */
    private BillingService mBillingService;

    /** Handler passed to the purchase observer */
    private Handler mHandler;
    
    /** {@link AboutLinks} for registration keys and trial days */
    private AboutLinks mRegUtils;
    
    /** The purchase observer. */
    private SafeWalletPurchaseObserver mSafeWalletPurchaseObserver;
    
    @Override
    protected void onStart() {
        super.onStart();
        // Registers the observer each time the activity becomes visible, pairing with the
        // unregister in onStop so purchase responses reach this screen only while it is started.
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
        // mBillingService is created in onCreate, so this relies on onCreate having run before the
        // activity is destroyed.
        mBillingService.unbind();
    }
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The custom title feature must be requested before setContentView, and the title layout
        // can be set only after the content view exists.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
    	setContentView(R.layout.register);
    	
    	getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
    	mTitle = (TextView) findViewById(R.id.title_left_text);
    	mTitle.setText(R.string.app_name);
    	mTitle = (TextView) findViewById(R.id.title_right_text);
    	mTitle.setText(R.string.register);
    	
    	TextView tvIMEI = (TextView) findViewById(R.id.register_imei);
    	
    	// attempt to get a Google account for this device
    	String account;
		// Only the first account of type com.google is used; when there is none, a fixed fallback
		// string is displayed instead.
		Account[] acc = AccountManager.get(this).getAccountsByType("com.google");
    	if( acc.length>=1 ) {
    		account = acc[0].name;
    	} else {
    		account = "0000000000";
    	}
    	
    	tvIMEI.setText(account);

        mRegUtils = new AboutLinks();

        mHandler = new Handler();
        // The observer receives the same mRegUtils instance that the key check below uses.
        mSafeWalletPurchaseObserver = new SafeWalletPurchaseObserver(this, mHandler, mRegUtils);
        mBillingService = new BillingService();
        mBillingService.setContext(this);

        ResponseHandler.register(mSafeWalletPurchaseObserver);
        
    	TextView tvDays = (TextView) findViewById(R.id.register_days);
    	// Trial days are computed by AboutLinks from this context and shown as a plain integer.
    	tvDays.setText( Integer.toString( mRegUtils.getTrialDays(this) ) );

    	Button registerButton = (Button)findViewById(R.id.register_button);
    	registerButton.setOnClickListener( new View.OnClickListener(){
            public void onClick(View v) {
            	EditText keyEdit = (EditText) findViewById(R.id.register_key);
            	String sKey = keyEdit.getText().toString();

            	boolean bRegistered = false;
            	// Only entries of exactly five characters are stored and verified. For example,
            	// "12345" is parsed to 12345, saved with setUserKey, then checked by verifyKey,
            	// while "1234" skips both steps and leads straight to the failure dialog.
            	if( sKey.length()==5 ) {
            		mRegUtils.setUserKey(getApplicationContext(), Integer.parseInt(sKey));
            		bRegistered = mRegUtils.verifyKey(getApplicationContext());
            	}
            	
            	if( bRegistered ) {
            		showMessageDialog(true);
            	} else {
            		showMessageDialog(false);
            	}
            }
    	});
    	
    	Button buyButton = (Button)findViewById(R.id.register_buy_button);
    	buyButton.setOnClickListener( new View.OnClickListener(){
            public void onClick(View v) {
                // Without billing support the user is sent to the app's market page and this
                // screen closes; otherwise a purchase of the full-version product is requested,
                // and a false return from requestPurchase shows the billing error dialog.
                if (!mBillingService.checkBillingSupported()) {
                	Intent marketIntent = new Intent(
                			Intent.ACTION_VIEW, 
                			Uri.parse("http://market.android.com/details?id=" + 
                					"net.allenia.safewallet"));
					startActivity(marketIntent);
					finish();
                } else {
	                if( !mBillingService.requestPurchase(
	                		"safewallet_fullversion_update", "" ) ) {
	                	showNoBillingSupport();
	                }
                }
            }
    	});
    	
    	// Turns web, email, phone and map text in the link view into clickable links.
    	Linkify.addLinks((TextView) findViewById(R.id.sbshlink), Linkify.ALL);
    }

    /**
     * Informational dialog whose OK button only dismisses it.
     */
    private void showNoBillingSupport() {
    	AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
    	alertbox.setTitle("SafeWallet Billing Error");
    	alertbox.setMessage("billing for in-app is unavailable. please try again later");
    	alertbox.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
    	    public void onClick(DialogInterface arg0, int arg1) { }
    	});
    	alertbox.show();
    }
    
    /**
     * On success the OK button finishes the activity; on failure it only dismisses the dialog, so
     * the user can enter another key.
     */
    private void showMessageDialog(final boolean bResult) {
    	AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
    	if( bResult ) {
    		alertbox.setTitle(R.string.register_ok_title);
        	alertbox.setMessage(R.string.register_ok);
        } else {
        	alertbox.setTitle(R.string.register_ko_title);
        	alertbox.setMessage(R.string.register_ko);
        }
    	alertbox.setNeutralButton( "Ok",
	    	new DialogInterface.OnClickListener(){
	    		public void onClick(DialogInterface dialog, int which) {
                	if( bResult ) {
                		RegisterActivity.this.finish();
                	}
	    		}
	    	}
    	);
		alertbox.show();
    }
}
