/*
 * Gives SyncServer what it needs to send a wallet: its byte size and a stream of its bytes, plus
 * header and caption access.
 */
package net.allenia.safewallet;

import java.io.IOException;
import java.io.InputStream;

public interface WalletData
{
	public abstract String toString();

	public abstract InputStream getWalletInputByteStream();

	public abstract CUnEncryptedHeaders getUnencryptedHeader()
			throws IOException;

	public abstract long getWalletSize();

	public abstract String getCaption();
}
