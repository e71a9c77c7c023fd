/*
 * File object that is built only from a stream and holds no data of its own. Both loader hooks
 * recognize no header type and return false, nothing extra is written, and a search returns null
 * rather than an array.
 */
package net.allenia.safewallet;

import java.io.IOException;

import javax.crypto.SecretKey;

import net.allenia.safewallet.search.CCardSearchCheck;

public class CCardWebsiteIgnore extends CFileObject {

    public CCardWebsiteIgnore(CswDataInputStream swiFile, SecretKey oKey) throws EAppErrors{
       
		// Reading is driven by the inherited LoadFromStream.
		LoadFromStream(swiFile,oKey);
}

    @Override
    public int getType()
    {
        return EFileObjectType.botCardWebsiteIgnore;
    }

	@Override
	protected boolean LoadFromStreamEx(CswDataInputStream swiStream,CObjectHeader oHeader, SecretKey oKey) throws IOException,EAppErrors
	{
		switch (oHeader.getType()) {

		default:
			return false;
		}
	}

	@Override
	protected boolean LoadFromFileEncryptedObjectEx(CswDataInputStream swiStream,CObjectHeader oHeader) throws IOException,EAppErrors {
		switch (oHeader.getType()) {
		default:
			return false;
		}
	}

	@Override
	public void writeEncryptedObjectsEx(CswDataOutputStream swofile) throws IOException, EAppErrors {
	}

	@Override
	public CCard[] searchCards(CCardSearchCheck oChecker) {
		return null;
	}
}
