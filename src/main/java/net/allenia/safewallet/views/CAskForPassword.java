/*
 * Asks for a wallet's password and checks it without opening the whole wallet. onCreate reads the
 * file named by the "filename" extra: the unencrypted headers (salt and caption), an object
 * header, the IV and a 64-byte encrypted block. For each candidate password, checkPassword derives
 * an AES key from the password and salt, decrypts the block and compares its first bytes with
 * CDataManager.KEY_PREFIX. On a match, the activity returns RESULT_OK with the password in the
 * "password" extra; otherwise it stays open. Candidates come from the Done button, from each edit
 * when the try_as_you_type preference is on, or automatically as "0000" when the header says the
 * wallet has no password.
 */
package net.allenia.safewallet.views;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import net.allenia.safewallet.CAESAlgKey;
import net.allenia.safewallet.CDataManager;
import net.allenia.safewallet.CObjectHeader;
import net.allenia.safewallet.CUnEncryptedHeaders;
import net.allenia.safewallet.CswDataInputStream;
import net.allenia.safewallet.st.R;

public class CAskForPassword extends Activity implements
		TextWatcher {

	/**
	 * Opened in onCreate, then read and closed by LoadFileDetails.
	 */
	InputStream m_inStream;
	

	private Button btnDone;
	private Button btnCancel;

	private String walletName;

	/**
	 * Static and shared, and re-initialised with the candidate key on every check.
	 */
	private static Cipher cipher=null;
	
	/**
	 * Encrypted block that follows the IV; only the prefix of its decrypted form is compared.
	 */
	byte[] m_bCipher;
	private byte[] m_Salt;
	private byte[] unencrypted = new byte[32];
	IvParameterSpec m_iv = null;
	
	private boolean tryAsYouType=true;
	

	EditText passView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.ask_for_pass);
		// Cancel, back, or any path that never matches leaves the caller with RESULT_CANCELED.
		setResult(Activity.RESULT_CANCELED);

		btnDone = (Button) findViewById(R.id.saveButton);
		btnCancel = (Button) findViewById(R.id.cancelButton);
		TextView txtName = (TextView) findViewById(R.id.walletName);

		passView = (EditText) findViewById(R.id.passField);

		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		btnDone.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String pass = passView.getText().toString();
				if (pass.length() != 0) 
					checkPassword(pass);
			}
		});
		
		// The cipher must be set before the automatic no-password check further down can run.
		cipher = CAESAlgKey.getCipher();

		// The launching intent must carry the wallet's path under "filename".
		File walletFile=new File(getIntent().getStringExtra("filename"));
		try {
			m_inStream = new FileInputStream(walletFile);
		} catch (FileNotFoundException e) {
			Log.e("CAskForPassword","Failed to open wallet",e);
		}

		// Fills m_Salt, walletName, m_iv and m_bCipher. It returns null on an IOException, leaving
		// whatever was read before the failure.
		CUnEncryptedHeaders oheaders = LoadFileDetails();
		txtName.setText(walletName);
		// When the header marks the wallet as having no password, "0000" is tried; if it matches,
		// the activity finishes before the user types anything.
		if (oheaders != null && oheaders.getNoPassword())
			checkPassword("0000");
		
		passView.requestFocus();
	}
	@Override
	protected void onStart() {
		getPrefs();
		// With the preference on, every edit runs checkPassword on the whole text, so a correct
		// password completes without pressing Done.
		if (tryAsYouType)
			passView.addTextChangedListener(this);
		super.onStart();
	}
	
	private void getPrefs() {
		SharedPreferences prefs =PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		tryAsYouType= prefs.getBoolean("try_as_you_type", true);
		
	}


	/**
	 * Expected layout, in order: the unencrypted headers, an object header, IV_SIZE bytes of IV,
	 * then 64 cipher bytes. A file that is too short makes readFully throw an EOFException, which
	 * is an IOException, so the method returns null.
	 */
	private CUnEncryptedHeaders LoadFileDetails() {

		CUnEncryptedHeaders oHeaders = null;

		try {
			oHeaders = new CUnEncryptedHeaders();

			CswDataInputStream iSwUnStream = new CswDataInputStream(m_inStream);
			oHeaders.LoadFromStream(iSwUnStream);
			m_Salt = oHeaders.getSalt();
			walletName = oHeaders.getCaption();
			
			CObjectHeader.LoadFromStream(iSwUnStream);
			byte[] bufIv = new byte[CAESAlgKey.IV_SIZE];
			iSwUnStream.readFully(bufIv);
			m_iv = new IvParameterSpec(bufIv);
			
			m_bCipher=new byte[64];
			iSwUnStream.readFully(m_bCipher);
			iSwUnStream.close();
		} catch (IOException e) {
			oHeaders = null;
		}

		return oHeaders;
	}

	private void checkPassword(String password) {
		// A new key is derived from the password and salt on each call, which means once per
		// keystroke when trying as you type.
		SecretKey key = new CAESAlgKey(password, m_Salt).getKey();
		unencrypted = null;
		try {
			cipher.init(Cipher.DECRYPT_MODE, key, m_iv);
			// Cipher.update returns null when it buffers input without producing output, so the
			// block is fed again until bytes come out.
			while ((unencrypted=cipher.update(m_bCipher))==null)
			{
				unencrypted=cipher.update(m_bCipher);				
			}
			
			// Only the first KEY_PREFIX.length bytes are compared; a mismatch returns quietly and
			// the screen stays open for another try.
			for (int i = 0; i < CDataManager.KEY_PREFIX.length; i++) {
				if (CDataManager.KEY_PREFIX[i] != unencrypted[i])
					return;
			}
			
			// The password goes back to the caller inside the launching intent under "password".
			setResult(Activity.RESULT_OK,getIntent().putExtra("password",password));
			finish();
		} catch (GeneralSecurityException e) {
			// A crypto failure is only logged and counts as a wrong password.
			Log.e("Ask for password", e.toString(), e);
		}
	}


	public void afterTextChanged(Editable s) {
		if (s.length()!=0)
			checkPassword(s.toString()); 
	}

	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}
}
