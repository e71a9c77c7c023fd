/*
 * Tests the websites tab of the browse screen, with and without a website-logins folder in the
 * wallet. The first test builds and saves a wallet holding one login card, then opens the tab and
 * checks the list. It opens the card's view from the intent the list click produced and checks the
 * row order, the masking and copying to the clipboard. It then reloads the wallet to confirm that
 * starring saved only the favourite flag. The second test checks that a wallet without that folder
 * gets the offer screen, whose buy buttons both end in the billing-unavailable dialog.
 */
package net.allenia.safewallet.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import net.allenia.safewallet.CCardProperty;
import net.allenia.safewallet.CCardWebsiteLogin;
import net.allenia.safewallet.CFileObjectFactory;
import net.allenia.safewallet.CFolder;
import net.allenia.safewallet.CWallet;
import net.allenia.safewallet.st.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The websites tab: the desktop companion's login cards, or the offer screen. */
public class WebsitesTest extends BrowseTestBase
{
	@Test
	public void websiteLoginsAreListedWithUrlUserAndPasswordFirst() throws Exception
	{
		// the website-logins folder as the desktop companion writes it into the wallet root
		CWallet wallet = saveWallet("Family");
		CFolder logins = (CFolder) CFileObjectFactory.getFileObject(21);
		logins.setCaption("Website Logins");
		wallet.getRoot().Add(logins);
		CCardWebsiteLogin login = (CCardWebsiteLogin) logins.AddCard("Webmail", null);
		login.setURL("https://mail.example.org");
		login.setUsername("joe");
		login.setPassword("s3cret");
		login.setDomain("example.org");
		login.setLastLoginDate(new java.util.Date());
		login.setUsernameElementID("user");
		login.setUsernameElementName("user");
		login.setPasswordElementID("pass");
		login.setPasswordElementName("pass");
		login.AddProperty("Note", "work", 257);
		save(wallet);

		BrowseWalletView browse = browse(wallet).get();
		WebsiteLoginsFolderView folder = start(tab(browse, "websites"));
		ListView list = (ListView) folder.findViewById(R.id.ItemList);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Webmail", list.getAdapter().getItem(0).toString());
		list.performItemClick(null, 0, 0);
		Intent show = shadowOf(folder).getNextStartedActivity();
		assertEquals(WebsiteLoginCardView.class.getName(), show.getComponent().getClassName());

		WebsiteLoginCardView card = Robolectric.buildActivity(WebsiteLoginCardView.class, show).setup().get();
		ListAdapter rows = ((ListView) card.findViewById(R.id.CardList)).getAdapter();
		// Four rows: the three fixed ones (URL, username, password) plus the one added Note.
		// Domain, last-login date and element ids set above get no row.
		assertEquals(4, rows.getCount());
		String[] values = {"https://mail.example.org", "joe", "s3cret", "work"};
		for (int i = 0; i < 4; i++)
			assertEquals(values[i], ((CCardProperty) rows.getItem(i)).getRealValue());
		assertEquals(card.getString(R.string.login_url_caption), ((CCardProperty) rows.getItem(0)).getName());
		// the password is masked as any other
		assertEquals(true, ((CCardProperty) rows.getItem(2)).getIsHiddenValue());

		// the star is saved without the three fixed rows, and they still copy
		((CheckBox) card.findViewById(R.id.star)).performClick();
		ListView cardList = (ListView) card.findViewById(R.id.CardList);
		// Position 2 is the password row; the clipboard check shows a click copies the real value
		// even though the row is masked.
		cardList.performItemClick(null, 2, 2);
		ClipboardManager clip = (ClipboardManager) card.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("s3cret", clip.getPrimaryClip().getItemAt(0).getText().toString());
		// An adapter over the card's own properties holds only the Note, so the URL, username and
		// password rows are added by the card view, not stored as properties.
		WebsiteLoginCardAdapter adapter = new WebsiteLoginCardAdapter(login.getProperties(), card);
		assertEquals(1, adapter.getCount());
		assertEquals("work", ((TextView) adapter.getView(0, null, cardList).findViewById(R.id.secondLine)).getText().toString());
		CCardWebsiteLogin savedLogin = (CCardWebsiteLogin)
				reload(wallet).getWebsitesLoginsFolder().getChildObjects().values().iterator().next();
		assertTrue(savedLogin.isFavorite());
		// After starring and reloading, the card still has one property, so the fixed rows were
		// not written back into the wallet.
		assertEquals(1, savedLogin.getProperties().size());
	}

	@Test
	public void withoutWebsiteLoginsTheBuyButtonsReachBillingUnavailable() throws Exception
	{
		BrowseWalletView browse = browse(saveWallet("Family")).get();
		// With no website-logins folder, the tab resolves to the offer activity's class instead of
		// the folder view.
		Class<NoWebsiteLoginsView> offer = tab(browse, "websites");
		assertEquals(NoWebsiteLoginsView.class, offer);
		// hosted in the browse screen, as the tab runs it
		ActivityController<NoWebsiteLoginsView> controller = Robolectric.buildActivity(offer);
		// The parent is set before setup so the activity is created already hosted in the browse
		// screen, as the tab runs it.
		shadowOf(controller.get()).setParent(browse);
		NoWebsiteLoginsView view = controller.setup().get();
		for (int button : new int[] {R.id.btn_get_windows, R.id.btn_get_mac})
		{
			view.findViewById(button).performClick();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("billing for in-app is unavailable. please try again later",
					shadowOf(dialog).getMessage().toString());
			// The dialog is closed so the next button starts from a screen without it.
			dialog.dismiss();
		}
	}
}
