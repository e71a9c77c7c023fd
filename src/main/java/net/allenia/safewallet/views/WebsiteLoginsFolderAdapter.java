/*
 * Shows the children of a folder as rows with an icon and a line of text, reading them from the
 * Vector passed to the constructor as it is. getView inflates and tags a row only when none is
 * recycled. Each bind then sets the text from the CFileObject's toString and looks up its icon by
 * name.
 */
package net.allenia.safewallet.views;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Vector;

import net.allenia.safewallet.CFileObject;
import net.allenia.safewallet.st.R;

public class WebsiteLoginsFolderAdapter extends BaseAdapter
{
	Vector data = null;
	
	private LayoutInflater mInflator = null; 

	/**
	 * Caches a row's icon and text views so that a recycled row skips findViewById.
	 */
	private class FileObjTag
	{
		private ImageView icon = null;
		private TextView value = null;

		public FileObjTag(ImageView icon, TextView value)
		{
			super();
			this.icon = icon;
			this.value = value;
		}

		public void setText(CharSequence label)
		{
			this.value.setText(label);
		}

		public CharSequence getText()
		{
			return this.value.getText();
		}

		public ImageView getIcon()
		{
			return this.icon;
		}

	}
    
	public WebsiteLoginsFolderAdapter(Vector childObjects, LayoutInflater inflateIn)
	{
		super();
		mInflator = inflateIn;
		data = childObjects;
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

		if (convertView == null)
		{
			convertView = mInflator.inflate(R.layout.folder_listitem, null);
			FileObjTag tag = new FileObjTag((ImageView) convertView
					.findViewById(R.id.ImageView01), (TextView) convertView
					.findViewById(R.id.TextView01));
			convertView.setTag(tag);
		}
		
		// The cast assumes every element of data is a CFileObject.
		CFileObject object = (CFileObject)getItem(position);

		((FileObjTag) convertView.getTag()).setText(object.toString());
		ImageView img = ((FileObjTag) convertView.getTag()).getIcon();
		Resources res = SafeWalletMain.getInst().getResources();
		
		// The drawable is found by name: icon index 5 gives "iconstore5" in the package of the
		// list's context, looked up through the main activity's resources. getIdentifier returns 0
		// when no drawable has that name.
		int iconID = res.getIdentifier("iconstore" + object.getIconIndex(), "drawable",
				parent.getContext().getPackageName());
		img.setImageResource(iconID);

		return convertView;
	}
}
