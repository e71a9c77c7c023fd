/*
 * List adapter that shows a card's non-empty properties as label and value rows. Each row gets a
 * quick-action icon chosen by property type: dial a number, view a note, write an email, open a
 * web address, or mask and unmask a password. The constructor filters the properties and sets each
 * one's hidden flag from the "default_masking" preference (default true). The adapter holds the
 * caller's own property objects, so the mask state it changes lives on those objects. Rows are
 * recycled, with a PropTag holder kept as each view's tag, and the quick actions start activities
 * through the parent activity.
 */
package net.allenia.safewallet.views;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Enumeration;
import java.util.Vector;

import net.allenia.safewallet.CCardProperty;
import net.allenia.safewallet.cardprops.CEmailCardProperty;
import net.allenia.safewallet.cardprops.CNoteCardProperty;
import net.allenia.safewallet.cardprops.CPasswordCardProperty;
import net.allenia.safewallet.cardprops.CPhoneNumberCardProperty;
import net.allenia.safewallet.cardprops.CWebAddressCardProperty;
import net.allenia.safewallet.st.R;

public class CardAdapter extends BaseAdapter {

	Vector data = null;
	Vector displayedData = null;
	Activity parent=null;

	/**
	 * Holds a row's child views so that recycled rows skip findViewById.
	 */
	private class PropTag {
		private TextView label = null;
		private TextView value = null;
		private ImageView quickaction = null;
		private View quickaction_layout = null;

		public PropTag(TextView label, TextView value, ImageView quickaction,
				View quickaction_layout) {
			this.label = label;
			this.value = value;
			this.quickaction = quickaction;
			this.quickaction_layout = quickaction_layout;
		}

		public ImageView getQuickaction() {
			return quickaction;
		}

		public View getQuickActionLayout() {
			return quickaction_layout;
		}

		public void setValue(CharSequence s) {
			value.setText(s);
		}

		public CharSequence getValue() {
			return value.getText();
		}

		public void setLabel(CharSequence s) {
			label.setText(s);
		}

		public CharSequence getLabel() {
			return label.getText();
		}
	}

	private LayoutInflater mInflator = null;

	/**
	 * Null and empty properties are dropped, so row positions can differ from indexes in the
	 * input. For example, [name, empty phone, password] gives row 0 for name and row 1 for
	 * password.
	 */
	public CardAdapter(Vector properties, Activity parent) {
		
		this.parent=parent;
		
		mInflator = (LayoutInflater) parent
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		data = new Vector();
		displayedData = new Vector();
		boolean default_masking = PreferenceManager.getDefaultSharedPreferences(
				parent).getBoolean("default_masking", true);

		Enumeration e = properties.elements();
		while (e.hasMoreElements()) {
			CCardProperty prop = (CCardProperty) e.nextElement();
			if (prop != null && !prop.isEmpty()) {
				// This writes to the shared property object, so each new adapter resets any
				// earlier toggle to the preference value.
				prop.setIsHiddenValue(default_masking);
				data.add(prop);
			}
		}
	}

	public int getCount() {
		return data.size();
	}

	public Object getItem(int location) {
		return data.elementAt(location);
	}

	public long getItemId(int position) {
		// The position doubles as the id, so ids are not stable across data changes.
		return position;
	}

	public View getView(final int position, View view, ViewGroup parent) {
		// A view is inflated only when none is offered for reuse; reused views already carry a
		// PropTag.
		if (view == null) {
			view = mInflator.inflate(R.layout.card_prop, null);
			PropTag tag = new PropTag(
					(TextView) view.findViewById(R.id.firstLine),
					(TextView) view.findViewById(R.id.secondLine),
					(ImageView) view.findViewById(R.id.quickaction),
					view.findViewById(R.id.quickaction_layout));

			view.setTag(tag);
		}

		final CCardProperty prop = (CCardProperty) data.elementAt(position);
		final PropTag tag = (PropTag) view.getTag();

		// This runs on every bind because a reused row may have shown a property of another type;
		// each branch sets the action area's visibility and, if shown, a new click listener.
		setQuickAction(prop, tag.getQuickaction(),
				tag.getQuickActionLayout(), tag);
		tag.setLabel(prop.getName());
		// The text comes from getValue, which togglePassword reads again after flipping the hidden
		// flag.
		tag.setValue(prop.getValue());

		return view;

	}

