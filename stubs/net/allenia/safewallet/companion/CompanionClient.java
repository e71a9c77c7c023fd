/*
 * Stand-in for the desktop companion program, which is not part of this build: it finds the
 * phone's sync service through JmDNS and speaks SyncServer's protocol over its socket (every
 * command and number a little-endian long, a wallet as its size then its bytes).
 */
package net.allenia.safewallet.companion;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import net.allenia.safewallet.CswDataInputStream;
import net.allenia.safewallet.CswDataOutputStream;

public class CompanionClient implements Closeable {
	public static final String SERVICE_TYPE = "_cocoaforsci._tcp.local.";
	public static final String SERVICE_NAME = "AndroidSWSync";
	public static final long SYNC_VERSION = 2;

	private Socket socket;
	private final CswDataInputStream in;
	private final CswDataOutputStream out;

	/** The phone's sync service as JmDNS on the given interface finds it, asking again each second; null when none answers in time. */
	public static InetSocketAddress find(InetAddress iface, long timeoutMillis) throws IOException {
		long deadline = System.currentTimeMillis() + timeoutMillis;
		try (JmDNS jmdns = JmDNS.create(iface)) {
			while (System.currentTimeMillis() < deadline) {
				for (ServiceInfo info : jmdns.list(SERVICE_TYPE, 1000))
					if (SERVICE_NAME.equals(info.getName()) && info.getInet4Addresses().length > 0)
						return new InetSocketAddress(info.getInet4Addresses()[0], info.getPort());
			}
			return null;
		}
	}

	/** Connects, trying for a few seconds while the phone opens its socket after announcing it. */
	public CompanionClient(InetSocketAddress phone) throws IOException, InterruptedException {
		for (int tries = 50; ; tries--) {
			try {
				socket = new Socket();
				socket.connect(phone, 5000);
				break;
			} catch (IOException e) {
				if (tries == 0)
					throw e;
				Thread.sleep(100);
			}
		}
		socket.setSoTimeout(20000);
		in = new CswDataInputStream(socket.getInputStream());
		out = new CswDataOutputStream(socket.getOutputStream());
	}

	/** Sends its sync version; answers the phone's lowest and highest versions. */
	public long[] version() throws IOException {
		send(1);
		send(SYNC_VERSION);
		return new long[] { read(), read() };
	}

	/** The phone's clock in milliseconds. */
	public long time() throws IOException {
		send(6);
		return read();
	}

	public void start() throws IOException {
		send(2);
	}

	/** Every wallet file of the phone. */
	public List<byte[]> dump() throws IOException {
		send(3);
		List<byte[]> wallets = new ArrayList<byte[]>();
		for (long n = read(); n > 0; n--) {
			byte[] wallet = new byte[(int) read()];
			in.readFully(wallet);
			wallets.add(wallet);
		}
		return wallets;
	}

	/** Hands the phone these wallet files. */
	public void receive(List<byte[]> wallets) throws IOException {
		send(4);
		send(wallets.size());
		for (byte[] wallet : wallets) {
			send(wallet.length);
			out.write(wallet);
		}
		out.flush();
	}

	public void finish() throws IOException {
		send(5);
	}

	public void close() throws IOException {
		socket.close();
	}

	private void send(long value) throws IOException {
		out.writeLELong(value);
		out.flush();
	}

	private long read() throws IOException {
		return in.readLELong();
	}
}
