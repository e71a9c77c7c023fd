/*
 * Abstract base for one named field of a card, holding a caption, a value string, a flag word and
 * two timer settings. Subclasses supply the type, value size, validation, value serialization and
 * copy hook. setName and setValue record changes in a dirty state, and setValue runs the subclass
 * Validate before it accepts a value. SaveToFile writes size, type and caption before the subclass
 * data, but LoadFromFile reads back only the caption and then the subclass data. Clone rebuilds
 * the property through CCardPropertyFactory and then copies the flags and timers.
 */
package net.allenia.safewallet;

import java.io.IOException;

abstract public class CCardProperty extends CBaseObject {
    /**
     * Each mask is a single power of two (bits 12, 16, 24, 20 and 28), all below the sign bit, so
     * the getters' (m_Flags & mask) > 0 tests are true exactly when that bit is set.
     */
    public static class ECardPropertiesFlagSection1
    {
      public static final int cpfHideProperty=4096;
      public static final int cpfHideValue=   65536;
      public static final int cpfVirgin=	16777216;
      public static final int cpfKeepValueWhileCopy= 1048576;
      /**
       * Stored inverted: a set bit excludes the property from synchronization, and the default
       * cleared bit keeps it included.
       */
      public static final int cpfNotForSynch= 268435456;    
    }
    
    protected String m_Caption;
    
    protected int m_Flags =ECardPropertiesFlagSection1.cpfVirgin; 
    
    protected int m_showingTimer; 
    
    // once this timer hits zero, an action should be performed on the
    // property (remove/close app/hide property/hide value)
    protected int m_postValueShowingTimerAction;
    
    // the value string is kept in the parent property class
    protected String m_value=null;

    /**
     * Only ever OR-ed to true by setName and setValue, so once a change is recorded this object
     * stays dirty.
     */
    private boolean m_Dirty;
    protected int m_Type;




	public String getCaption() {
        return m_Caption;
    }

    public void setCaption(String sCaption) {
        m_Caption = sCaption;
    }


	public boolean getIsHiddenProperty() {
        
    	return (m_Flags&ECardPropertiesFlagSection1.cpfHideProperty)>0;
    }

    public void setIsHiddenProperty(boolean bValue) {
        if (bValue) {
            m_Flags |= ECardPropertiesFlagSection1.cpfHideProperty;
        } else {
            m_Flags &= ~ECardPropertiesFlagSection1.cpfHideProperty;
        }
    }

    
    public boolean getIsHiddenValue() {
        return false;
    }

    public void setIsHiddenValue(boolean bValue) {
    }

    
    public boolean getKeepValueWhileCopy() {
        return (m_Flags&ECardPropertiesFlagSection1.cpfKeepValueWhileCopy)>0;
    }

    public void setKeepValueWhileCopy(boolean bValue) {
        if (bValue) {
            m_Flags |=ECardPropertiesFlagSection1.cpfKeepValueWhileCopy;
        } else {
            m_Flags &=~ECardPropertiesFlagSection1.cpfKeepValueWhileCopy;
        }
    }

    /**
     * Differs from isEmpty: an empty string counts as set here but as empty there.
     */
    public boolean getValueWasNeverSet()    {
        return m_value==null;
    }

    public boolean getIsVirginFlag() {
        return (m_Flags&ECardPropertiesFlagSection1.cpfVirgin)>0;
    }

    public void setIsVirginFlag(boolean bValue) {
        if (bValue) {
            m_Flags |= ECardPropertiesFlagSection1.cpfVirgin;
        } else {
            m_Flags &=~ECardPropertiesFlagSection1.cpfVirgin;
        }
    }

    public boolean getIsDirty() {
        return m_Dirty;
    }

    public boolean getIsForSynchronize() {
        return (m_Flags & ECardPropertiesFlagSection1.cpfNotForSynch) == 0;
    }

    public void setIsForSynchronize(boolean bValue){
        if (!bValue) {
            m_Flags |= ECardPropertiesFlagSection1.cpfNotForSynch;
        } else {
            m_Flags &= ~ECardPropertiesFlagSection1.cpfNotForSynch;
        }
        return;
    }

    public int getFlagSection1(){
        return m_Flags;
    }
    /**
     * Example: with m_Flags = 5 and value = 0x1003, value becomes 0x1000 and m_Flags becomes
     * 0x1005, taking the hidden-property bit from value.
     */
    public void setFlagSection1(int value){
		// the three lowest bits keep their current state, all others are taken from value
		value &= ~7;

        m_Flags &= 7;
        m_Flags |= value;
    }

