/*
 * Drives the offer screens through their buttons while in-app billing is unavailable, and checks
 * that each buy button answers with the billing-unavailable dialog. The promo test starts the main
 * screen again and again and reads the activity each start launches. Between starts it moves the
 * no-wallets date stored in the default preferences to cross the ten-day boundary.
 */
package net.allenia.safewallet.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import net.allenia.safewallet.st.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 7: the desktop companion offers, the promo's ten-day rule and the Dropbox test screen. */
public class OfferScreensTest extends AppTestBase
{
	/**
	 * One day in milliseconds, 86,400,000. The L suffix makes the last multiplication long, so 10
	 * * DAY stays in long arithmetic.
	 */
	private static final long DAY = 24 * 60 * 60 * 1000L;

	/**
	 * Clicks each listed button in turn. It takes the latest dialog before the click and asserts a
	 * different one after it, which proves the click opened a fresh dialog instead of re-reading
	 * an old one.
	 */
	private static void assertBillingUnavailable(Activity screen, int... buttons)
	{
		for (int button : buttons)
		{
			AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
			screen.findViewById(button).performClick();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertNotSame(before, dialog);
			assertEquals("billing for in-app is unavailable. please try again later", shadowOf(dialog).getMessage());
		}
	}

	@Test
	public void buyButtonsReachBillingAndNotNowCloses()
	{
		assertBillingUnavailable(start(DesktopCompanionView.class), R.id.desktop_buy_windows, R.id.desktop_buy_mac);
		DETelecomMsgView telecom = start(DETelecomMsgView.class);
		assertBillingUnavailable(telecom, R.id.de_telecom_btn_buy_windows, R.id.de_telecom_btn_buy_mac);
		// Not now on the message screen closes it.
		telecom.findViewById(R.id.de_telecom_btn_not_now).performClick();
		assertTrue(telecom.isFinishing());

		// The login button starts a service with the DROPBOX_DOWNLOAD_LIB action instead of an
		// activity.
		DropboxTestView test = start(DropboxTestView.class);
		test.findViewById(R.id.login).performClick();
		assertEquals("DROPBOX_DOWNLOAD_LIB", shadowOf(test).getNextStartedService().getAction());
	}

	/**
	 * Starts a fresh main screen and returns the activity it launched, or null when it launched
	 * none.
	 */
	private static Intent started()
	{
		return shadowOf(start(SafeWalletMain.class)).getNextStartedActivity();
	}

	@Test
	public void promoShowsOnceAfterTenDaysWithoutWallets() throws Exception
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		assertNull(started()); // no wallets: the date is noted
		// With a wallet saved and the date just noted, the main screen launches nothing yet.
		saveWallet("Family");
		assertNull(started());

		// A noted date one minute short of ten days (9 days 23 h 59 min ago) is not yet enough.
		prefs.edit().putLong("NoWalletsEventDate", System.currentTimeMillis() - 10 * DAY + 60000).commit();
		assertNull(started());
		// Exactly ten days back reaches the threshold, and the promo activity is launched.
		prefs.edit().putLong("NoWalletsEventDate", System.currentTimeMillis() - 10 * DAY).commit();
		Intent promo = started();
		assertEquals(PromoActivity.class.getName(), promo.getComponent().getClassName());
		assertBillingUnavailable(start(PromoActivity.class, promo), R.id.desktop_buy_windows);
		// Once the promo has been shown, the next start does not show it again.
		assertNull(started());

		// Setting Promo_2_8 back to false and dropping the noted date makes the next start show
		// the promo again, with no ten-day wait.
		prefs.edit().putBoolean("Promo_2_8", false).remove("NoWalletsEventDate").commit();
		assertEquals(PromoActivity.class.getName(), started().getComponent().getClassName());
	}
}
