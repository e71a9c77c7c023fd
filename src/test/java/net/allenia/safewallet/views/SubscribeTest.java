/*
 * Goes from Settings to the subscribe screen and posts an email to a local SubscriptionServer,
 * which records each subscription it receives. The JVM's http.proxyHost and http.proxyPort
 * properties send the app's HTTP requests to that server's port. clearProxy removes them after
 * each test, because system properties are shared by the whole JVM. subscribe returns the message
 * of the resulting dialog, with " [closed]" added when the screen is finishing.
 */
package net.allenia.safewallet.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.provider.Settings;
import android.widget.EditText;

import java.util.Map;

import net.allenia.safewallet.st.R;
import net.allenia.safewallet.subscription.SubscriptionServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 6: subscribe from Settings, posting to the subscription server stand-in through the JVM's proxy settings. */
public class SubscribeTest extends AppTestBase
{
	@After
	public void clearProxy()
	{
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/**
	 * Calls the preference's click listener directly, as a tap would, then follows the intent it
	 * launched.
	 */
	private static String subscribe(String email)
	{
		PreferenceView settings = start(PreferenceView.class);
		Preference button = settings.findPreference("subscribe_btn");
		button.getOnPreferenceClickListener().onPreferenceClick(button);
		Intent intent = shadowOf(settings).getNextStartedActivity();
		assertEquals(SubscribeActivity.class.getName(), intent.getComponent().getClassName());
		SubscribeActivity subscribe = start(SubscribeActivity.class, intent);
		((EditText) subscribe.findViewById(R.id.email)).setText(email);
		subscribe.findViewById(R.id.ok).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		String message = shadowOf(dialog).getMessage().toString();
		// Dismisses with the negative button when the dialog has one and with the neutral button
		// otherwise, so dialogs with either layout close the same way.
		dialog.getButton(dialog.getButton(AlertDialog.BUTTON_NEGATIVE) != null ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_NEUTRAL).performClick();
		idle();
		return message + (subscribe.isFinishing() ? " [closed]" : "");
	}

	@Test
	public void subscriptionIsPostedAndRegistered() throws Exception
	{
		Context app = RuntimeEnvironment.getApplication();
		// Fixes the device id the app reads, so the posted device_id can be checked.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device42");
		try (SubscriptionServer server = new SubscriptionServer())
		{
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", Integer.toString(server.getPort()));

			// An invalid address is caught before anything is posted, so the server stays empty.
			assertEquals("Please type a valid email address.", subscribe("not an address"));
			assertEquals(0, server.getSubscriptions().size());

			assertEquals("Subscription completed successfully! Thank you for subscribing [closed]", subscribe("me@example.com"));
			Map<String, String> posted = server.getSubscriptions().get(0);
			assertEquals("me@example.com", posted.get("email"));
			assertEquals("device42", posted.get("device_id"));
			// A successful subscription also stores Registered as 1 in the settings preferences.
			assertEquals(1, app.getSharedPreferences("settings", Context.MODE_PRIVATE).getLong("Registered", 0));
		}
		// The server is closed here but the proxy still points at its port, so the post fails and
		// the failure message is shown.
		assertTrue(subscribe("me@example.com").startsWith("Submitting the registration information failed"));
	}
}
