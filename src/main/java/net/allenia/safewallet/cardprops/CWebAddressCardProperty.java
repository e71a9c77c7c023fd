/*
 * String property with the web address type code; CWebsiteURLProperty extends it.
 */
package net.allenia.safewallet.cardprops;

public class CWebAddressCardProperty extends CStringCardProperty {
	@Override public int getType() { return EFileObjectType.botCpWebAddress; }
}
