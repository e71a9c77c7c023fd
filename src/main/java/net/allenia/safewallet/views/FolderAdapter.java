/*
 * Adapts a Vector of wallet objects to a ListView, with one row per element showing its toString
 * text and an icon. Rows are recycled: a row's image and text views are looked up once and cached
 * in a tag object. The icon is then found by resource name from the object's icon index.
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

public class FolderAdapter extends BaseAdapter 
{
	/**
	 * The caller's Vector is stored by reference, so positions here match the caller's list and
	 * later changes to that list show through.
	 */
	Vector data = null;
	private LayoutInflater mInflator = null;
	
	public FolderAdapter(Vector childObjects, LayoutInflater inflator)
	{
		this.mInflator = inflator;
		this.data = childObjects;
	}
	
	@Override
	public int getCount()
	{
		return data.size();
	}

	@Override
	public Object getItem(int location)
	{
		return data.elementAt(location);
	}

	@Override
	public long getItemId(int position)
	{
		// The row id is simply the position.
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent)
	{
		// A null view means no recycled row is available, so one is inflated and its child views
		// are cached in a FileObjTag; recycled rows reuse the cached tag.
		if (view == null)
		{
			view = mInflator.inflate(R.layout.folder_listitem, null);
			FileObjTag tag = new FileObjTag((ImageView)view.findViewById(R.id.ImageView01), (TextView)view.findViewById(R.id.TextView01));
			view.setTag(tag);
		}
		
		CFileObject object = (CFileObject)getItem(position);
		((FileObjTag)view.getTag()).setText(object.toString());
		
		ImageView img = ((FileObjTag)view.getTag()).getIcon();
		
		Resources res = SafeWalletMain.getInst().getResources();
		
		// The drawable is found by name; for example, icon index 3 gives "iconstore3" among the
		// drawables of the list's package.
		int iconID = res.getIdentifier("iconstore" + object.getIconIndex(), "drawable", parent.getContext().getPackageName());
		
		img.setImageResource(iconID);
		
		return view;
	}
	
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
		public void setText(CharSequence value) 
		{
			this.value.setText(value);
		}
		public CharSequence getText() 
	    {
			 return value.getText();
		}
		
		public ImageView getIcon()
		{
			return this.icon;
		}
	}
}
