/*
 * ArrayAdapter of WalletFile items. Its constructors all forward unchanged to ArrayAdapter's, and
 * getView delegates to ArrayAdapter too, so each row shows the item's toString() in the given
 * TextView.
 */
package net.allenia.safewallet.views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

import net.allenia.safewallet.WalletFile;

public class WalletLibAdapter extends ArrayAdapter<WalletFile> {

	/**
	 * ArrayAdapter uses the single int as the row layout, which must then itself be a TextView.
	 */
	public WalletLibAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
	}

	public WalletLibAdapter(Context context, int resource,
			int textViewResourceId) {
		super(context, resource, textViewResourceId);
	}

	public WalletLibAdapter(Context context, int textViewResourceId, WalletFile[] objects) {
		super(context, textViewResourceId, objects);
	}

	public WalletLibAdapter(Context context, int textViewResourceId, List<WalletFile> objects) {
		super(context, textViewResourceId, objects);
	}

	public WalletLibAdapter(Context context, int resource,
			int textViewResourceId, WalletFile[] objects) {
		super(context, resource, textViewResourceId, objects);
	}

	public WalletLibAdapter(Context context, int resource,
			int textViewResourceId, List<WalletFile> objects) {
		super(context, resource, textViewResourceId, objects);
	}

	/**
	 * Returns ArrayAdapter's row unchanged, reusing convertView when one is given.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return super.getView(position, convertView, parent);
	}
}
