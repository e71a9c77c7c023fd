/*
 * String property with its own type code, which the constructor marks as a hidden property.
 */
package net.allenia.safewallet.cardprops;

public class CWebsiteUsernameElementIDProperty extends CStringCardProperty {
	public CWebsiteUsernameElementIDProperty()
	{
		super();
		setIsHiddenProperty(true);
	}

	@Override public int getType() { return EFileObjectType.botCpWebsiteUsernameElementID; }
}
