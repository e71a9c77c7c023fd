/*
 * String property with the website domain type code, otherwise unchanged.
 */
package net.allenia.safewallet.cardprops;

public class CWebsiteDomainProperty extends CStringCardProperty {	
	@Override public int getType() { return EFileObjectType.botCpWebsiteDomain;}
}
