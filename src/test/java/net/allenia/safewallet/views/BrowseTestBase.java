package net.allenia.safewallet.views;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import net.allenia.safewallet.CCard;
import net.allenia.safewallet.CDataManager;
import net.allenia.safewallet.CFolder;
import net.allenia.safewallet.CWallet;
import net.allenia.safewallet.st.R;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTabHost;

/** Opens a wallet from the launcher and starts the browse screen's tabs from their specs. */
public abstract class BrowseTestBase extends AppTestBase
{
	protected SafeWalletMain main;
	protected Intent browseIntent;

	/** Favourites Visa (PIN 4321) and Mail (me@example.org, two folders deep), and Bank (an empty date). */
	protected static CWallet family() throws Exception
	{
		CWallet wallet = saveWallet("Family");
		CFolder business = wallet.getRoot().AddFolder("Cards");
		CCard visa = business.AddCard("Visa", null);
		visa.AddProperty("PIN", "4321", 263);
		visa.setFavorite(true);
		CCard mail = wallet.getRoot().AddFolder("Home").AddFolder("Deep").AddCard("Mail", null);
		mail.AddProperty("Address", "me@example.org", 265);
		mail.setFavorite(true);
		business.AddCard("Bank", null).AddProperty("Expiry", "", 259);
		return save(wallet);
	}

	/** Taps the wallet in the launcher's list and answers CAskForPassword with the right password. */
	protected ActivityController<BrowseWalletView> browse(CWallet wallet) throws Exception
	{
		main = start(SafeWalletMain.class);
		shadowOf(main).clearNextStartedActivities(); // the desktop offer shown once with the first list
		ListView list = (ListView) main.findViewById(R.id.ListView01);
		list.performItemClick(null, 0, 0);
		Intent ask = shadowOf(main).getNextStartedActivity();
		shadowOf(main).receiveResult(ask, Activity.RESULT_OK, new Intent(ask).putExtra("password", PASS));
		browseIntent = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(BrowseWalletView.class, browseIntent).setup();
	}

	/** The activity class the browse screen puts in the given tab. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> Class<T> tab(BrowseWalletView browse, String tag) throws Exception
	{
		ShadowTabHost host = shadowOf(browse.getTabHost());
		Intent content = shadowOf(host.getSpecByTag(tag)).getContentAsIntent();
		return (Class<T>) Class.forName(content.getComponent().getClassName());
	}

	protected static CWallet reload(CWallet wallet) throws Exception
	{
		CWallet open = open(wallet);
		CDataManager.getInst().lockWallet();
		return open;
	}
}
