/*
 * String property with the upper-case string type code; no conversion happens here.
 */
package net.allenia.safewallet.cardprops;

public class CUpperCaseCardProperty extends CStringCardProperty {

	@Override public int getType() { return EFileObjectType.botCpUpperCaseString; }
}
