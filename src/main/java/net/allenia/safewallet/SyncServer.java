/*
 * Serves a sync session on an already connected socket: each request is a long command id read
 * from the peer, and the matching handler answers on the same streams. Wallets travel in both
 * directions as a count, then for each wallet its size and that many raw bytes. Outgoing wallets
 * are the .swlt files in the safewallet folder of external storage, and incoming ones are stored
 * through WalletLib. START and FINISH only run the optional callbacks, which must be set before
 * start.
 */
package net.allenia.safewallet;

import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.Vector;

public class SyncServer
{
	private CswDataInputStream		inStream;
	private CswDataOutputStream		outStream;
	private Socket					socket; 

	/**
	 * Command ids expected from the peer; CURRENT_SYNC_VERSION is the only version the handshake
	 * accepts.
	 */
	private static final int
		SYNC_VER_COMMAND		= 0x01,
		START					= 0x02,
		DUMP_WALLETS_COMMAND	= 0x03,
		RECV_WALLETS_COMMAND	= 0x04,
		FINISH					= 0x05,
		GET_LOCAL_TIME			= 0x06,
		
		CURRENT_SYNC_VERSION	= 0x02;

	private Runnable onConnect = null, onFinished = null;

	public SyncServer( Socket parentSocket )
		throws IOException
	{
		socket = parentSocket;
		inStream = new CswDataInputStream(socket.getInputStream());
		outStream = new CswDataOutputStream( socket.getOutputStream() );
	}

	public void setOnConnect( Runnable onConnect )
	{
		this.onConnect = onConnect;
	}

	public void setOnFinished( Runnable onFinished )
	{
		this.onFinished = onFinished;
	}
	
	public void start()
		throws IOException
	{
		// The loop ends only when isConnected reports false or a command throws, and that
		// exception propagates out of start.
		while( socket.isConnected() )
		{
			doCommand();
		}
	}

	/**
	 * Unknown ids fall through the switch with no reply, and the next long read is then treated as
	 * a new command.
	 */
	private void doCommand()
		throws IOException
	{
		int commandID = (int)inStream.readLELong();  
		// switch does not accept long, so the command id is narrowed to int
		switch( commandID )
		{
			case SYNC_VER_COMMAND:
				runSyncVersionCommand();
				break;
			case START:
				runStart();
				break;
			case DUMP_WALLETS_COMMAND:
				runDumpCommand();
				break;
			case RECV_WALLETS_COMMAND:
				runRecvCommand();
				break;
			case FINISH:
				runFinish();
				break;
			case GET_LOCAL_TIME:
				runTimeCommand();
				break;
		}
	}

	private void runStart()
	{
		if( onConnect != null )
		{
			onConnect.run();
		}
	}

	private void runFinish()
	{
		if( onFinished != null )
		{
			onFinished.run();
		}
	}
	
	private void runTimeCommand()
		throws IOException
	{
		outStream.writeLELong( System.currentTimeMillis() );
		outStream.flush();
	}
	
	private void runRecvCommand()
		throws IOException
	{
		recvWallets();
	}

	private void runDumpCommand()
		throws IOException
	{
		sendWallets();
	}

	private void runSyncVersionCommand()
		throws IOException
	{
		// A mismatch throws before anything is written, so the peer gets no reply; on a match it
		// receives two longs, 1 then 2.
		int nSyncVersion = (int)inStream.readLELong();
		if( nSyncVersion != CURRENT_SYNC_VERSION )
			throw new IOException("Sync version on the server is the wrong version");
		
		outStream.writeLELong( CURRENT_SYNC_VERSION - 1 );
		outStream.writeLELong( CURRENT_SYNC_VERSION );
		
		outStream.flush();
	}

	public void close()
		throws IOException
	{
		socket.close();
	}

	private boolean sendWallets()
		throws IOException
	{
		Vector<WalletFile> walletFiles = new Vector<WalletFile>(); 
		String walletsDir = Environment
			.getExternalStorageDirectory().getAbsolutePath()
			+ "/safewallet/";
		File path = new File(walletsDir);
		// mkdirs creates a missing folder, so a fresh device reports zero wallets instead of
		// failing the listing.
		path.mkdirs();
		FilenameFilter filter = new FilenameFilter()
		{
			@Override
			public boolean accept(File dir, String filename)
			{
				return filename.endsWith(".swlt");
			}
		};
		String[] wallets = path.list(filter);
		if( wallets == null )
			throw new IOException("Unable to list " + walletsDir);
		for (String name : wallets)
		{
			File file = new File(walletsDir + name);
			WalletFile walletFile = new WalletFile(file);
			walletFiles.add(walletFile);
		}
		
		//send amount of wallet
		outStream.writeLELong( walletFiles.size() );
		
		for (WalletData walletFile : walletFiles)
		{
			sendWallet( walletFile );
		}
		
		return false;
	}

	private boolean sendWallet( WalletData walletFile )
		throws IOException
	{
		outStream.writeLELong( walletFile.getWalletSize() );
		
		// The whole file is buffered in memory, and readFully throws EOFException if the stream
		// ends before the reported length.
		byte[] walletBytes = new byte[(int)walletFile.getWalletSize()];
		InputStream fis = walletFile.getWalletInputByteStream();
		BufferedInputStream bis = new BufferedInputStream(fis);
		try
		{
			new DataInputStream(bis).readFully(walletBytes, 0, walletBytes.length);
		}
		finally
		{
			bis.close();
		}

		outStream.write(walletBytes, 0, walletBytes.length);
		outStream.flush();
		return true;
	}

	private boolean recvWallets()
		throws IOException
	{
		int numberOfWallets = (int)inStream.readLELong();

		for( int i = 0; i < numberOfWallets; i++ )
		{
			recvWallet();
		}
		
		return false;
	}

	private boolean recvWallet()
		throws IOException
	{
		long size = inStream.readLELong();
		// Checked before the int cast, so a negative or oversized length from the peer is rejected
		// instead of wrapping.
		if( size < 0 || size > Integer.MAX_VALUE )
			throw new IOException("Invalid wallet size received");

		byte[] wallet = readBytes( (int)size );
		
		// The wallet is stored under a name built from its header GUID, so it replaces any local
		// file with the same GUID.
		WalletLib.getWalletLib().addWallet( new ByteWalletData( wallet ) );
		
		return false;
	}

	/**
	 * Reads exactly size bytes in chunks of at most 8192, so memory grows only as data arrives;
	 * 20000 bytes come in as 8192, 8192 and 3616, and size 0 returns an empty array.
	 */
	private byte[] readBytes( int size )
		throws IOException
	{
		final int chunkSize = 8192;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream( Math.min( size, chunkSize ) );
		int remaining = size;
		while( remaining > 0 )
		{
			byte[] chunk = new byte[Math.min( remaining, chunkSize )];
			inStream.readFully( chunk );
			buffer.write( chunk, 0, chunk.length );
			remaining -= chunk.length;
		}
		return buffer.toByteArray();
	}
}
