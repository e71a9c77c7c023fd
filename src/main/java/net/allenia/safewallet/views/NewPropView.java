/*
 * Asks for a name and a type for a new card property and passes the built property back to the
 * caller. done checks that the trimmed name is not empty, builds the property through
 * CCardPropertyFactory with an empty value and the type code from getChoiceType, and leaves it in
 * a static field. The caller reads it with getCreatedProp after RESULT_OK.
 */
package net.allenia.safewallet.views;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import net.allenia.safewallet.CBaseObject.EFileObjectType;
import net.allenia.safewallet.CCardProperty;
import net.allenia.safewallet.CCardPropertyFactory;
import net.allenia.safewallet.st.R;

public class NewPropView extends Activity {

	private Button  btnDiscard, btnDone;
	private EditText   txtName;
	private Spinner type;
	/**
	 * Static, so it outlives this activity; it holds the last property made until getCreatedProp
	 * takes it.
	 */
	private static CCardProperty createdProp = null;

	
	public static CCardProperty getCreatedProp()
	{
		// Reading clears the field, so a second call returns null until done runs again.
		CCardProperty temp = createdProp;
		createdProp = null;
		return temp;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.new_prop_view);
        ((SafeWalletApplication)getApplication()).registerWalletActivity(this);
        // Back and Discard both leave RESULT_CANCELED and do not touch createdProp.
        setResult(RESULT_CANCELED);
	    btnDiscard = (Button)findViewById (R.id.discardButton);
	    btnDone = (Button)findViewById (R.id.saveButton);
	    txtName = (EditText)findViewById(R.id.name);
	    type =  (Spinner)findViewById(R.id.type);
	    
	    btnDiscard.setOnClickListener(new View.OnClickListener() {				
			public void onClick(View v) {
			  NewPropView.this.setResult(RESULT_CANCELED);
			  NewPropView.this.finish();			
			}
		});

	    btnDone.setOnClickListener(new View.OnClickListener() {				
			public void onClick(View v) {
				done();
			}
		});
	}

	
	protected void done() {
		// A name of only spaces counts as empty: "  " trims to length 0, so focus returns to the
		// field and a short message shows.
		if (txtName.getText().toString().trim().length() == 0) {
			txtName.requestFocus();
			Toast.makeText(this, R.string.name_empty_error, Toast.LENGTH_SHORT).show();
			return;
		}
		// The name is stored trimmed, so " PIN " becomes "PIN", and the new property's value
		// starts as an empty string.
		createdProp = CCardPropertyFactory.GetProperty( txtName.getText().toString().trim(),
				"", getChoiceType() );
		setResult(RESULT_OK);
		finish();		
	}


		// maps the spinner position to the property type code
		private int getChoiceType() {
			// Position 0 gives botCpString and each later position the next code, up to 10 giving
			// botCpNote. Any other position, including -1 when nothing is selected, leaves 0. The
			// spinner entries must stay in this order.
			int nIndex = type.getSelectedItemPosition();
			int nValue = 0;
			switch (nIndex) {
			case 0:
				nValue = EFileObjectType.botCpString;
				break;
			case 1:
				nValue = EFileObjectType.botCpNumeric;
				break;
			case 2:
				nValue = EFileObjectType.botCpDate;
				break;
			case 3:
				nValue = EFileObjectType.botCpTime;
				break;
			case 4:
				nValue = EFileObjectType.botCpDateTime;
				break;
			case 5:
				nValue = EFileObjectType.botCpUpperCaseString;
				break;
			case 6:
				nValue = EFileObjectType.botCpPassword;
				break;				
			case 7:
				nValue = EFileObjectType.botCpWebAddress;
				break;
			case 8:
				nValue = EFileObjectType.botCpEmail;
				break;
			case 9:
				nValue = EFileObjectType.botCpPhoneNumber;
				break;				
			case 10:
				nValue = EFileObjectType.botCpNote;
				break;									
			}
			return nValue;
		}
	
		public void onUserInteraction() {
			((SafeWalletApplication)getApplication()).touchTimeoutService();		
			super.onUserInteraction();
		}
	

	
}
