/*
 * Shows the about screen: a two-part custom title bar, the app's version name read from the
 * package manager, and two footer text views whose text is turned into clickable links.
 */
package net.allenia.safewallet.views;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.Window;
import android.widget.TextView;

import net.allenia.safewallet.st.R;

public class AboutActivity extends Activity {
	private TextView mTitle;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView, and setFeatureInt after it, or
		// the custom title layout is not applied.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.about);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);

		mTitle = (TextView) findViewById(R.id.title_left_text);
		mTitle.setText(R.string.app_name);
		// mTitle is reused, so after this line the field refers to the right-hand title view.
		mTitle = (TextView) findViewById(R.id.title_right_text);
		mTitle.setText(R.string.about);
		
		// The default instance means that if the lookup below fails, the version line is still set
		// from this blank object.
		PackageInfo vPackageInfo = new PackageInfo();
		try {
			vPackageInfo = getPackageManager().getPackageInfo(getApplication().getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			// Our own package is always installed; keep the empty PackageInfo otherwise
		}

		// Add version info
		String vSBSH= "";
		TextView vAboutVersion = (TextView) findViewById(R.id.about_version);
		vAboutVersion.setText(vPackageInfo.versionName + vSBSH);
		TextView vAboutFooter1 = (TextView) findViewById(R.id.sbshlink);
		// Linkify.ALL makes any web address, email address, phone number or map address in the
		// text clickable.
		Linkify.addLinks(vAboutFooter1, Linkify.ALL);

		TextView vAboutFooter2 = (TextView) findViewById(R.id.sbsh_mail);
		Linkify.addLinks(vAboutFooter2, Linkify.ALL);
					
	}
}
