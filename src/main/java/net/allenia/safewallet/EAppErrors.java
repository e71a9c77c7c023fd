/*
 * Defines a checked exception that carries one integer code from the table below and, optionally,
 * an earlier exception it wraps. getMessage turns the code into its decimal text, and toString
 * appends the wrapped exception's own toString, so both the code and any wrapped error reach the
 * logs.
 */
package net.allenia.safewallet;

public class EAppErrors
	extends Exception
{
	/**
	 * Codes run without gaps from 0 to 45. Only the number is stored, so for aeCRYPTO_ERROR
	 * getMessage shows just 43.
	 */
	public static final int
		aeNoError							= 0,
		aeFILE_VERSION_IS_NOT_SUPPORTED		= 1,
		aeFAILED_WRITE_WALLET				= 2,
		aeFAILED_READ_WALLET				= 3,
		aeOPEN_CANCELED						= 4,
		aeFAILED_READ_DATETIME				= 5,
		aeFAILED_WRITE_STRING				= 6,
		aeFAILED_WRITE_INT					= 7,
		aeFAILED_WRITE_BYTE					= 8,
		aeFAILED_READ_STRING				= 9,
		aeFAILED_READ_BYTE					= 10,
		aeFAILED_READ_INT					= 11,
		aeFAILED_READ_DATE_PART				= 12,
		aeFAILED_READ_TIME_PART				= 13,
		aeFAILED_WRITE_DATETIME				= 14,
		aeFAILED_WRITE_DATE_PART			= 15,
		aeFAILED_WRITE_TIME_PART			= 16,
		aeINVALID_INTEGER_VALUE_LOADED		= 17,
		aeINVALID_DATETIME_VALUE_LOADED		= 18,
		aeFAILD_TO_INIT_PROP_FROM_STREAM	= 19,
		aeNULL_PROPERTY_NOT_ALLOWED			= 20,
		aeDUBLICATE_NAME_NOT_ALLOWED		= 21,
		aePROPERTY_NOT_FOUND				= 22,
		aeFAILD_TO_INIT_FILEOBJECT_FROM_STREAM = 23,
		aeSAVE_WALLET_CRYPTOGRAPHIC_ERROR	= 24,
		aeSAVE_WALLET_UNAUTHORIZED_ACCESS	= 25,
		aeLOAD_WALLET_CRYPTOGRAPHIC_ERROR	= 26,
		aeLOAD_WALLET_UNAUTHORIZED_ACCESS	= 27,
		aeINVALID_DATE_VALUE_LOADED			= 28,
		aeINVALID_TIME_VALUE_LOADED			= 29,
		aeCOPY_FILEOBJECT_FAILED			= 30,
		aeFAILED_OPEN_TEMPLATES_FILE		= 31,
		aeINVALID_TEMPLATE_NAME				= 32,
		aeFAILD_TO_DELETE_WALLET_FILE		= 33,
		aeCANT_DELETE_OLD_BAK_FILE			= 34,
		aeCANT_RENAME_OLD_TEMPLATE_FILE		= 35,
		aeCANT_DELETE_BAD_TEMPLATE_FILE		= 36,
		aeCANT_RESTORE_OLD_TEMPLATE_FILE	= 37,
		aeFILE_VERIFICATION_STRING_INCORRECT	= 38,
		aeLOAD_WALLET_INVALID_FILE_FORMAT	= 39,
		aeFAILED_TO_WRITE_TEMPLATE			= 40,
		aeFAILED_TO_WRITE_VERIFICATION_STRING = 41,
		aeFAILED_TO_LOAD_ENCRYPTED_CONTENT	= 42,
		aeCRYPTO_ERROR						= 43,
		aeFAILED_TO_LOAD_INTERNAL_KEY		= 44,
		aeFAILED_TO_SAVE_INTERNAL_KEY		= 45;

	private int m_nError;
	/**
	 * Never passed to the superclass, so getCause returns null and the wrapped exception appears
	 * only through toString.
	 */
	private Exception m_OldException;
	
	public EAppErrors(int nError)
	{
		m_nError = nError;
		m_OldException = null;
	}
	
	public EAppErrors( int nError, Exception eOldException )
	{
		m_nError = nError;
		m_OldException = eOldException;
	}

	public String getMessage()
	{
		return String.valueOf( GetError() );
	}
	
	/**
	 * Throwable.toString already ends with getMessage, so for code 43 with nothing wrapped the
	 * result is "net.allenia.safewallet.EAppErrors: 43 43".
	 */
	public String toString()
	{
		String sReturn = super.toString() + " " + getMessage();
		if( m_OldException != null )
			sReturn += " " + m_OldException.toString();
		return sReturn;
	}
	
	public int GetError() { return m_nError; }
}
