/*
 * Stand-in for the Dropbox client library and its server, for this machine only: not the
 * Dropbox library. An "account" is a folder here (system property dropbox.stub.root, default
 * <java.io.tmpdir>/dropbox-stub): its files are put, listed, fetched and deleted for real under
 * <account>/<root>/; sign-in is a plain stand-in, the first login makes the account (e-mail and
 * password kept in <account>/account.properties) and later logins must match it. Only the
 * members the app calls.
 */
package com.dropbox.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

public class DropboxAPI {
	private static final String ROOT_PROPERTY = "dropbox.stub.root";
	private static final String DATE_FORMAT = "EEE, d MMM yyyy HH:mm:ss Z";

	private Config mConfig = null;

	public static class Config {
		public String consumerKey;
		public String consumerSecret;
		public String server;
		public String contentServer;
		public int port;
		public int authStatus;
		public String accessTokenKey;
		public String accessTokenSecret;
	}

	public static class Account {
		public String displayName;
		public String email;
	}

	public static class FileDownload {
		public InputStream is;
	}

	public static class Entry {
		public int httpCode = 200;
		public String httpReason = "OK";
		public String path;
		public String modified;
		public long revision;
		public String size;
		public boolean is_dir;
		public List<Entry> contents;

		public boolean isError() {
			return httpCode < 200 || httpCode >= 300;
		}

		public String fileName() {
			return path.substring(path.lastIndexOf('/') + 1);
		}
	}

	/** A new config, copying base's settings (and its tokens when keepTokens). */
	public Config getConfig(Config base, boolean keepTokens) {
		Config conf = new Config();
		if (base != null) {
			conf.consumerKey = base.consumerKey;
			conf.consumerSecret = base.consumerSecret;
			conf.server = base.server;
			conf.contentServer = base.contentServer;
			conf.port = base.port;
			if (keepTokens) {
				conf.accessTokenKey = base.accessTokenKey;
				conf.accessTokenSecret = base.accessTokenSecret;
			}
		}
		return conf;
	}

	/** Signs in with e-mail and password; the first login makes the account. authStatus 1 on success. */
	public synchronized Config authenticate(Config conf, String email, String password) {
		Properties acc = load();
		if (acc.getProperty("email") == null) {
			acc.setProperty("email", email);
			acc.setProperty("password", password);
		} else if (!acc.getProperty("email").equalsIgnoreCase(email) || !acc.getProperty("password").equals(password)) {
			conf.authStatus = 401;
			mConfig = null;
			return conf;
		}
		SecureRandom rnd = new SecureRandom();
		acc.setProperty("token.key", Long.toHexString(rnd.nextLong()));
		acc.setProperty("token.secret", Long.toHexString(rnd.nextLong()));
		save(acc);
		return authenticateToken(acc.getProperty("token.key"), acc.getProperty("token.secret"), conf);
	}

	/** Signs in with tokens handed out by authenticate. authStatus 1 when they match the account's. */
	public synchronized Config authenticateToken(String key, String secret, Config conf) {
		Properties acc = load();
		boolean ok = key != null && key.equals(acc.getProperty("token.key"))
				&& secret != null && secret.equals(acc.getProperty("token.secret"));
		conf.authStatus = ok ? 1 : 401;
		conf.accessTokenKey = ok ? key : null;
		conf.accessTokenSecret = ok ? secret : null;
		mConfig = ok ? conf : null;
		return conf;
	}

	public synchronized boolean isAuthenticated() {
		return mConfig != null;
	}

	public synchronized void deauthenticate() {
		mConfig = null;
	}

	/** The signed-in account, or null when not signed in. */
	public synchronized Account accountInfo() {
		if (!isAuthenticated())
			return null;
		Account account = new Account();
		account.email = load().getProperty("email");
		// Here the display name is taken from the part of the e-mail before '@'. Dropbox instead
		// reports the name set on the account.
		account.displayName = account.email.substring(0, account.email.indexOf('@'));
		return account;
	}

