/*
 * Checks the password generator's length slider, its character groups and its alert when no group
 * is ticked, and that About shows the version string.
 */
package net.allenia.safewallet.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import net.allenia.safewallet.st.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 9, the password generator on its own, and job 16, About. */
public class KeygenAboutTest extends AppTestBase
{
	private static String text(android.app.Activity a, int id)
	{
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void keygenUsesLengthAndCheckedGroupsAndNeedsOne()
	{
		KeygenView keygen = start(KeygenView.class);
		// The default length reads as 8, with a space before the single digit.
		assertTrue(text(keygen, R.id.seek_cur).endsWith(" 8"));
		((SeekBar) keygen.findViewById(R.id.SeekBar01)).setProgress(7);
		// Progress 7 shows length 12, so the shown length is the progress plus five; by that, the
		// default 8 is progress 3.
		assertTrue(text(keygen, R.id.seek_cur).endsWith("12"));
		((CheckBox) keygen.findViewById(R.id.check_upper)).setChecked(false);
		((CheckBox) keygen.findViewById(R.id.check_lower)).setChecked(false);
		keygen.findViewById(R.id.gen_pass).performClick();
		// With only digits ticked, all twelve characters are digits.
		assertTrue(text(keygen, R.id.password_line).matches("[0-9]{12}"));
		((CheckBox) keygen.findViewById(R.id.check_digits)).setChecked(false);
		((CheckBox) keygen.findViewById(R.id.check_sign)).setChecked(true);
		keygen.findViewById(R.id.gen_pass).performClick();
		assertTrue(text(keygen, R.id.password_line).matches("[^A-Za-z0-9]{12}"));

		((CheckBox) keygen.findViewById(R.id.check_sign)).setChecked(false);
		// With every group unticked, generate-and-return shows an alert instead of finishing.
		keygen.findViewById(R.id.gen_paste_pass).performClick();
		assertEquals(keygen.getString(R.string.no_group_checked),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(keygen.isFinishing());
	}

	@Test
	public void aboutShowsTheVersion()
	{
		AboutActivity about = start(AboutActivity.class);
		assertEquals("1.0", text(about, R.id.about_version));
	}
}
