/*
 * Generates a random password from the character groups the user ticks, at a length set by a seek
 * bar, and can return it to the calling activity. Seek-bar progress is an offset above
 * MIN_PASS_LENGTH, so progress 0 means 5 characters and the initial progress 3 means 8. generate
 * builds the pool and fills the read-only field. generateAndPaste does the same and then finishes
 * with the password as the "pass" extra.
 */
package net.allenia.safewallet.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import java.security.SecureRandom;
import java.util.Random;

import net.allenia.safewallet.st.R;

public class KeygenView extends Activity
{	
	/**
	 * Holds 23 characters, including the backslash and the double quote; with all four groups
	 * ticked the pool has 26 + 26 + 10 + 23 = 85 characters.
	 */
	private static final String SPECIAL_CHARS = "\\\"!@#$%^&*()_-+=/.,'][~";
	private static final String DIGIT_CHARS = "1234567890";
	private static final String LOWER_CHARS = "abcdefghijklmnopqrstuvwxyz";
	private static final String UPPER_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	private static final int MIN_PASS_LENGTH = 5;
	private static final int INITIAL_PASS_LENGTH = 8;
	private SeekBar sLength;
	private CheckBox pSigns;
	private CheckBox pDigits;
	private CheckBox pUpper;
	private CheckBox pLower;
	private EditText passView;
	private Button genPass, genAndPastePass;
	private TextView seekCur;
	protected int pwdLength = 0;

	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.keygen_view);
		
		sLength = (SeekBar)findViewById(R.id.SeekBar01);
		pSigns = (CheckBox) findViewById(R.id.check_sign);
		pDigits = (CheckBox) findViewById(R.id.check_digits);
		pUpper = (CheckBox) findViewById(R.id.check_upper);
		pLower = (CheckBox) findViewById(R.id.check_lower);
		seekCur = (TextView) findViewById(R.id.seek_cur);
		passView = (EditText) findViewById(R.id.password_line);
		sLength.setProgress(INITIAL_PASS_LENGTH - MIN_PASS_LENGTH);
		genPass = (Button) findViewById(R.id.gen_pass);
		genAndPastePass = (Button) findViewById(R.id.gen_paste_pass);
		seekCur.setText("Current Length: " + (sLength.getProgress() + MIN_PASS_LENGTH));
		// With input type TYPE_NULL the field is not set up for keyboard text entry, so it works
		// as a display for the generated password.
		passView.setInputType(InputType.TYPE_NULL);
		
		sLength.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}
			public void onStartTrackingTouch(SeekBar seekBar) {}
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// pwdLength keeps the raw progress rather than the length; the label adds
				// MIN_PASS_LENGTH back, so progress 7 shows 12.
				pwdLength = sLength.getProgress();
				seekCur.setText(getResources().getString(R.string.password_len_prefix) + (pwdLength + MIN_PASS_LENGTH));
			}
		});
		
		
		genPass.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				generate();
			}
		});
		
		genAndPastePass.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				generateAndPaste();
			}
		});
	}
	
	
	private void generateAndPaste()
	{
		// Finishes only when generation succeeded; with no group ticked the notice is shown and
		// the activity stays open.
		if (generate())
		{
			// The password is put on the Intent that started this activity and is handed back with
			// RESULT_OK.
			setResult(RESULT_OK, getIntent().putExtra("pass", passView.getText().toString()));
			finish();
		}
	}
	

    private int GetPasswordStrength(String Password)
    {
        float LengthRank = 0, DiversityRank = 0, ResultStrenth = 0;

        int cUpperCase = 0;
        int cLowerCase = 0;
        int cDigits = 0;
        int cOther = 0;

        // score length
        LengthRank = Math.min(Password.length() / 2, 5);
                
        // determine types and diversity of chars
        for (int i = 0; i < Password.length(); i++)
        	{
        	char c = Password.charAt(i);
        	if (Character.isUpperCase(c))
        		cUpperCase++;
        	else if (Character.isLowerCase(c))
        		cLowerCase++;
        	else if (Character.isDigit(c))
        		cDigits++;
        	else
        		cOther++;
        	}

        // score distribution
        DiversityRank = 0;
        DiversityRank += (cUpperCase >= 2) ? 4 : ((cUpperCase >= 1) ? 3 : 0);
        DiversityRank += (cLowerCase >= 2) ? 4 : ((cLowerCase >= 1) ? 3 : 0);
        DiversityRank += (cDigits >= 2) ? 3 : ((cDigits >= 1) ? 2 : 0);
        DiversityRank += (cOther >= 2) ? 3 : ((cOther >= 1) ? 2 : 0);
        DiversityRank = Math.min(DiversityRank, 10) / 5;

        ResultStrenth = LengthRank * DiversityRank;
        
        return (int)(10.0f * ResultStrenth);
    }

    
	private boolean generate()
	{
		boolean result = false;
		
		StringBuffer pool = new StringBuffer();
		if (pUpper.isChecked())
			pool.append(UPPER_CHARS);
		if (pLower.isChecked())
			pool.append(LOWER_CHARS);
		if (pDigits.isChecked())
			pool.append(DIGIT_CHARS);
		if (pSigns.isChecked())
			pool.append(SPECIAL_CHARS);

		// An empty pool means no group is ticked, and drawing from it would call nextInt(0); a
		// notice is shown instead and false is returned.
		if (pool.length() == 0)
			alertbox(R.string.notice, R.string.no_group_checked);
		else
		{
			result = true;
			String pass = generatePassFromPool(pool.toString(), sLength.getProgress() + MIN_PASS_LENGTH);
			passView.setText(pass);
		}
		
		return result;
	}

	protected void alertbox(String title, String mymessage) 
	{
		new AlertDialog.Builder(this)
			.setMessage(mymessage)
			.setTitle(title)
			.setCancelable(true)
			.show();
	}
	
	/**
	 * Resolves both string resource ids, then passes the strings to the String overload.
	 */
	private void alertbox(int idTitle, int idMessage) {
		String title = getResources().getString(idTitle);
		String message = getResources().getString(idMessage);
		
		alertbox(title, message);
	}

	private String generatePassFromPool(String pool, int length)
	{
		StringBuffer pass = new StringBuffer();
		
		Random rnd = new SecureRandom();
		
		// Each character is drawn independently and uniformly from the pool by SecureRandom, so
		// characters can repeat and a ticked group may not appear at all; for example, 8
		// characters from the 85-character pool give 85^8 possible passwords.
		for(int i = 0; i < length; i++) 
		{
			pass.append(pool.charAt(rnd.nextInt(pool.length())));
		}

		return pass.toString();
	}
	
	
	@Override
	public void onUserInteraction() {
		((SafeWalletApplication)getApplication()).touchTimeoutService();
		super.onUserInteraction();
	}
}
