/*
 * Renders the main screen in a fixed 480 by 800 window, saves it as a PNG under target and prints
 * its visible text. The tests then check what the screen offers in each storage state. show
 * measures, lays out and draws the decor view. print walks the view tree depth first and collects
 * the text of the visible text views, which the list test searches for the wallet caption. Native
 * graphics mode makes the drawing produce real pixels.
 */
package net.allenia.safewallet.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import net.allenia.safewallet.CRootItem;
import net.allenia.safewallet.CTemplates;
import net.allenia.safewallet.WalletLib;

import net.allenia.safewallet.st.R;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start: the launcher screen as the host shows it. Run alone (README) it prints the screen and
 * saves target/launcher.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTestBase
{
	/**
	 * Appends one line per visible text view that has text, written as simple class name and text.
	 * A view that is not visible is skipped together with its whole subtree. Buttons appear too,
	 * since they are text views.
	 */
	private static void print(View view, StringBuilder out)
	{
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.append(view.getClass().getSimpleName()).append(": ").append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), out);
	}

	private static String show(SafeWalletMain main, String name) throws Exception
	{
		View root = main.getWindow().getDecorView();
		// Exact specs force the 480 by 800 size, so the layout matches the bitmap drawn into
		// below.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(bitmap));
		// Creates target if it is absent, so opening the output stream does not fail.
		new File("target").mkdirs();
		try (FileOutputStream out = new FileOutputStream("target/" + name + ".png"))
		{
			// The quality of 100 has no effect on PNG, which is lossless.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		StringBuilder text = new StringBuilder();
		print(root, text);
		// The header line lets the outputs of several tests be told apart in one run.
		System.out.println("== " + name + " ==\n" + text);
		return text.toString();
	}

	@Test
	public void noWalletsShowsCreateAndSyncButtons() throws Exception
	{
		SafeWalletMain main = start(SafeWalletMain.class);
		show(main, "launcher");
		assertNotNull(main.findViewById(R.id.no_wallets_create_wallet_button));
		assertNotNull(main.findViewById(R.id.no_wallet_sync_button));
	}

	@Test
	public void walletOnStorageIsListed() throws Exception
	{
		saveWallet("Family");
		SafeWalletMain main = start(SafeWalletMain.class);
		ListView list = (ListView) main.findViewById(R.id.ListView01);
		// One saved wallet gives exactly one row.
		assertEquals(1, list.getAdapter().getCount());
		assertTrue(show(main, "launcher-list").contains("Family"));
	}

	@Test
	public void bundledTemplatesOpenInNewCardView() throws Exception
	{
		// With a wallet open and the main screen started, the new-card screen lists the 4 bundled
		// templates, and the templates folder reports the templates root type.
		open(saveWallet("Family"));
		start(SafeWalletMain.class);
		NewCardView newCard = start(NewCardView.class);
		ListView list = (ListView) newCard.findViewById(R.id.ItemList);
		assertEquals(4, list.getAdapter().getCount());
		assertEquals(CRootItem.ERootType.crtTemplates, ((CRootItem) CTemplates.getTemplates().getSafeWalletTemplatesFolder()).getRootType());
	}

	/** A new process whose wallets folder can't be listed: the notice; once it can, a refresh lists the wallets. */
	@Test
	public void unlistableStorageGivesNoticeThenRefreshListsWallets() throws Exception
	{
		// Replaces the wallets folder with a plain file of the same name, so the folder cannot be
		// listed.
		File dir = new File(WalletLib.getWalletLib().getWalletsDir());
		assertTrue(dir.delete() && dir.createNewFile());
		// Clears the static inst field of WalletLib by reflection, so the screen starts without
		// the instance held from earlier steps.
		Field lib = WalletLib.class.getDeclaredField("inst");
		lib.setAccessible(true);
		lib.set(null, null);
		SafeWalletMain main = start(SafeWalletMain.class);
		assertEquals("Cannot access external storage", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// Deleting the file frees the path before saveWallet writes the wallet.
		assertTrue(dir.delete());
		saveWallet("Family");
		// The refresh broadcast makes the already open main screen reload its list; idle delivers
		// it before the row count is read.
		main.sendBroadcast(new Intent("REFRESH_WALLETS_BROADCAST"));
		idle();
		assertEquals(1, ((ListView) main.findViewById(R.id.ListView01)).getAdapter().getCount());
	}
}
