/*
 * Web address property with the website URL type code; nothing else changes.
 */
package net.allenia.safewallet.cardprops;

public class CWebsiteURLProperty extends CWebAddressCardProperty {
	@Override public int getType() { return EFileObjectType.botCpWebsiteURL;}
}
