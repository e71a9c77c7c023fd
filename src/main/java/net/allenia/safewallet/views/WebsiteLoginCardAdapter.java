/*
 * Shows each property of a card as a list row with a label, a value and, for some property types,
 * a quick-action button. getView inflates a row only when none is recycled, caches its child views
 * in a PropTag stored as the view's tag, and then refills the label and value from the property at
 * that position. setQuickAction picks the icon and click handler by the property's runtime type.
 * The handlers either start an activity through the Activity given to the constructor or toggle
 * password masking in place on the row.
 */
package net.allenia.safewallet.views;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Vector;

import net.allenia.safewallet.CCardProperty;
import net.allenia.safewallet.cardprops.CEmailCardProperty;
import net.allenia.safewallet.cardprops.CNoteCardProperty;
import net.allenia.safewallet.cardprops.CPasswordCardProperty;
import net.allenia.safewallet.cardprops.CPhoneNumberCardProperty;
import net.allenia.safewallet.cardprops.CWebAddressCardProperty;
import net.allenia.safewallet.st.R;

public class WebsiteLoginCardAdapter extends CardAdapter
{
	Vector data = null;
	Vector displayedData = null;
	
	Activity parent = null;

	private LayoutInflater mInflator = null; 

	/**
	 * Holds a row's child views so that a recycled row needs no findViewById lookups.
	 */
	private class PropTag
	{
		private TextView label = null;
		private TextView value = null;
		private ImageView quickaction = null;
		private View quickaction_layout = null;

		public PropTag(TextView label, TextView value, ImageView quickaction,
				View quickaction_layout)
		{
			super();
			this.label = label;
			this.value = value;
			this.quickaction = quickaction;
			this.quickaction_layout = quickaction_layout;
		}

		public ImageView getQuickaction()
		{
			return quickaction;
		}

		public View getQuickActionLayout()
		{
			return quickaction_layout;
		}

		public void setValue(CharSequence value)
		{
			this.value.setText(value);
		}

		public CharSequence getValue()
		{
			return this.value.getText();
		}

		public void setLabel(CharSequence label)
		{
			this.label.setText(label);
		}

		public CharSequence getLabel()
		{
			return this.label.getText();
		}

	}

	public WebsiteLoginCardAdapter(Vector data, Activity parent)
	{
		super(data,parent);
		// Taken from super.data after the base constructor has run, so getCount and getItem read
		// the same Vector the base class holds; this field shadows the base class field of that
		// name.
		this.data = super.data;
		this.parent = parent;
		mInflator = parent.getLayoutInflater();
	}

	public int getCount()
	{
		return data.size();
	}

	public Object getItem(int location)
	{
		return data.elementAt(location);
	}

