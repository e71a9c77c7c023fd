/*
 * Shows a note read-only. The activity registers itself with SafeWalletApplication, displays the
 * "note" string extra of its starting intent, and resets the application's inactivity timeout on
 * every user interaction.
 */
package net.allenia.safewallet.views;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import net.allenia.safewallet.st.R;

public class ViewNote extends Activity {

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_note);
        
        ((SafeWalletApplication)getApplication()).registerWalletActivity( this );

        Intent intent = getIntent();
        
        if( intent != null ){
        	// The text comes only from the intent, and nothing is saved back.
        	String text = intent.getStringExtra("note");
        	
        	TextView txtView = (TextView)findViewById(R.id.noteVaule);
        	txtView.setText(text);
        }
    }

	@Override
	public void onUserInteraction() {
		((SafeWalletApplication)getApplication()).touchTimeoutService();
		super.onUserInteraction();
	}
}
