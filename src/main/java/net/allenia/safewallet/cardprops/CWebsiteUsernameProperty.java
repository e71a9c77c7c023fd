/*
 * Plain string property that only substitutes the website username type code.
 */
package net.allenia.safewallet.cardprops;

public class CWebsiteUsernameProperty extends CStringCardProperty {
	@Override public int getType() { return EFileObjectType.botCpWebsiteUsername;}
}
