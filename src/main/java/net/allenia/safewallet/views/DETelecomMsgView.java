/*
 * Shows an offer screen for the Windows and Mac desktop companion editions, under a custom title
 * bar, and starts an in-app purchase when a buy button is pressed. onCreate builds a
 * BillingService bound to this activity and a SafeWalletPurchaseObserver that shares the
 * activity's Handler, then registers the observer with ResponseHandler. onStart and onStop
 * register and unregister it again as the screen becomes visible and hidden, and onDestroy unbinds
 * the billing service. Each buy button checks billing support and then requests the purchase by
 * product id, showing the same error dialog if either step returns false.
 */
package net.allenia.safewallet.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import net.allenia.safewallet.AboutLinks;
import net.allenia.safewallet.inapp.BillingService;
import net.allenia.safewallet.inapp.ResponseHandler;
import net.allenia.safewallet.inapp.SafeWalletPurchaseObserver;
import net.allenia.safewallet.st.R;

public class DETelecomMsgView extends Activity
{
    private static final String TAG = "DETelecomMsgView";

    /**
     * Created in onCreate, which runs before onStart, so the register and unregister calls in
     * onStart and onStop always receive the built observer.
     */
    private SafeWalletPurchaseObserver mSafeWalletPurchaseObserver   = null;
    /**
     * Bound to this activity through setContext in onCreate and released in onDestroy; the buy
     * handlers use it between those two points.
     */
    private BillingService             mBillingService               = null;

    /**
     * Reused for both title text views, so after onCreate it refers to the right-hand one.
     */
    private TextView                   mTitle;

    private static final String        DESKTOP_PURCHASED_STATUS      = "desktop_purchased";

    /**
     * Created in onCreate on the thread that runs the activity and handed to the purchase
     * observer.
     */
    private Handler                    mHandler;
    private AboutLinks                 mRegUtils                     = null;

    @Override
    protected void onStart()
    {
        super.onStart();
        ResponseHandler.register(mSafeWalletPurchaseObserver);
    }

    protected void onStop()
    {
        super.onStop();
        // Undoes the registration made in onStart, keeping the two calls paired across visibility
        // changes.
        ResponseHandler.unregister(mSafeWalletPurchaseObserver);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        
        // mBillingService is always built in onCreate, so it is non-null when the activity is
        // destroyed.
        mBillingService.unbind();
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must be called before setContentView, or Android throws; the custom
        // title layout can only be applied after the content view is set.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

        setContentView(R.layout.de_telecom_message);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);

        // The custom title holds two text views: the app name on the left and a fixed carrier
        // label on the right.
        mTitle = (TextView) findViewById(R.id.title_left_text);
        mTitle.setText(R.string.app_name);
        mTitle = (TextView) findViewById(R.id.title_right_text);
        mTitle.setText("Deutsche Telecom");

        mHandler = new Handler();
        mSafeWalletPurchaseObserver = new SafeWalletPurchaseObserver(this, mHandler, mRegUtils);
        mBillingService = new BillingService();
        mBillingService.setContext(this);

        ResponseHandler.register(mSafeWalletPurchaseObserver);

        Button notNowButton = (Button) findViewById(R.id.de_telecom_btn_not_now);
        notNowButton.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                finish();
            }
        });

        Button inAppBuyWindows = (Button) findViewById(R.id.de_telecom_btn_buy_windows);
        inAppBuyWindows.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                // Checked on each press; a false result shows the error dialog and no purchase is
                // requested.
                if (!mBillingService.checkBillingSupported())
                {
                    showNoBillingSupport();
                }
                else
                {
                    // A false return from requestPurchase is handled exactly like missing billing
                    // support.
                    if (!mBillingService.requestPurchase("safewallet_windows_desktop_version", ""))
                    {
                        showNoBillingSupport();
                    }
                }
            }
        });

        Button inAppBuyMac = (Button) findViewById(R.id.de_telecom_btn_buy_mac);
        inAppBuyMac.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                if (!mBillingService.checkBillingSupported())
                {
                    showNoBillingSupport();
                }
                else
                {
                    // Same flow as the Windows button; only the product id differs.
                    if (!mBillingService.requestPurchase("safewallet_mac_desktop_version", ""))
                    {
                        showNoBillingSupport();
                    }
                }
            }
        });
    }

    /**
     * The Ok handler is empty, so pressing it only dismisses the dialog and the user stays on this
     * screen.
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

    /**
     * Picks the success or failure title and message from bResult. Only on success does Ok also
     * finish the activity: true closes this screen after Ok, while false leaves it open so the
     * user can try again.
     */
    private void showMessageDialog(boolean bResult)
    {
        // Copied into a final local because the anonymous listener can capture only final
        // variables.
        final boolean bExit = bResult;
        AlertDialog.Builder alertbox = new AlertDialog.Builder(this);

        if (bResult)
        {
            alertbox.setTitle(R.string.register_ok_title);
            alertbox.setMessage(R.string.register_ok);
        }
        else
        {
            alertbox.setTitle(R.string.register_ko_title);
            alertbox.setMessage(R.string.register_ko);
        }

        alertbox.setNeutralButton("Ok", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                if (bExit)
                {
                    finish();
                }
            }
        });
        alertbox.show();
    }
}