    public int getShowingTimer() {
        return  m_showingTimer;
    }
    public void setShowingTimer(int nValue){
        m_showingTimer = nValue;
    }
    public int getPostValueShowingTimerAction() {
        return m_postValueShowingTimerAction;
    }
    public void setPostValueShowingTimerAction(int nValue){
        m_postValueShowingTimerAction = nValue;
    }

    
    public String getName() {
        return m_Caption;
    }
    
    @Override
    public String toString(){
    	// Gives the unmasked value, unlike getValue.
    	return getRealValue();
    }
    
    public void setName(String sNewName) {
        // On a fresh property m_Caption is null, so equals is false and setName("PIN") marks it
        // dirty; a null argument throws NullPointerException.
        m_Dirty |= !sNewName.equals(m_Caption);
        m_Caption = sNewName;
    }
    
 

    public String getRealValue()
    {
        return m_value;
    }
    	
    public boolean isEmpty(){
    	return m_value == null || m_value.equals("");
    }
    public String getValue()
    {
    	return getIsHiddenValue() ? "**********" : getRealValue();
    }

    
    /**
     * Assigns first so that Validate can inspect m_value, and restores the old value if validation
     * fails. Dirty is marked only when an old value existed and differs: null to "abc" stays
     * clean, but "abc" to "abd" becomes dirty.
     */
    public void setValue(String sValue)
    {
        String prevValue = m_value;
        m_value = sValue;
        
        if (!Validate()) {
            m_value = prevValue;
        } else if (prevValue != null) {
            m_Dirty |= !prevValue.equals(sValue);
        }
    }
    @Override
    abstract public int getType();
    
    abstract public int getValSize();

    @Override
    public int getSize() {
        // Length container plus CHARACTER_SIZE per caption character (three of them for "PIN")
        // plus the subclass value size; a null caption throws.
        return CSafeWalletConsts.STRING_LENGTH_CONTAINER_SIZE
                + (m_Caption.length()*CSafeWalletConsts.CHARACTER_SIZE) + getValSize();
    }

    public void SaveToFile(CswDataOutputStream swoFile) throws IOException {
        swoFile
                .writeLEInt(getSize());
        swoFile.writeLEInt(getType());

        swoFile.writeString(m_Caption);

        SaveValToFile(swoFile);
    }

    /**
     * Reading starts at the caption, so the caller must already have consumed the size and type
     * ints that SaveToFile writes first.
     */
    public void LoadFromFile(CswDataInputStream swiFile)
            throws IOException, EAppErrors {

        // the caption is read here, then the overridden loader reads the
        // members defined in the inheriting objects.
        BaseLoadFromFileVersion1(swiFile);
        LoadFromFileVersion1(swiFile);
    }

    private void BaseLoadFromFileVersion1(CswDataInputStream swiFile) throws IOException{
        m_Caption = swiFile.readString();
    }

    protected abstract void LoadFromFileVersion1(CswDataInputStream swiFile)
            throws IOException, EAppErrors;


    protected abstract boolean Validate();
    

    
    // writes the property attributes saved in addition to the caption.
    protected  abstract void SaveValToFile(CswDataOutputStream swoFile) throws IOException;
    

    public CCardProperty Copy() {
        return Clone();
    }
    public CCardProperty Clone() {
        // The factory runs setName and setValue, so the clone's value passes Validate again and
        // the clone starts dirty.
        CCardProperty cloneToMake = CCardPropertyFactory.GetProperty(m_Caption, m_value, getType());

        // copy the properties, then let child copy their own values.
        cloneToMake.setIsForSynchronize(this.getIsForSynchronize());
        cloneToMake.setIsHiddenProperty(this.getIsHiddenProperty());
        cloneToMake.setIsHiddenValue(this.getIsHiddenValue());
        cloneToMake.setKeepValueWhileCopy(this.getKeepValueWhileCopy());
        cloneToMake.setIsForSynchronize(this.getIsForSynchronize());
        cloneToMake.m_showingTimer = this.m_showingTimer;
        cloneToMake.m_postValueShowingTimerAction = this.m_postValueShowingTimerAction;
        // Subclass hook, run after the base fields are copied.
        CopyInt(cloneToMake);
        return cloneToMake;
	}
    
    protected abstract void CopyInt(CCardProperty cloneToMake);
    
    protected abstract void CloneInt(CCardProperty cloneToMake);

    public static class EPostValueShowingTimerAction {
        public static final int pvstaNone = 1;
        public static final int pvstaHideValue = 2;
        public static final int pvstaHideProperty = 3;
        public static final int pvstaCloseApplication = 4;
        public static final int pvstaRemoveProperty = 5;
    }

}
