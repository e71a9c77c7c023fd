/*
 * Creates a new wallet from a name and a password typed twice. onDoneClick checks the passwords
 * first, then the name, and only then calls createWallet, which builds a CWallet with two starting
 * folders and hands it to WalletLib. The screen closes with RESULT_OK only when that step
 * succeeds.
 */
package net.allenia.safewallet.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import net.allenia.safewallet.CWallet;
import net.allenia.safewallet.WalletLib;
import net.allenia.safewallet.st.R;

public class NewWalletView extends Activity {

	private Button done, cancel;
	private TextView pass, verify;
	private TextView name;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.new_wallet_view);		
        // Preset so that Cancel or Back both report a cancel to the caller.
        setResult(RESULT_CANCELED);
		name = (TextView) findViewById(R.id.name);
		pass = (TextView) findViewById(R.id.password);
		verify = (TextView) findViewById(R.id.verify);
		
		done = (Button) findViewById(R.id.saveButton);
		cancel = (Button) findViewById(R.id.discardButton);

		done.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onDoneClick();
			}
		});

		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onCancelClick();
			}
		});
	}


	protected void onDoneClick() {
		
		String sWalletName;
		
		// Password errors are reported before name errors; with both wrong, only the password
		// alert appears.
		if(!CheckPass()) { pass.requestFocus(); return; }
		if(name.getText().toString().trim().length()==0) 
		{
		  alertbox(R.string.notice, R.string.name_empty_error);
		  name.requestFocus();
		  return;
		}

		sWalletName = name.getText().toString().trim();
		// On failure createWallet has shown its alert, so the screen stays open.
		if (createWallet(sWalletName) == null)
			return;
           
		// Returns the launching intent as the result data.
		setResult(RESULT_OK, getIntent() );		
		finish();
		return;
	}

	
	private void onCancelClick() {

		finish();
	}



	private boolean CheckPass() {

		String sPass1 = pass.getText().toString();
		String sPass2 = verify.getText().toString();

		// Equality is tested before length: "abc" and "abd" give the mismatch alert, "abc" twice
		// gives the length alert, and "abcd" twice passes. Passwords are not trimmed.
		if (!sPass1.equals(sPass2)) {
			alertbox(R.string.notice, R.string.newwallet_pass_match);
			return false;
		}

		if (sPass1.length() < 4) {
			alertbox(R.string.notice, R.string.newwallet_pass_length);
			return false;
		}
		return true;
	}

	private CWallet createWallet(String sWalletName) {
		CWallet oWallet = new CWallet();
	
		oWallet.setCaption( sWalletName );
		oWallet.setPassword( pass.getText().toString() );
		
		// Every new wallet starts with these two folders under its root.
		oWallet.getRoot().AddFolder("Business");
		oWallet.getRoot().AddFolder("Personal");
		
		// Any exception from saving is caught; after the alert, the null return keeps the screen
		// open.
		try { WalletLib.getWalletLib().addNewWallet(this, oWallet); }
		catch(Exception e) 
		{ 
			Log.e("NewWalletView", "Error creating new wallet", e);
			alertbox("Error", "Unable to create new wallet, please try again later");
			oWallet = null; 
		}
		
		return oWallet;
	}


	private void alertbox(String title, String mymessage) {
		new AlertDialog.Builder(this)
			.setMessage(mymessage)
			.setTitle(title)
			.setCancelable(true)

			.setNeutralButton("OK", null)
			.show();
	}

	/**
	 * Resolves both string resource ids, then shows the same dismissable OK dialog as the text
	 * form.
	 */
	private void alertbox(int idTitle, int idMessage) {
		String title = getResources().getString(idTitle);
		String message = getResources().getString(idMessage);
		alertbox(title, message);
	}



	
}
