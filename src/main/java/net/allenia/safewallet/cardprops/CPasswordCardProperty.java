/*
 * String property with the password type code that keeps its own hidden-value flag, false until
 * setIsHiddenValue changes it.
 */
package net.allenia.safewallet.cardprops;

public class CPasswordCardProperty extends CStringCardProperty {
	@Override public int getType() { return EFileObjectType.botCpPassword; }

	private boolean hidden = false;
	
	@Override
	public boolean getIsHiddenValue()
	{
		return hidden;
	}
	
	@Override
	public void setIsHiddenValue(boolean bValue)
	{
		hidden = bValue;
	}
}
