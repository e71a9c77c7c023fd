/*
 * Wraps a wallet held entirely in memory as a WalletData. Every header or stream read starts a
 * fresh ByteArrayInputStream over the same array, so reads never share or use up a position.
 */
package net.allenia.safewallet;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ByteWalletData implements WalletData {
    private byte[] data;

    public ByteWalletData(byte[] data) {
        this.data = data;
    }

    /**
     * Falls back to "WalletCurrupt" both when the header has no caption and when reading the
     * header throws.
     */
    public String getCaption() {
        try {
            String sWalletCaption = getUnencryptedHeader().getCaption();
            return sWalletCaption == null ? "WalletCurrupt" : sWalletCaption;
        } catch (IOException e) {
            Log.e("WalletFile", "WalletCurrupt and unloadable", e);
            return "WalletCurrupt";
        }
    }

    public CUnEncryptedHeaders getUnencryptedHeader() throws IOException {
        CUnEncryptedHeaders oHeaders = new CUnEncryptedHeaders();
        InputStream in = getWalletInputByteStream();
        oHeaders.LoadFromStream(in);
        in.close();
        return oHeaders;
    }

    public InputStream getWalletInputByteStream() {
        return new ByteArrayInputStream(data);
    }

    public long getWalletSize() {
        return data.length;
    }

    public String toString() {
        return getCaption();
    }
    
    /**
     * Returns the stored array itself, so changes made by the caller show in later reads.
     */
    public byte[] getBytes() {
    	return data;
    }
}
