/*
 * Edits the caption and icon of the folder that CDataManager holds as the current object. Done
 * writes both back through saveChanges, marks the folder modified, saves the open wallet and
 * finishes with RESULT_OK. Cancel finishes without touching the folder. The icon button opens
 * SelectIconView, and its result replaces both the icon shown and the Long index tag that
 * saveChanges reads.
 */
package net.allenia.safewallet.views;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import net.allenia.safewallet.CDataManager;
import net.allenia.safewallet.CFolder;
import net.allenia.safewallet.st.R;

public class EditFolderView extends Activity {
	private EditText txtTitle;
	private ImageButton icon;
	private Button btnDone;
	private Button btnDiscard;
	private CFolder folder;
	private static final int CHANGE_ICON_INTENT = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_folder_view);
		((SafeWalletApplication) getApplication()).registerWalletActivity(this);
		
		folder = (CFolder) CDataManager.getCurrObject();

		txtTitle = (EditText) findViewById(R.id.name);
		icon = (ImageButton) findViewById(R.id.icon);
		btnDone = (Button) findViewById(R.id.saveButton);
		btnDiscard = (Button) findViewById(R.id.cancelButton);

		btnDiscard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		btnDone.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				setResult(RESULT_OK);
				saveChanges();
				finish();
			}
		});
		icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeIcon();
			}
		});
		txtTitle.setText(folder.getCaption());
		setIcon((folder.getIconIndex()));
	}

	private void changeIcon() {
		Intent i = new Intent(this, SelectIconView.class);
		startActivityForResult(i, CHANGE_ICON_INTENT);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case CHANGE_ICON_INTENT:
			if (resultCode == RESULT_OK) {
				// A result without IconID falls back to icon 1.
				setIcon(data.getLongExtra("IconID", 1));
			}
		}
	}

	private void setIcon(long id) {
		Resources res = getResources();
		// Looks up the drawable named "iconstore" plus the index, so id 3 resolves iconstore3; the
		// Long tag is the value saveChanges stores.
		int iconID = res.getIdentifier("iconstore" + id, "drawable",
				getApplication().getPackageName());
		icon.setImageResource(iconID);
		icon.setTag(Long.valueOf(id));
	}
	
	public void saveChanges() {
		folder.setCaption(txtTitle.getText().toString());
		// Reads the index from the button tag set by setIcon, so the saved icon is the one last
		// shown.
		Long iconID = (Long) icon.getTag();
		folder.setIconIndex(iconID.intValue());
		folder.setModified();
		CDataManager.saveOpenWallet();
	}
	@Override
	public void onUserInteraction() {
		((SafeWalletApplication) getApplication()).touchTimeoutService();
		super.onUserInteraction();
	}
}
