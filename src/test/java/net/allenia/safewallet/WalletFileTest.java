/*
 * Tests wallet persistence through CDataManager using in-memory streams. A sample wallet is built
 * with nested folders, a favourite card holding one property of each type from 257 to 267, and a
 * plain card in the root. It is saved to a byte array, loaded back and checked field by field.
 * Other tests check that a wrong password is refused, the little-endian header layout, PBKDF2
 * against the RFC 6070 vector, and the search checkers over nested folders.
 */
package net.allenia.safewallet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.allenia.safewallet.cardprops.CDateTimeCardProperty;
import net.allenia.safewallet.search.CCardSearchFavorite;
import net.allenia.safewallet.search.CNormalSearch;
import net.allenia.safewallet.utils.Rfc2898DeriveBytes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WalletFileTest
{
	/**
	 * Indexed by type minus 257, so VALUES[0] belongs to type 257 and VALUES[10] to type 267; its
	 * 11 entries match the property loop and the asserted property count.
	 */
	private static final String[] VALUES = { "text", "42", "1300000000", "3600", "1300003600", "UPPER", "s3cret",
			"http://example.com", "me@example.com", "555-0100", "a note" };

	private static CWallet sampleWallet() throws EAppErrors
	{
		CWallet wallet = new CWallet();
		wallet.setCaption("Home");
		wallet.setPassword("pass1234");
		// AddFolder returns the new folder, so the chain puts Banks inside Business inside the
		// root.
		CFolder inner = wallet.getRoot().AddFolder("Business").AddFolder("Banks");
		inner.setIconIndex(77);
		CCard card = inner.AddCard("Every type", null);
		card.setIconIndex(5);
		card.setFavorite(true);
		// Types 257 through 267 inclusive give 11 properties, named p257 to p267.
		for (int type = 257; type <= 267; type++)
			card.AddProperty("p" + type, VALUES[type - 257], type);
		wallet.getRoot().AddCard("Plain", null).AddProperty("User", "alice", 257);
		return wallet;
	}

	private static byte[] save(CWallet wallet) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		CDataManager.getInst().SaveWalletToStream(wallet, out);
		return out.toByteArray();
	}

	/**
	 * Searches direct children only and casts the match to CFolder, so it is for folder children;
	 * a missing caption fails the test with an AssertionError.
	 */
	private static CFolder child(CFolder folder, String caption)
	{
		for (Object o : folder.getChildObjects().values())
			if (((CFileObject) o).getCaption().equals(caption))
				return (CFolder) o;
		throw new AssertionError("no " + caption);
	}

	@Test
	public void savedWalletLoadsBackWithItsPassword() throws Exception
	{
		byte[] bytes = save(sampleWallet());
		CWallet loaded = CDataManager.getInst().LoadWalletFromStream(new ByteArrayInputStream(bytes), "pass1234");

		assertEquals("Home", loaded.getCaption());
		CFolder inner = child(child(loaded, "Business"), "Banks");
		assertEquals(77, inner.getIconIndex());
		// Banks holds only this one card, so the first child is it.
		CCard card = (CCard) inner.getChildObjects().values().iterator().next();
		assertEquals("Every type", card.getCaption());
		assertEquals(5, card.getIconIndex());
		assertTrue(card.isFavorite());
		assertEquals(11, card.getProperties().size());
		for (int i = 0; i < 11; i++)
		{
			CCardProperty prop = card.getProperties().get(i);
			assertEquals("p" + (257 + i), prop.getName());
			// The expected value goes through the same factory, so each type's handling of the raw
			// string applies to both sides instead of comparing with VALUES directly.
			assertEquals(CCardPropertyFactory.GetProperty("p", VALUES[i], 257 + i).getRealValue(), prop.getRealValue());
		}
		// a date past January 2038 is more seconds than an int holds
		CDateTimeCardProperty later = (CDateTimeCardProperty) CCardPropertyFactory.GetProperty("Later", "", 261);
		// The value is set and read in milliseconds on a type-261 property; the assert requires
		// the full long to survive.
		later.setDate(2208988800000L);
		assertEquals(2208988800000L, later.getDate().getTime());
	}

	@Test
	public void wrongPasswordFailsWithError38() throws Exception
	{
		byte[] bytes = save(sampleWallet());
		try
		{
			CDataManager.getInst().LoadWalletFromStream(new ByteArrayInputStream(bytes), "wrong");
			// Reaching fail() means the wrong password was accepted.
			fail();
		}
		catch (EAppErrors e)
		{
			assertEquals(38, e.GetError());
		}
	}

	@Test
	public void fileStartsWithLittleEndianHeaders() throws Exception
	{
		CWallet wallet = sampleWallet();
		// Read in little-endian order to match the writer's byte-swapped ints.
		ByteBuffer buf = ByteBuffer.wrap(save(wallet)).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals(CDataManager.CURRENT_WALLET_FILE_VERSION, buf.getInt());
		assertEquals(6, buf.getInt());
		assertEquals(16, buf.getInt());
		assertEquals(6, buf.getInt());
		// Sixteen bytes after the four ints must equal the wallet's own root GUID.
		byte[] guid = new byte[16];
		buf.get(guid);
		assertArrayEquals(wallet.getRootGUID(), guid);
		// 4 + 2 * 4 = 12 is the size of "Home" as writeString lays it out: a 4-byte length plus
		// four 2-byte chars.
		assertEquals(4 + 2 * 4, buf.getInt());
		assertEquals(11, buf.getInt());
		// The char count of "Home", followed by its chars as little-endian 16-bit values.
		assertEquals(4, buf.getInt());
		assertEquals('H', buf.getChar());
		assertEquals('o', buf.getChar());
	}

	@Test
	public void pbkdf2MatchesRfc6070() throws Exception
	{
		// One iteration and 20 bytes, exactly one HMAC-SHA1 block, so getBytes runs its outer loop
		// once and its inner loop not at all.
		byte[] key = new Rfc2898DeriveBytes("password".getBytes("US-ASCII"), "salt".getBytes("US-ASCII"), 1).getBytes(20);
		// BigInteger with signum 1 reads the key as unsigned, and %040x pads to 40 hex digits so
		// leading zero bytes are kept.
		assertEquals("0c60c80f961f0e71f3a9b524af6012062fe037a6", String.format("%040x", new java.math.BigInteger(1, key)));
	}

	@Test
	public void searchCheckersFindCardsInNestedFolders() throws Exception
	{
		CWallet wallet = sampleWallet();
		CNormalSearch search = new CNormalSearch();
		// An upper-case string still finds the lower-case caption, because CNormalSearch lowers
		// both sides.
		search.setSearchString("EVERY");
		assertEquals("Every type", wallet.searchCards(search)[0].getCaption());
		// This matches the property value "alice" of the root's Plain card, not a caption.
		search.setSearchString("ALIce");
		assertEquals("Plain", wallet.searchCards(search)[0].getCaption());
		search.setSearchString("nothing like it");
		assertEquals(0, wallet.searchCards(search).length);
		// Only the Every type card was marked favourite, so there is exactly one result and it is
		// not Plain.
		CCard[] favourites = wallet.searchCards(new CCardSearchFavorite());
		assertEquals(1, favourites.length);
		assertFalse(favourites[0].getCaption().equals("Plain"));
	}
}
