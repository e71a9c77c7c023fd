/*
 * Edits the card that CDataManager holds as the current object: its caption, its icon and one row
 * per property, with each row's view tag holding its property. Edits stay in the widgets and in
 * the removedProps and newProps lists until Done calls saveChanges. That method copies row values
 * back, applies removals and then additions, marks the card modified and saves the open wallet.
 * Icon choice, new properties and generated passwords come from sub-activities started for a
 * result, told apart by the three request codes. Discard only finishes, so nothing reaches the
 * card.
 */
package net.allenia.safewallet.views;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Date;
import java.util.Vector;

import net.allenia.safewallet.CCard;
import net.allenia.safewallet.CCardProperty;
import net.allenia.safewallet.CDataManager;
import net.allenia.safewallet.EAppErrors;
import net.allenia.safewallet.cardprops.CDateCardProperty;
import net.allenia.safewallet.cardprops.CDateTimeCardProperty;
import net.allenia.safewallet.cardprops.CEmailCardProperty;
import net.allenia.safewallet.cardprops.CIntCardProperty;
import net.allenia.safewallet.cardprops.CPasswordCardProperty;
import net.allenia.safewallet.cardprops.CPhoneNumberCardProperty;
import net.allenia.safewallet.cardprops.CStringCardProperty;
import net.allenia.safewallet.cardprops.CTimeCardProperty;
import net.allenia.safewallet.cardprops.CUpperCaseCardProperty;
import net.allenia.safewallet.cardprops.CWebAddressCardProperty;
import net.allenia.safewallet.st.R;
import net.allenia.safewallet.widgets.DateWithNullControlSet;

public class EditCardView extends Activity implements View.OnClickListener {
	private static final int ADD_PROP_INTENT = 1;
	private static final int CHANGE_ICON_INTENT = 2;
	private static final int GET_PASSWORD_INTENT = 3;

