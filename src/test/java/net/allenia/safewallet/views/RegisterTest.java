/*
 * Reaches the register screen through the main screen's menu and checks key entry and the buy
 * path. enterKey types a key, presses register, dismisses the resulting dialog with its neutral
 * button and idles, then returns the dialog so its title can be checked. AboutLinks.setUserKey
 * called with -1 reads back the key the app holds: -1 before any key is accepted, the key after.
 */
package net.allenia.safewallet.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import net.allenia.safewallet.AboutLinks;
import net.allenia.safewallet.st.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 5: the register screen from the list's menu. */
public class RegisterTest extends AppTestBase
{
	/**
	 * Asserts that the menu item launched RegisterActivity, then starts that activity with the
	 * same intent.
	 */
	private static RegisterActivity fromMenu()
	{
		SafeWalletMain main = start(SafeWalletMain.class);
		shadowOf(main).clickMenuItem(R.id.register);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(RegisterActivity.class.getName(), intent.getComponent().getClassName());
		return start(RegisterActivity.class, intent);
	}

	private static AlertDialog enterKey(RegisterActivity register, String key)
	{
		((EditText) register.findViewById(R.id.register_key)).setText(key);
		register.findViewById(R.id.register_button).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		// Runs the work that the dismiss click queued before the caller inspects the screen.
		idle();
		return dialog;
	}

	@Test
	public void trialAccountAndFiveDigitKey()
	{
		// The name of the added account is what the screen is expected to show in its
		// register_imei field.
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("owner@example.com", "com.google"));
		RegisterActivity register = fromMenu();
		assertEquals("12", ((TextView) register.findViewById(R.id.register_days)).getText().toString());
		assertEquals("owner@example.com", ((TextView) register.findViewById(R.id.register_imei)).getText().toString());

		// A four-digit key is rejected: the failure title appears, the screen stays open and the
		// held key stays -1.
		assertEquals(register.getString(R.string.register_ko_title), shadowOf(enterKey(register, "1234")).getTitle());
		assertFalse(register.isFinishing());
		assertEquals(-1, new AboutLinks().setUserKey(register, -1));

		// A five-digit key is accepted: it is stored as 54321 and the screen closes.
		assertEquals(register.getString(R.string.register_ok_title), shadowOf(enterKey(register, "54321")).getTitle());
		assertEquals(54321, new AboutLinks().setUserKey(register, -1));
		assertTrue(register.isFinishing());
	}

	@Test
	public void buyWithoutBillingOpensTheMarket()
	{
		RegisterActivity register = fromMenu();
		// Without billing, buy falls back to a view intent on the app's store page and closes the
		// register screen.
		register.findViewById(R.id.register_buy_button).performClick();
		Intent market = shadowOf(register).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("http://market.android.com/details?id=net.allenia.safewallet", market.getDataString());
		assertTrue(register.isFinishing());
	}
}