	private void setQuickAction(final CCardProperty prop,
			final ImageView quickaction, View quickactionLayout,
			final PropTag tag) {
		// Types are tested in this order and the first match wins; any other type hides the action
		// area.
		if (prop instanceof CPhoneNumberCardProperty) {
			quickactionLayout.setVisibility(View.VISIBLE);
			quickaction.setImageResource(R.drawable.dial_number);
			quickaction.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					callNumber((CPhoneNumberCardProperty) prop);
				}

			});
		} else if (prop instanceof CNoteCardProperty) {
			quickactionLayout.setVisibility(View.VISIBLE);
			quickaction.setImageResource(R.drawable.view_note);
			quickaction.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					viewNote((CNoteCardProperty) prop);
				}

			});

		} else if (prop instanceof CEmailCardProperty) {
			quickactionLayout.setVisibility(View.VISIBLE);
			quickaction.setImageResource(R.drawable.compose_email);
			quickaction.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					sendMail((CEmailCardProperty) prop);
				}

			});
			
		} else if (prop instanceof CWebAddressCardProperty) {
			quickactionLayout.setVisibility(View.VISIBLE);
			quickaction.setImageResource(R.drawable.open_web_address);
			quickaction.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					browseURL((CWebAddressCardProperty) prop);
				}

			});
			
		} else if (prop instanceof CPasswordCardProperty) {
			quickactionLayout.setVisibility(View.VISIBLE);
			// The icon shows what a tap will do: unmask when the value is currently hidden, mask
			// otherwise.
			if (prop.getIsHiddenValue())
				quickaction.setImageResource(R.drawable.unmask_password);
			else
				quickaction.setImageResource(R.drawable.mask_password);
			quickaction.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					togglePassword((CPasswordCardProperty) prop, tag, quickaction);
				}
			});
		} else {
			quickactionLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Flips the flag on the property itself, swaps the icon and rewrites the row's text. Because
	 * the flag lives on the property, it survives scrolling until a new adapter is built.
	 */
	private void togglePassword(CPasswordCardProperty prop, PropTag tag, ImageView quickaction) {
		prop.setIsHiddenValue(!prop.getIsHiddenValue());
		if (prop.getIsHiddenValue())
			quickaction.setImageResource(R.drawable.unmask_password);
		else
			quickaction.setImageResource(R.drawable.mask_password);					
		tag.setValue(prop.getValue());	
	}
	
	protected void browseURL(CWebAddressCardProperty prop) {
		try {
			Intent browseIntent = new Intent(Intent.ACTION_VIEW);
			String url=prop.getValue();
			if (!url.startsWith("http://") && !url.startsWith("https://"))
				url="http://" + url;
			browseIntent.setData(Uri.parse(url));
			parent.startActivity(browseIntent);		
		} catch (ActivityNotFoundException e) {
			// If no app can open the address, the failure is only logged.
			Log.e("CardAdapter", "Unable to view site, fail", e);
		}
	}	

	protected void sendMail(CEmailCardProperty prop) {
		try {
			// ACTION_SENDTO with a mailto: URI asks for an email app; the value is appended as it
			// is.
			Intent mailIntent = new Intent(Intent.ACTION_SENDTO);
			mailIntent.setData(Uri.parse("mailto:" + prop.getValue()));
			parent.startActivity(mailIntent);
		} catch (ActivityNotFoundException e) {
			Log.e("CardAdapter", "Call failed", e);
		}
	}

	protected void viewNote(CNoteCardProperty prop) {
		// Opens ViewNote explicitly, passing the note text in the "note" extra.
		Intent i = new Intent(parent,ViewNote.class);
		i.putExtra("note", prop.getValue());
		parent.startActivity(i);
	}

	protected void callNumber(CPhoneNumberCardProperty prop) {
		try {
			// ACTION_VIEW on a tel: URI opens the dialer with the number filled in rather than
			// placing the call.
			Intent callIntent = new Intent(Intent.ACTION_VIEW);
			callIntent.setData(Uri.parse("tel:" + prop.getValue()));
			parent.startActivity(callIntent);
		} catch (ActivityNotFoundException e) {
			Log.e("CardAdapter", "Call failed", e);
		}
	}
}
