/*
 * Subscription form. The user enters an email, which is trimmed and checked against an email
 * pattern, then sent with the device's ANDROID_ID as URL-encoded form data in an HTTP POST.
 * postRegistrationData reports success only for an HTTP 200 reply whose first byte is "1". On
 * success a dialog appears, and pressing its OK button stores Registered=1 in the private
 * "settings" preferences and closes the screen. Any failure shows a message and leaves the form
 * open.
 */
package net.allenia.safewallet.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.allenia.safewallet.st.R;
import net.allenia.safewallet.utils.InternetAvailable;

public class SubscribeActivity extends Activity {
    EditText mEmail;
    TextView  mDeviceId;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.subscribe);

        mEmail = (EditText)findViewById(R.id.email);
        mDeviceId = (TextView)findViewById(R.id.deviceid);

        // Restores a previously typed email from the "email" key of the saved state, when there is
        // one.
        if (icicle != null) {
            mEmail.setText(icicle.getString("email"));
        }

        mEmail.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT);

        // A missing ANDROID_ID becomes an empty string, so the label reads "Device ID: " with
        // nothing after it.
        String android_id = Settings.Secure.getString(getContentResolver(),Settings.Secure.ANDROID_ID); 
        if( android_id == null )
        	android_id = "";
        
        mDeviceId.setText("Device ID: "+android_id);
        
        // Set an OnClickListener for the OK button
        final Button ok = (Button) findViewById(R.id.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                okClicked();
            }
        });
        
        // Set an OnClickListener for the Cancel button
        final Button cancel= (Button) findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                finish();
            }
        });

        setTitle("Subscribe to SafeWallet");
    }

    protected void okClicked() {
    	String strEmail = mEmail.getText().toString();
    	strEmail = strEmail.trim();
		Pattern emailPattern = Pattern.compile("^[_a-z0-9+-]+(\\.[_a-z0-9+-]+)*@[a-z0-9-]+(\\.[a-z0-9-]+)*(\\.[a-z]{2,})$", Pattern.CASE_INSENSITIVE);     

		Matcher matcher = emailPattern.matcher( strEmail );
		if(matcher.find() == false) {
			new MsgBox().PromptMessage(this, "SafeWallet", "Please type a valid email address.");
		}
		else if( InternetAvailable.Check(this, true)){
        	// Because of the anchors, the match is the whole trimmed input.
        	String email = matcher.group();
            String android_id = Settings.Secure.getString(getContentResolver(),Settings.Secure.ANDROID_ID); 
            if( android_id == null )
            	android_id = "";

            // Encoding makes characters such as @ and + reach the server as %40 and %2B, so they
            // don't break the form fields.
            email = URLEncoder.encode(email);
            android_id = URLEncoder.encode(android_id);
            
            boolean isSucc = false;
            // An IOException leaves isSucc false, so connection errors end in the same failure
            // message as a rejected reply.
            try {
            	isSucc = postRegistrationData( "http://www.subscribe-service.example/db_mng/services/SubscribeApp.php", "email="+email+"&device_id="+android_id+"&product_id=106" );
			} catch (IOException e) {
			}
			if(isSucc){
				Dialog dialog = new AlertDialog.Builder(SubscribeActivity.this)
                .setTitle("SafeWallet")
                .setMessage("Subscription completed successfully! Thank you for subscribing")
                .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);
                    	SharedPreferences.Editor editor = settings.edit();
                    	// The flag is stored as a long, so code that reads it must use getLong. It
                    	// is written only when the user presses OK.
                    	editor.putLong("Registered", 1);
                    	editor.commit();
                    	finish();
                    }
                })
                .create();
				dialog.show();
			}
			else{
				new MsgBox().PromptMessage(this, "SafeWallet", "Submitting the registration information failed, please check your Internet connection.");
			}
		}
    }

	public boolean postRegistrationData( String regUrl, String postData ) throws IOException
    {
        // Start Http Connection
        URL uri = new URL( regUrl );
        HttpURLConnection conn = (HttpURLConnection)uri.openConnection();
        
        try {
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // The body built by okClicked is URL-encoded and therefore ASCII, so its byte count
            // matches what writeBytes sends, one byte per char.
            conn.setRequestProperty("Content-Length", Integer.toString(postData.getBytes().length));
            conn.setRequestProperty("Content-Language", "en-US");  
            conn.setUseCaches (false);
            conn.setDoInput(true);
            conn.setDoOutput(true);

            //Send request
            DataOutputStream wr = new DataOutputStream (conn.getOutputStream ());
            wr.writeBytes(postData);
            wr.flush ();
            wr.close ();

            // Process the response
            if( conn.getResponseCode() == HttpURLConnection.HTTP_OK ) 
            {
            	String res = "";
                InputStream is = conn.getInputStream();

                // Only the first byte of the body is read. A reply of "1" or "1ok" counts as
                // success, while "0", an empty body or any status other than 200 returns false.
                if( is != null ) {
                	byte[] buf = new byte[1];
                	if( is.read( buf ) != -1 )
                		res = new String( buf );
                }
            
                if( res.compareTo( "1" ) == 0 ) // all ok
                	return true; 
            }
    
            return false;
        } finally {
            // closes the connection's streams too
            conn.disconnect();
        }
    }

}
