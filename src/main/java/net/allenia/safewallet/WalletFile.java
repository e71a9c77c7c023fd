/*
 * Wraps one wallet file on disk. Size and modification time come straight from the File, while the
 * caption needs the file opened and its unencrypted header parsed.
 */
package net.allenia.safewallet;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

public class WalletFile
	implements WalletData
{
	private File file;

	WalletFile( String filePath )
	{
		this( new File(filePath) );
	}
	
	WalletFile( File walletFile )
	{
		file = walletFile;
	}
	
	public String getFilePath()
	{
		return file.getAbsolutePath();
	}

	public String getFileName()
	{
		return file.getName();
	}

	public Date getModified()
	{
		return new Date( file.lastModified() );
	}

	/**
	 * Returns null when the file cannot be opened, so each caller must check before reading, as
	 * getUnencryptedHeader does.
	 */
	public FileInputStream getWalletInputByteStream()
	{
		FileInputStream stream = null;
		try
		{
			stream = new FileInputStream( file );
		}
		catch (FileNotFoundException e)
		{
		}
		return stream;
	}

	public CUnEncryptedHeaders getUnencryptedHeader() throws IOException
	{
		CUnEncryptedHeaders oHeaders = new CUnEncryptedHeaders();
		InputStream in = getWalletInputByteStream();
		if( in == null )
			throw new FileNotFoundException( getFilePath() );
		try
		{
			oHeaders.LoadFromStream( in );
		}
		finally
		{
			in.close();
		}
		return oHeaders;
	}

	public long getWalletSize()
	{
		return file.length();
	}

	/**
	 * Any read failure or a null caption yields the placeholder text WalletCurrupt instead of an
	 * exception.
	 */
	public String getCaption() {
		String s;
		try
		{
			String sWalletCaption = getUnencryptedHeader().getCaption();
			if( sWalletCaption == null )
				s = "WalletCurrupt";
			else
				s = sWalletCaption;
		} catch (IOException e)
		{
			s = "WalletCurrupt";
			Log.e( "WalletFile", "WalletCurrupt and unloadable", e );
		}
		
		return s;
	}
	
	/**
	 * Each call reopens and parses the file, so it costs one file read.
	 */
	@Override
	public String toString()
	{
		return getCaption();
	}

}
