/*
 * Card storing website login details: domain, URL, username, password, the IDs and names of the
 * page's username and password elements, and the last login date. Each value is saved as its own
 * tagged encrypted object. writeEncryptedObjectsEx emits nine tagged values before the base card's
 * objects. LoadFromFileEncryptedObjectEx picks the field by header type and hands unknown types to
 * CCard. getNumOfEncryptedObjects adds nine to the base count to match those writes, and Clone
 * copies all nine fields onto the base clone.
 */
package net.allenia.safewallet;

import java.io.IOException;
import java.util.Date;

import javax.crypto.SecretKey;

public class CCardWebsiteLogin extends CCard
{
	protected Date m_WebsiteLastLoginDate;
	protected String m_WebsiteDomain;
	protected String m_WebsiteURL;
	protected String m_WebsiteUsername;
	protected  String m_WebsiteUsernameElementID;
	protected  String m_WebsiteUsernameElementName;
	protected String m_WebsitePassword;
	protected  String m_WebsitePasswordElementID;
	protected  String m_WebsitePasswordElementName;
	/**
	 * Must equal the number of Write...AndHeader calls in writeEncryptedObjectsEx, currently nine,
	 * because getNumOfEncryptedObjects reports it as the object count.
	 */
	protected static final int NUM_OF_FIXED_WEBSITE_CARD_PROPERTIES = 9;

	public Date getLastLoginDate() {
		return m_WebsiteLastLoginDate;
	}

	public String getDomain() {
		return m_WebsiteDomain;
	}

	public String getURL() {
		return m_WebsiteURL;
	}

	public String getUsername() {
		return m_WebsiteUsername;
	}

	public String getUsernameElementID() {
		return m_WebsiteUsernameElementID;
	}

	public String getUsernameElementName() {
		return m_WebsiteUsernameElementName;
	}

	public String getPassword() {
		return m_WebsitePassword;
	}

	public String getPasswordElementID() {
		return m_WebsitePasswordElementID;
	}

	public String getPasswordElementName() {
		return m_WebsitePasswordElementName;
	}

	/**
	 * Stores the reference as given, so a caller that later mutates the Date changes this card's
	 * value.
	 */
	public void setLastLoginDate(Date newDate) {
		m_WebsiteLastLoginDate = newDate;
	}

	public void setDomain(String newDomain) {
		m_WebsiteDomain = newDomain;
	}

	public void setURL(String newURL) {
		m_WebsiteURL = newURL;
	}

	public void setUsername(String newUsername) {
		m_WebsiteUsername = newUsername;
	}

	public void setUsernameElementID(String newUsernameElementID) {
		m_WebsiteUsernameElementID = newUsernameElementID;
	}

	public void setUsernameElementName(String newUsernameElementName) {
		m_WebsiteUsernameElementName = newUsernameElementName;
	}

	public void setPassword(String newPassword) {
		m_WebsitePassword = newPassword;
	}

	public void setPasswordElementID(String newPasswordElementID) {
		m_WebsitePasswordElementID = newPasswordElementID;
	}

	public void setPasswordElementName(String newPasswordElementName) {
		m_WebsitePasswordElementName = newPasswordElementName;
	}

	@Override
	public int getType() {
		return EFileObjectType.botCardWebsiteLogin;
	}

	/**
	 * Starts with every website field null.
	 */
	public CCardWebsiteLogin() {
	}

	/**
	 * Fills the card from the stream through the inherited LoadFromStream, decrypting with oKey.
	 */
	public CCardWebsiteLogin(CswDataInputStream swiFile, SecretKey oKey)
			throws EAppErrors {
		LoadFromStream(swiFile,oKey);
	}

