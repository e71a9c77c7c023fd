/*
 * Date-time property with its own type code, marked hidden from construction onward.
 */
package net.allenia.safewallet.cardprops;

public class CWebsiteLastLoginDateProperty extends CDateTimeCardProperty {
	public CWebsiteLastLoginDateProperty()
	{
		super();
		setIsHiddenProperty(true);
	}

	@Override public int getType() { return EFileObjectType.botCpWebsiteLastLoginDate;}
}
