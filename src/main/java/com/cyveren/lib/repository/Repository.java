/*
 * Each write goes to "key.part" and is then renamed over the key's file; files() hides ".part"
 * names. Write failures become IllegalStateException, while getEntry passes read and class errors
 * to its caller.
 */
package com.cyveren.lib.repository;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Serialised objects kept as one file per key in a folder. keys() lists the newest entry first:
 * each entry written is stamped later than every entry already there.
 */
public class Repository {

	private File dir;

	public Repository(String path) {
		dir = new File(path);
	}

	public void addEntry(String key, Serializable value) {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(value);
			oos.close();
			addEntry(key, baos.toByteArray());
		} catch (IOException e) {
			throw new IllegalStateException("Can't keep " + key, e);
		}
	}

	/**
	 * @param data an object already serialised
	 */
	public void addEntry(String key, byte[] data) {
		// For example, with the time now 1000 and the newest file stamped 1000, the stamp becomes
		// 1001. This keeps the order strict within one millisecond, and an overwritten key's old
		// file counts too.
		long stamp = System.currentTimeMillis();
		for (File file : files()) {
			stamp = Math.max(stamp, file.lastModified() + 1);
		}
		dir.mkdirs();
		File file = new File(dir, key);
		File part = new File(dir, key + ".part");
		try {
			FileOutputStream out = new FileOutputStream(part);
			out.write(data);
			out.close();
			if (!part.renameTo(file)) {
				throw new IOException("Can't rename " + part);
			}
		} catch (IOException e) {
			throw new IllegalStateException("Can't keep " + key, e);
		}
		// Set after the rename, because writing the file stamps it with the current time.
		file.setLastModified(stamp);
	}

	/**
	 * @return the object kept under key, or null when there is none
	 */
	public Object getEntry(String key) throws Exception {
		File file = new File(dir, key);
		// Only a missing key gives null; a file that is there but unreadable throws.
		if (!file.isFile()) {
			return null;
		}
		ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
		try {
			return in.readObject();
		} finally {
			in.close();
		}
	}

	public boolean has(String key) {
		return new File(dir, key).isFile();
	}

	public void remove(String key) {
		new File(dir, key).delete();
	}

	public void removeAll() {
		for (File file : files()) {
			file.delete();
		}
	}

	public ArrayList<String> keys() {
		File[] files = files();
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				// b before a sorts in descending order, newest stamp first.
				return Long.compare(b.lastModified(), a.lastModified());
			}
		});
		ArrayList<String> keys = new ArrayList<String>();
		for (File file : files) {
			keys.add(file.getName());
		}
		return keys;
	}

	private File[] files() {
		// Leaving out ".part" keeps half-written entries out of keys and stamps; removeAll
		// therefore leaves them too.
		File[] files = dir.listFiles(file -> file.isFile() && !file.getName().endsWith(".part"));
		// listFiles gives null when the folder doesn't exist yet, which is read as no entries.
		return files == null ? new File[0] : files;
	}
}