	@Override
	protected boolean LoadFromFileEncryptedObjectEx(CswDataInputStream swiStream,
			CObjectHeader oHeader) throws IOException, EAppErrors
	{
		// Stays true for the nine website tags; for any other tag the superclass result decides
		// whether the object was recognized.
		boolean result=true;

		// Selection is by tag, so the order of objects in the stream does not matter, and a
		// repeated tag overwrites the earlier value.
		switch (oHeader.getType()) {
		case EFileObjectType.botCpWebsiteDomain:
			m_WebsiteDomain = swiStream.readString();
			break;
		case EFileObjectType.botCpWebsiteURL:
			m_WebsiteURL = swiStream.readString();
			break;
		case EFileObjectType.botCpWebsiteUsername:
			m_WebsiteUsername =swiStream.readString();
			break;
		case EFileObjectType.botCpWebsitePassword:
			m_WebsitePassword = swiStream.readString();
			break;
		case EFileObjectType.botCpWebsiteUsernameElementID:
			m_WebsiteUsernameElementID =swiStream.readString();
			break;
		case EFileObjectType.botCpWebsiteUsernameElementName:
			m_WebsiteUsernameElementName =swiStream.readString();
			break;
		case EFileObjectType.botCpWebsitePasswordElementID:
	    	m_WebsitePasswordElementID =swiStream.readString();
			break;
		case EFileObjectType.botCpWebsitePasswordElementName:
			m_WebsitePasswordElementName =swiStream.readString();
			break;
		case EFileObjectType.botCpWebsiteLastLoginDate:
			// The only non-string field, read with readDate to mirror WriteDateAndHeader.
			m_WebsiteLastLoginDate =swiStream.readDate();
			break;
		default:
			result=super.LoadFromFileEncryptedObjectEx(swiStream, oHeader);
		}
		return result;
	}

	@Override
	public void writeEncryptedObjectsEx(CswDataOutputStream swofile)
			throws IOException, EAppErrors {

		// Website values are written before the base card's objects. Their order differs from the
		// load switch, which works because loading dispatches on each header.
		WriteDateAndHeader(swofile, m_WebsiteLastLoginDate,
				EFileObjectType.botCpWebsiteLastLoginDate);
		WriteStringAndHeader(swofile, m_WebsiteDomain,
				EFileObjectType.botCpWebsiteDomain);
		WriteStringAndHeader(swofile, m_WebsiteURL,
				EFileObjectType.botCpWebsiteURL);
		WriteStringAndHeader(swofile, m_WebsitePassword,
				EFileObjectType.botCpWebsitePassword);
		WriteStringAndHeader(swofile, m_WebsitePasswordElementID,
				EFileObjectType.botCpWebsitePasswordElementID);
		WriteStringAndHeader(swofile, m_WebsitePasswordElementName,
				EFileObjectType.botCpWebsitePasswordElementName);
		WriteStringAndHeader(swofile, m_WebsiteUsername,
				EFileObjectType.botCpWebsiteUsername);
		WriteStringAndHeader(swofile, m_WebsiteUsernameElementID,
				EFileObjectType.botCpWebsiteUsernameElementID);
		WriteStringAndHeader(swofile, m_WebsiteUsernameElementName,
				EFileObjectType.botCpWebsiteUsernameElementName);

		super.writeEncryptedObjectsEx(swofile);
	}

    @Override
    public CFileObject Clone() {

        // Relies on the base Clone creating an instance of this runtime class, otherwise the cast
        // throws ClassCastException.
        CCardWebsiteLogin cloneToMake = (CCardWebsiteLogin)super.Clone();

        // Copied by reference: the strings are immutable, but the clone shares the same Date
        // object.
        cloneToMake.setLastLoginDate(this.getLastLoginDate());
        cloneToMake.setDomain(this.getDomain());
        cloneToMake.setURL(this.getURL());
        cloneToMake.setUsername(this.getUsername());
        cloneToMake.setUsernameElementID(this.getUsernameElementID());
        cloneToMake.setUsernameElementName(this.getUsernameElementName());
        cloneToMake.setPassword(this.getPassword());
        cloneToMake.setPasswordElementID(this.getPasswordElementID());
        cloneToMake.setPasswordElementName(this.getPasswordElementName());

        return cloneToMake;
    }
    
    @Override
    protected int getNumOfEncryptedObjects(){
		// Example: if the base card reports 4 objects, this card reports 13.
		return super.getNumOfEncryptedObjects() + NUM_OF_FIXED_WEBSITE_CARD_PROPERTIES;
	}

}
