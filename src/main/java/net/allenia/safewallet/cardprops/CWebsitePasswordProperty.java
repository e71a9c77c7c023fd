/*
 * Password property with the website password type code; it keeps the inherited hidden-value flag.
 */
package net.allenia.safewallet.cardprops;

public class CWebsitePasswordProperty extends CPasswordCardProperty {
	@Override public int getType() { return EFileObjectType.botCpWebsitePassword;}
}