	public synchronized Entry createFolder(String root, String path) {
		if (!isAuthenticated())
			return error(401, "Unauthorized");
		File dir = file(root, path);
		if (dir.exists())
			return error(403, "Forbidden: already exists");
		if (!dir.mkdirs())
			return error(500, "Cannot create " + path);
		return entry(root, dir, false);
	}

	/** Puts file into the folder path, as path/file name. */
	public synchronized Entry putFile(String root, String path, File file) throws IOException {
		if (!isAuthenticated())
			return error(401, "Unauthorized");
		File target = new File(file(root, path), file.getName());
		target.getParentFile().mkdirs();
		Files.copy(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING); // modified: now
		Properties acc = load();
		String rev = "rev." + entryPath(root, target);
		acc.setProperty(rev, Long.toString(Long.parseLong(acc.getProperty(rev, "0")) + 1));
		save(acc);
		return entry(root, target, false);
	}

	/** The entry at path; a folder lists its children when list is set (at most limit; hash unused). */
	public synchronized Entry metadata(String root, String path, int limit, String hash, boolean list) {
		if (!isAuthenticated())
			return error(401, "Unauthorized");
		File f = file(root, path);
		if (!f.exists())
			return error(404, "Not Found");
		if (list && f.isDirectory() && f.list().length > limit)
			return error(406, "Too many entries");
		return entry(root, f, list);
	}

	public synchronized FileDownload getFileStream(String root, String path, String etag) throws IOException {
		if (!isAuthenticated())
			throw new IOException("401 Unauthorized");
		FileDownload fd = new FileDownload();
		fd.is = new FileInputStream(file(root, path));
		return fd;
	}

	public synchronized Entry delete(String root, String path) {
		if (!isAuthenticated())
			return error(401, "Unauthorized");
		File f = file(root, path);
		if (!f.exists())
			return error(404, "Not Found");
		// File.delete removes only a file or an empty folder, so in this stub a folder with
		// children is refused with 403. Dropbox deletes a folder together with its contents.
		if (!f.delete())
			return error(403, "Forbidden");
		Properties acc = load();
		acc.remove("rev." + entryPath(root, f));
		save(acc);
		return entry(root, f, false);
	}

	private Entry entry(String root, File f, boolean list) {
		Entry e = new Entry();
		e.path = entryPath(root, f);
		e.is_dir = f.isDirectory();
		e.size = e.is_dir ? "0" : Long.toString(f.length());
		e.revision = Long.parseLong(load().getProperty("rev." + e.path, "0"));
		SimpleDateFormat fmt = new SimpleDateFormat(DATE_FORMAT, Locale.US);
		e.modified = fmt.format(new Date(f.lastModified()));
		if (list && e.is_dir) {
			e.contents = new ArrayList<Entry>();
			for (File child : f.listFiles())
				e.contents.add(entry(root, child, false));
		}
		return e;
	}

	private static Entry error(int code, String reason) {
		Entry e = new Entry();
		e.httpCode = code;
		e.httpReason = reason;
		return e;
	}

	private static File account() {
		return new File(System.getProperty(ROOT_PROPERTY,
				new File(System.getProperty("java.io.tmpdir"), "dropbox-stub").getPath()));
	}

	private static File file(String root, String path) {
		return new File(new File(account(), root), path);
	}

	private static String entryPath(String root, File f) {
		String base = new File(account(), root).getAbsolutePath();
		return f.getAbsolutePath().substring(base.length()).replace(File.separatorChar, '/');
	}

	private static Properties load() {
		Properties acc = new Properties();
		File f = new File(account(), "account.properties");
		if (f.exists()) {
			try (InputStream in = new FileInputStream(f)) {
				acc.load(in);
			} catch (IOException e) {
				throw new IllegalStateException("Cannot read " + f, e);
			}
		}
		return acc;
	}

	private static void save(Properties acc) {
		account().mkdirs();
		try (OutputStream out = new FileOutputStream(new File(account(), "account.properties"))) {
			acc.store(out, "Dropbox stand-in account");
		} catch (IOException e) {
			throw new IllegalStateException("Cannot write account", e);
		}
	}
}