	public long getItemId(int position)
	{
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{

		// A recycled convertView already carries the PropTag set on it by an earlier call, so only
		// new rows are inflated and tagged.
		if (convertView == null)
		{
			convertView = mInflator.inflate(R.layout.card_prop, null);
			PropTag tag = new PropTag((TextView) convertView
					.findViewById(R.id.firstLine), (TextView) convertView
					.findViewById(R.id.secondLine), (ImageView) convertView
					.findViewById(R.id.quickaction), convertView
					.findViewById(R.id.quickaction_layout));
			convertView.setTag(tag);
		}

		CCardProperty prop = (CCardProperty) data.elementAt(position);

		PropTag tag = (PropTag) convertView.getTag();
		// Runs on every bind, not only on inflation, because a recycled row may last have shown a
		// property of another type; each branch sets the visibility of the quick-action area.
		setQuickAction(prop, tag.getQuickaction(), tag.getQuickActionLayout(),
				tag);
		tag.setLabel(prop.getName());
		tag.setValue(prop.getValue());

		return convertView;
	}

	private void setQuickAction(final CCardProperty prop,
			ImageView quickaction, View quickactionLayout, final PropTag tag)
	{
		// The branch is chosen by runtime type; any type not listed gets the else branch, which
		// uses GONE so the hidden button takes no space in the row.
		if (prop instanceof CPhoneNumberCardProperty)
		{
			quickactionLayout.setVisibility(View.VISIBLE);
			quickaction.setImageResource(R.drawable.dial_number);

			quickaction.setOnClickListener(new View.OnClickListener()
			{

				public void onClick(View v)
				{
					callNumber((CPhoneNumberCardProperty) prop);
				}
			});
		} else if (prop instanceof CNoteCardProperty)
		{
			quickactionLayout.setVisibility(View.VISIBLE);
			quickaction.setImageResource(R.drawable.view_note);

			quickaction.setOnClickListener(new View.OnClickListener()
			{

				public void onClick(View v)
				{
					viewNote((CNoteCardProperty) prop);
				}

			});
		} else if (prop instanceof CEmailCardProperty)
		{
			quickactionLayout.setVisibility(View.VISIBLE);
			quickaction.setImageResource(R.drawable.compose_email);

			quickaction.setOnClickListener(new View.OnClickListener()
			{

				public void onClick(View v)
				{
					sendMail((CEmailCardProperty) prop);
				}

			});
		} else if (prop instanceof CWebAddressCardProperty)
		{
			quickactionLayout.setVisibility(View.VISIBLE);
			quickaction.setImageResource(R.drawable.open_web_address);

			quickaction.setOnClickListener(new View.OnClickListener()
			{

				public void onClick(View v)
				{
					browseURL((CWebAddressCardProperty) prop);
				}

			});
		} else if (prop instanceof CPasswordCardProperty)
		{
			quickactionLayout.setVisibility(View.VISIBLE);

			// While the value is hidden, the drawable named for unmasking is shown, and otherwise
			// the one for masking; togglePassword keeps the same mapping after a tap.
			if (prop.getIsHiddenValue() == true)
				quickaction.setImageResource(R.drawable.unmask_password);
			else
				quickaction.setImageResource(R.drawable.mask_password);

			quickaction.setOnClickListener(new View.OnClickListener()
			{

				public void onClick(View v)
				{
					togglePassword((CPasswordCardProperty) prop, tag,
							quickaction);
				}

			});
		} else
		{
			quickactionLayout.setVisibility(View.GONE);
		}

	}

	private void togglePassword(CPasswordCardProperty prop, PropTag tag,
			ImageView quickaction)
	{
		// The flag is flipped on the property object itself, so a later bind of this row sees the
		// new state.
		prop.setIsHiddenValue(!prop.getIsHiddenValue());

		if (prop.getIsHiddenValue() == true)
			quickaction.setImageResource(R.drawable.unmask_password);
		else
			quickaction.setImageResource(R.drawable.mask_password);

		// Rewrites the row text from getValue under the new flag without rebinding the whole list.
		tag.setValue(prop.getValue());
	}

	protected void browseURL(CWebAddressCardProperty prop)
	{
		try
		{
			// Make sure we have a URL that launches the browser
			Intent browseIntent = new Intent(Intent.ACTION_VIEW);
			String url = prop.getValue();
			if ((!url.startsWith("http://")) &&
				(!url.startsWith("https://")))
			{
				url = "http://" + url;
			}
			browseIntent.setData(Uri.parse(url));
			parent.startActivity(browseIntent);
		} 
		catch (ActivityNotFoundException exc)
		{
			// A failure is only logged, and the user sees no message.
			Log.e("CardAdapter", "Unable to view site, fail", exc);
		}

	}

	protected void sendMail(CEmailCardProperty prop)
	{
		try
		{
			Intent mailIntent = new Intent(Intent.ACTION_SENDTO);
			mailIntent.setData(Uri.parse("mailto:" + prop.getValue()));
			parent.startActivity(mailIntent);
		} catch (ActivityNotFoundException acf)
		{
			Log.e("CardAdapter", "Call failed", acf);
		}

	}

	protected void viewNote(CNoteCardProperty prop)
	{
		// Uses an explicit in-app class, so unlike the other actions no ActivityNotFoundException
		// is caught; the note text travels as the "note" extra.
		Intent i = new Intent(parent, ViewNote.class);
		i.putExtra("note", prop.getValue());
		parent.startActivity(i);

	}

	protected void callNumber(CPhoneNumberCardProperty prop)
	{
		try
		{
			Intent callIntent = new Intent(Intent.ACTION_VIEW);
			// ACTION_VIEW with a tel: URI opens the dialer with the number filled in rather than
			// placing the call.
			callIntent.setData(Uri.parse("tel:" + prop.getValue()));
			parent.startActivity(callIntent);
		} catch (ActivityNotFoundException acf)
		{
			Log.e("CardAdapter", "Call failed", acf);
		}
	}
}
