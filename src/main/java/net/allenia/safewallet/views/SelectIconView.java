package net.allenia.safewallet.views;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import net.allenia.safewallet.EObjectIconIndexes;
import net.allenia.safewallet.st.R;

/**
 * Shows the card and folder icons in a grid. A tap finishes with RESULT_OK and the chosen icon
 * index as the long extra "IconID"; Back reports RESULT_CANCELED.
 */
public class SelectIconView extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_icon_view);
		((SafeWalletApplication) getApplication()).registerWalletActivity(this);
		setResult(RESULT_CANCELED);

		GridView grid = (GridView) findViewById(R.id.gridview);
		grid.setAdapter(new IconAdapter());
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Intent data = new Intent();
				data.putExtra("IconID", id);
				setResult(RESULT_OK, data);
				finish();
			}
		});
	}

	/** One cell per icon index from START to END; the item id is the icon index. */
	private class IconAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return EObjectIconIndexes.END_CARD_OBJECTS_ICON_INDEXES
					- EObjectIconIndexes.START_CARD_OBJECTS_ICON_INDEXES + 1;
		}

		@Override
		public Object getItem(int position) {
			return Long.valueOf(getItemId(position));
		}

		@Override
		public long getItemId(int position) {
			return EObjectIconIndexes.START_CARD_OBJECTS_ICON_INDEXES + position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			ImageView img = (ImageView) view;
			if (img == null)
				img = new ImageView(SelectIconView.this);
			int iconID = getResources().getIdentifier("iconstore" + getItemId(position), "drawable",
					getPackageName());
			img.setImageResource(iconID);
			return img;
		}
	}
}
