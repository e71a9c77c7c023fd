/*
 * Groups fixed integer icon indexes; START_CARD_OBJECTS_ICON_INDEXES and
 * END_CARD_OBJECTS_ICON_INDEXES hold 1 and 262.
 */
package net.allenia.safewallet;

public class EObjectIconIndexes
{
	public static final int
		oiiWALLET_ICON_IDX = 23,
		oiiCOLLAPSE_NOTE_ICON_IDX = 4,
		oiiDATE_TIME_PICKER_ICON_IDX = 5,
		oiiSELECTED_WALLET_ICON_IDX = 6,
		oiiFOLDER_ICON_IDX = 180,
		oiiTEMPLATES_ICON_IDX = 214,
		oiiDEFAULT_TEMPLATE_ICON_IDX = 81,
	
		START_CARD_OBJECTS_ICON_INDEXES = 1,
		END_CARD_OBJECTS_ICON_INDEXES = 262;

	EObjectIconIndexes()
	{
	}
}
