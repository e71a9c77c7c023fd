/*
 * String property tagged with the note type code; storage and validation are inherited.
 */
package net.allenia.safewallet.cardprops;

public class CNoteCardProperty extends CStringCardProperty {

	@Override public int getType() { return EFileObjectType.botCpNote; }

    public void viewNote() {
        //TODO: Implement viewNote
    }
}