	EditText txtTitle;
	ImageButton add;
	ImageButton icon;
	Button btnDone;
	Button btnDiscard;
	LinearLayout propLayout;
	CCard rootCard;
	/**
	 * Properties whose rows were removed; they leave the card only in saveChanges.
	 */
	Vector<CCardProperty> removedProps = new Vector<CCardProperty>();
	/**
	 * Properties created through NewPropView in this session; a property removed again before
	 * saving is taken out of this list, so it is never added.
	 */
	Vector<CCardProperty> newProps = new Vector<CCardProperty>();
	/**
	 * Value field of the password row whose keygen button was tapped last; it is filled when
	 * KeygenView returns.
	 */
	private EditText keygenTextField;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_card_view);
		((SafeWalletApplication) getApplication()).registerWalletActivity(this);
		// Canceled is the default result, so leaving by any path other than Done reports no
		// change.
		setResult(Activity.RESULT_CANCELED);
		rootCard = (CCard) CDataManager.getCurrObject();

		txtTitle = (EditText) findViewById(R.id.name);
		icon = (ImageButton) findViewById(R.id.icon);
		btnDone = (Button) findViewById(R.id.saveButton);
		btnDiscard = (Button) findViewById(R.id.discardButton);
		propLayout = (LinearLayout) findViewById(R.id.prop_section);
		add = (ImageButton) findViewById(R.id.add);

		txtTitle.setText(rootCard.getCaption());

		btnDiscard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		});
		btnDone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveChanges();
				setResult(Activity.RESULT_OK);
				finish();
			}
		});
		icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeIcon();
			}
		});
		add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addProp();
			}
		});
		setIcon(rootCard.getIconIndex());
		// Builds rows in the card's property order; saveChanges later walks the rows in the same
		// layout order.
		for(CCardProperty prop : rootCard.getProperties()) {
			addProperty(prop);
		}
	}

	private void setIcon(long id) {
		Resources res = getResources();
		// Icons are drawables named "iconstore" plus the index, so id 3 looks up iconstore3; the
		// index is kept as a Long tag for saveChanges to read back.
		int iconID = res.getIdentifier("iconstore" + id, "drawable",
				getApplication().getPackageName());
		icon.setImageResource(iconID);
		icon.setTag(Long.valueOf(id));
	}

	private void changeIcon() {
		Intent i = new Intent(this, SelectIconView.class);
		startActivityForResult(i, CHANGE_ICON_INTENT);
	}

	private void addProp() {
		Intent i = new Intent(this, NewPropView.class);
		startActivityForResult(i, ADD_PROP_INTENT);
	}

	private void addProperty(CCardProperty prop) {
		// Only string and date-time properties get a row; a property of any other type is not
		// shown, and saveChanges leaves its value unchanged.
		if (prop instanceof CStringCardProperty) {
			addStringProperty((CStringCardProperty) prop);
		}
		else if (prop instanceof CDateTimeCardProperty) {
			addDateTimeCardProperty((CDateTimeCardProperty)prop);
		}
	}

	private void addDateTimeCardProperty(CDateTimeCardProperty prop) {
		View dateProp = getLayoutInflater().inflate(R.layout.prop_edit_date, null);
		propLayout.addView(dateProp);
		// The row's tag is its property, which is how saveChanges and the remove handler find it.
		dateProp.setTag(prop);
				
		// DATETIME is the default; the date-only and time-only subclasses narrow the picker.
		DateWithNullControlSet.DateTimeType type = DateWithNullControlSet.DateTimeType.DATETIME;
		if (prop instanceof CDateCardProperty) {
			type = DateWithNullControlSet.DateTimeType.DATE;
		}
		else if (prop instanceof CTimeCardProperty) {
			type = DateWithNullControlSet.DateTimeType.TIME;
		}
		
		DateWithNullControlSet dateControl = new DateWithNullControlSet(dateProp, type);
		// Stored on the date container, so saveChanges can read the chosen date back from the same
		// control.
		dateProp.findViewById(R.id.date_layout).setTag(dateControl);
		
		
		TextView name = (TextView) dateProp.findViewById(R.id.propname);
		ImageButton btnRemove = (ImageButton) dateProp.findViewById(R.id.remove);

		name.setText(prop.getName());
		// An empty property is shown as no date.
		if(prop.isEmpty()) {
			dateControl.setDate(null);
		}
		else {
			dateControl.setDate(prop.getDate());
		}
		btnRemove.setTag(dateProp);
		btnRemove.setOnClickListener(this);
	}

	private void addStringProperty(CStringCardProperty prop) {
		View stringProp;
		LayoutInflater inflator = getLayoutInflater();
		if (prop instanceof CPasswordCardProperty) {
			stringProp = inflator.inflate(R.layout.prop_edit_password, null);
			ImageButton btnKeygen = (ImageButton) stringProp.findViewById(R.id.keygen);
			// The keygen button carries its whole row, so onClick can find this row's value field.
			btnKeygen.setTag(stringProp);
			btnKeygen.setOnClickListener(this);
		} else
			stringProp = inflator.inflate(R.layout.prop_edit_string, null);
		propLayout.addView(stringProp);
		stringProp.setTag(prop);
		TextView name = (TextView) stringProp.findViewById(R.id.propname);
		EditText value = (EditText) stringProp.findViewById(R.id.propvalue);
		ImageButton btnRemove = (ImageButton) stringProp.findViewById(R.id.remove);

		name.setText(prop.getName());
		value.setText(prop.getRealValue());
		
		setPropInputMethod(value, prop);
		
		// Tagged with the row, so onClick can remove the row and recover its property.
		btnRemove.setTag(stringProp);
		btnRemove.setOnClickListener(this);
	}

	private void setPropInputMethod(EditText value, CStringCardProperty prop) {
		if(prop instanceof CEmailCardProperty) {
			// InputType class, variation and flag constants use separate bits, so adding them
			// gives the same result as a bitwise OR.
			value.setInputType(InputType.TYPE_CLASS_TEXT + InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		}
		else if(prop instanceof CWebAddressCardProperty) {
			value.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		}
		else if(prop instanceof CPhoneNumberCardProperty) {
			value.setInputType(InputType.TYPE_CLASS_PHONE + InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		}
		else if(prop instanceof CIntCardProperty) {
			value.setInputType(InputType.TYPE_CLASS_NUMBER + InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		}
		else if(prop instanceof CUpperCaseCardProperty) {
			value.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD +
					InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
			// AllCaps turns typed letters into capitals even when the keyboard ignores the caps
			// flag.
			InputFilter[] filters = {new InputFilter.AllCaps()};
			value.setFilters(filters);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case ADD_PROP_INTENT:
			if (resultCode == RESULT_OK) {
				// NewPropView hands over the created property through a static accessor, not
				// through the result intent.
				CCardProperty prop = NewPropView.getCreatedProp();
				addProperty(prop);
				newProps.add(prop);
			}
			break;
		case CHANGE_ICON_INTENT:
			if (resultCode == RESULT_OK) {
				// Falls back to icon 1 when the result carries no IconID.
				setIcon(data.getLongExtra("IconID", 1));
			}
			// falls through
		case GET_PASSWORD_INTENT:
			// Runs for keygen results and, by fall-through, for icon results; only an intent
			// carrying "pass" fills the field remembered from the last keygen tap.
			if(data != null && data.hasExtra("pass")){
				keygenTextField.setText(data.getStringExtra("pass"));
				keygenTextField.requestFocus();
			}
			break;
		}
	}

	public void saveChanges() {
		rootCard.setCaption(txtTitle.getText().toString());
		Long iconID = (Long) icon.getTag();
		rootCard.setIconIndex(iconID.intValue());
		// Each row's tag is its property, so values are written straight into the property
		// objects, existing and new alike.
		for (int i = 0; i < propLayout.getChildCount(); i++) {
			View propView = propLayout.getChildAt(i);
			CCardProperty prop = (CCardProperty) propView.getTag();
			if (prop instanceof CStringCardProperty) {
				EditText value = (EditText) propView.findViewById(R.id.propvalue);
				prop.setValue(value.getText().toString());
			} else if (prop instanceof CDateTimeCardProperty) {
				View dateContainer = propView.findViewById(R.id.date_layout);
				DateWithNullControlSet dateControl = (DateWithNullControlSet) dateContainer.getTag();
				Date date = dateControl.getDate();
				// A cleared date is stored as an empty value; a set date is stored as milliseconds
				// since the epoch.
				if (date == null) {
					prop.setValue("");
				}
				else {
					((CDateTimeCardProperty)prop).setDate(date.getTime());
				}
			}
		}

		// Removals run before additions, and newProps already excludes properties removed in this
		// session.
		for (CCardProperty prop : removedProps)
			rootCard.RemoveProperty(prop);
		for (CCardProperty prop : newProps) {
			try {
				// A property the card rejects is logged and skipped; the rest are still added, and
				// the wallet is still saved.
				rootCard.AddProperty(prop);
			} catch (EAppErrors e) {
				e.printStackTrace();
				Log.e("EditCardView", "Cannot add new prop to card", e);
			}
		}

		rootCard.setModified();
		CDataManager.saveOpenWallet();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.remove:
			View propView = (View) v.getTag();
			// The row leaves the screen at once, but the card loses the property only if the user
			// later taps Done.
			propLayout.removeView(propView);
			CCardProperty prop = (CCardProperty) propView.getTag();
			removedProps.add(prop);
			newProps.remove(prop);
			break;
		case R.id.keygen:
			// The keygen tag is the password row, so the generated value goes into that row's
			// field.
			keygenTextField = (EditText)(((View)v.getTag())).findViewById(R.id.propvalue);
			callKeygen();
			break;
		}
	}
	private void callKeygen() {
		Intent i = new Intent(this, KeygenView.class);
		startActivityForResult(i, GET_PASSWORD_INTENT);
	}

	@Override
	public void onUserInteraction() {
		((SafeWalletApplication) getApplication()).touchTimeoutService();
		super.onUserInteraction();
	}
}
