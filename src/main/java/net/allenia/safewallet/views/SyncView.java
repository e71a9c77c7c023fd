package net.allenia.safewallet.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import net.allenia.safewallet.SyncServer;
import net.allenia.safewallet.st.R;

public class SyncView extends Activity {
	private static final int _LISTEN_PORT = 1234;
	Button btnCompanion;
	TextView state;
	TextView synckey;
	WifiManager wifi;
	WifiInfo wifiinfo;
	WifiManager.MulticastLock lock;
	JmDNS jmdns;

	ServerSocket srvSocket;
	SyncServer syncServer;
	boolean stopped = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.sync_view);

	    // Get the WifiManager
	    wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
	    
	    wifiinfo = wifi.getConnectionInfo();
	    
	    if( wifiinfo.getNetworkId() == -1 )
	    	onWifiDisconnected();
	    else
	    {
	    

		    // Retrieve TextViews
		    state = (TextView)findViewById(R.id.state);
		    synckey = (TextView)findViewById(R.id.synckey);
	
		    // Get the companion button
		    btnCompanion = (Button)findViewById(R.id.companion_btn);
		    btnCompanion.setOnClickListener(new View.OnClickListener() {
			    public void onClick(View v) {
				    onCompanionClick();
			    }
		    });
	
		    // Retrieve the WiFi's IP address
		    final int intaddr = wifiinfo.getIpAddress();
	
		    // Write it on the screen in the form of sync key
		    synckey.setText(R.string.synckey_pre);
		    synckey.setText(synckey.getText()+" "+IPToSyncKey(intaddr));
	
		    // Need to do the rest in a different thread, as we're going to stop execution
		    new Thread(new Runnable() {
		    	public void run() {
		    		startListening();
		    	}
		    }).start();
	    }
	}

	private String IPToSyncKey(final int intaddr) {
		int[] byteaddr = new int[] {
		    intaddr & 0xff,
		    intaddr >> 8 & 0xff,
		    intaddr >> 16 & 0xff,
		    intaddr >> 24 & 0xff };

		String s;

		// If it's a regular IP
		if(byteaddr[0] == 192 && byteaddr[1] == 168) {
			// Just slice & dice it
			int c1 = 255 - byteaddr[2];
			int c2 = 255 - byteaddr[3];
			
			s = digitToStr(c1)+digitToStr(c2);
		} else {
			// Nah, this is a messed up IP
			
			s = digitToStr(255 - byteaddr[0])+digitToStr(255 - byteaddr[1])+digitToStr(255 - byteaddr[2])+digitToStr(255 - byteaddr[3]);
		}
		return s;
	}

	private String digitToStr( int digit ) {
		return digit < 10 ? "00" + String.valueOf(digit) : digit < 100 ? "0" + String.valueOf(digit) : String.valueOf(digit);
	}

	protected void onCompanionClick() {
		Intent intent = new Intent(this, DesktopCompanionView.class);
		
		startActivity(intent);
	}

	@Override
	protected void onDestroy() {
		// Destructor should do time-consuming work in a different thread too
		new Thread( new Runnable() { 
			public void run() {
				stopListening();
			}
		} ).start();
		
		super.onDestroy();
	}

	private synchronized void stopListening() {
		stopped = true;
		if( lock != null ) {
		    lock.release();
		}
		
		if( jmdns != null ) {
		    try { jmdns.close(); } catch (IOException e) { Log.e("SyncView", "Cannot close JmDNS", e); }
		}
		
		try {
			syncServer.close();
		} catch (IOException e1) {
			e1.printStackTrace();
	    	Log.e("SyncView", "Cannot close sync server", e1);
		} catch( NullPointerException e ) {
	    	Log.e("SyncView", "syncServer is null", e);
		}
		
		try {
			srvSocket.close();
		} catch (IOException e) {
			e.printStackTrace();
	    	Log.e("SyncView", "Cannot close server socket", e);
		}
		catch( NullPointerException e ) {
	    	Log.e("SyncView", "srvSocket is null", e);
		}
	}

	private void startListening() {
		try {
			// Convert the IP address to something Java can understand
		    final int intaddr = wifiinfo.getIpAddress();
			byte[] byteaddr = new byte[] {
			    (byte) (intaddr & 0xff),
			    (byte) (intaddr >> 8 & 0xff),
			    (byte) (intaddr >> 16 & 0xff),
			    (byte) (intaddr >> 24 & 0xff) };
			InetAddress addr = InetAddress.getByAddress(byteaddr);

		    // Made under the same monitor as stopListening, so a screen left meanwhile still releases them
		    synchronized (this) {
			    if( stopped )
			    	return;

			    // One lock to rule them all
			    lock = wifi.createMulticastLock("safewallet_lock");
			    lock.setReferenceCounted(true);
			    lock.acquire();
		
			    // Create the service and register it
			    jmdns = JmDNS.create(addr);
			    ServiceInfo srvInfo = ServiceInfo.create("_cocoaforsci._tcp.local.", "AndroidSWSync", _LISTEN_PORT, 0, 0, "path=index.html");
			    jmdns.registerService(srvInfo);
		
			    // OK, let's start listening for the companion to connect
			    srvSocket = new ServerSocket(_LISTEN_PORT, 1, addr);
		    }
	
		    // Wait & dispose
			Socket clientSocket = srvSocket.accept();
			syncServer = new SyncServer(clientSocket);
			syncServer.setOnConnect(new Runnable() {
				@Override
				public void run() {
					SyncView.this.onConnect();
				}
			});
			syncServer.setOnFinished(new Runnable() {
				@Override
				public void run() {
					SyncView.this.onFinished();
				}
			});
			syncServer.start();
		} catch (IOException e) {
			e.printStackTrace();
	    	Log.e("SyncView", "Error creating JmDNS", e);
		}
	}

	protected void onWifiDisconnected() {
		alertbox(R.string.notice, R.string.wifi_disconnected);
	}

	 protected void alertbox(String title, String mymessage)
	 {
		// Quit the activity when the close button is clicked
	    DialogInterface.OnClickListener close = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}

	    	};

	    // Quit the activity when the keys are pressed
		DialogInterface.OnCancelListener cancelClose = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
			
		};

		// Show the alert window
		new AlertDialog.Builder(this)
			// Don't fool around, pressing Escape means Close
	        .setMessage(mymessage)
	          .setTitle(title)
	          .setNeutralButton(R.string.ok, close)
	          .setOnCancelListener(cancelClose)
	          .setCancelable(true)
	          .show();
	}

	private void alertbox(int idTitle, int idMessage) {
		final String title = getResources().getString(idTitle);
		final String message = getResources().getString(idMessage);
		alertbox(title, message);
	}

	protected void onFinished() {
		runOnUiThread( new Runnable() {
			@Override
			public void run() {
				state.setText( R.string.finished );
				alertbox( R.string.notice, R.string.finished_dialog );
			}
		} );
	}

	protected void onConnect() {
		runOnUiThread( new Runnable() {
			@Override
			public void run() {
				state.setText( R.string.syncing );
			}
		} );
	}
}
