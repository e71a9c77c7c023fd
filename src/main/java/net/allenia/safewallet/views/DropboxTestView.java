/*
 * Test screen for Dropbox access: it inflates a layout with login, logout, list, download and
 * upload buttons and two text views, and wires the login button to start SafeWalletService with
 * the DROPBOX_DOWNLOAD_LIB action.
 */
package net.allenia.safewallet.views;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dropbox.client.DropboxAPI;

import net.allenia.safewallet.services.SafeWalletService;
import net.allenia.safewallet.st.R;

public class DropboxTestView extends Activity {
	private static final String TAG = "DropboxTestView";
	
	private boolean mLoggedIn;
	private Button mLogin;
	private Button mLogout;
	private Button mList;
	private Button mDownload;
	private Button mUpload;
	private TextView mText;
	private TextView mText2;
	private DropboxAPI api = new DropboxAPI();

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dropbox_test_view);

		mLogin = (Button) findViewById(R.id.login);
		mLogout = (Button) findViewById(R.id.logout);
		mList = (Button) findViewById(R.id.list);
		mDownload = (Button) findViewById(R.id.download);
		mUpload = (Button) findViewById(R.id.upload);
		
		mText = (TextView) findViewById(R.id.TextView01);
		mText2 = (TextView) findViewById(R.id.TextView02);
		
		// The login tap goes through onLogin, so the service request sits in one overridable
		// method.
		mLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onLogin();
			}
		});
	}

	protected void onLogin() {
		// An explicit intent to SafeWalletService, where the action string selects the work; this
		// screen registers no receiver for a result.
		Intent dropboxLibIntent = new Intent(this, SafeWalletService.class);
		dropboxLibIntent.setAction("DROPBOX_DOWNLOAD_LIB");
		startService( dropboxLibIntent );
	}

} // class DropboxTestView
