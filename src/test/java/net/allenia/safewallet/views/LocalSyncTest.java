/*
 * Runs the sync screen, started from the launcher menu, against a companion client on the local
 * address. The client finds the phone, reads its version and time, starts a session, dumps the
 * phone's wallets, sends one back and finishes, and the screen then reports completion. A second
 * test covers the notice when no WiFi is connected, and a third calls the private sync-key routine
 * through reflection.
 */
package net.allenia.safewallet.views;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import net.allenia.safewallet.CWallet;
import net.allenia.safewallet.WalletLib;
import net.allenia.safewallet.companion.CompanionClient;
import net.allenia.safewallet.st.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWifiInfo;

/** Job 1: local sync with the desktop companion (its stand-in) over the WiFi address, here 127.0.0.1. */
public class LocalSyncTest extends AppTestBase
{
	private static Intent syncFromMenu()
	{
		SafeWalletMain main = start(SafeWalletMain.class);
		shadowOf(main).clickMenuItem(R.id.sync);
		// Sync is started for a result, so the ForResult accessor is needed to see its intent.
		Intent sync = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(SyncView.class.getName(), sync.getComponent().getClassName());
		return sync;
	}

	private static String text(SyncView view, int id)
	{
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	@Test
	public void companionSyncsOverWifi() throws Exception
	{
		// Here's bytes are kept to compare with the dump, and its file stays in the library.
		byte[] here = Files.readAllBytes(new File(saveWallet("Here").getFilePath()).toPath());
		CWallet there = saveWallet("There");
		File thereFile = new File(there.getFilePath());
		byte[] thereBytes = Files.readAllBytes(thereFile.toPath());
		// There's file is deleted and the library refreshed, so the phone holds only Here and
		// There comes back only through the sync.
		assertTrue(thereFile.delete());
		WalletLib.refresh();

		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
		// The address and a network id are set on the connection info the WifiManager shadow
		// returns to the screen.
		shadowOf(wifi).setNetworkId(1);
		shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);

		ActivityController<SyncView> controller = Robolectric.buildActivity(SyncView.class, syncFromMenu()).setup();
		SyncView sync = controller.get();
		// The key shown is the one IPToSyncKey derives from 127.0.0.1.
		assertEquals("Sync key: 128255255254", text(sync, R.id.synckey));
		try
		{
			// Looks for the phone at that address for up to 15000 ms; it answers on port 1234.
			InetSocketAddress phone = CompanionClient.find(InetAddress.getByName("127.0.0.1"), 15000);
			assertEquals(1234, phone.getPort());
			List<byte[]> dumped;
			try (CompanionClient companion = new CompanionClient(phone))
			{
				assertArrayEquals(new long[] { 1, 2 }, companion.version());
				// The phone's clock must be within one minute of the test's.
				assertTrue(Math.abs(companion.time() - System.currentTimeMillis()) < 60000);
				companion.start();
				dumped = companion.dump();
				// Idling lets the state update posted to the main looper appear before it is
				// checked.
				idle();
				assertEquals(sync.getString(R.string.syncing), text(sync, R.id.state));
				companion.receive(Collections.singletonList(thereBytes));
				companion.finish();
			}
			// The dump holds exactly one wallet, byte for byte Here, since There was deleted.
			assertEquals(1, dumped.size());
			assertArrayEquals(here, dumped.get(0));

			// Polls up to 100 times at 50 ms, about five seconds, idling each round so posted
			// updates land.
			for (int i = 0; i < 100 && !sync.getString(R.string.finished).equals(text(sync, R.id.state)); i++)
			{
				Thread.sleep(50);
				idle();
			}
			AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(sync.getString(R.string.finished_dialog), shadowOf(notice).getMessage());
			// The bytes sent were written back to There's original path.
			assertArrayEquals(thereBytes, Files.readAllBytes(thereFile.toPath()));

			sync.findViewById(R.id.companion_btn).performClick();
			assertEquals(DesktopCompanionView.class.getName(), shadowOf(sync).getNextStartedActivity().getComponent().getClassName());
			notice.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
			idle();
			assertTrue(sync.isFinishing());
		}
		finally
		{
			// Ends the screen even when an assertion fails, so no session outlives the test.
			controller.pause().stop().destroy();
		}
	}

	@Test
	public void withoutWifiTheNoticeClosesTheScreen()
	{
		// No connection info is set here, so the screen opens with the disconnected notice.
		SyncView sync = start(SyncView.class, syncFromMenu());
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(sync.getString(R.string.wifi_disconnected), shadowOf(notice).getMessage());
		notice.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle();
		assertTrue(sync.isFinishing());
	}

	@Test
	public void homeNetworkAddressGivesTheShortKey() throws Exception
	{
		// 192.168.200.10 as WifiInfo packs it: first byte lowest; bytes above 127 are negative in Java
		Method key = SyncView.class.getDeclaredMethod("IPToSyncKey", int.class);
		key.setAccessible(true);
		// The expected result is a six-character key, against twelve characters for 127.0.0.1.
		assertEquals("055245", key.invoke(new SyncView(), 192 | 168 << 8 | 200 << 16 | 10 << 24));
	}
}
