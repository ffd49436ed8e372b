/*
 * Stores string values in a properties file on external storage. Every read and write first checks
 * that the card is mounted and that WRITE_EXTERNAL_STORAGE is granted, and then loads the whole
 * file again. A write changes one key in the loaded set and rewrites the whole file. Nothing is
 * cached besides the file and the context, so instances using the same name see each other's
 * writes.
 */
package com.zenlelix.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Keeps string values in a properties file named fileName on external storage (the SD card), so
 * that they outlive a reinstall and cleared shared preferences. Where that storage can't be read
 * or written (not mounted, no permission), reads give null and writes do nothing.
 */
public class SDStorage {

	private File file;
	private Context context;

	public SDStorage(String fileName, Context context) {
		// The path is fixed when the object is built, from the external storage directory at that
		// moment.
		this.file = new File(Environment.getExternalStorageDirectory(), fileName);
		this.context = context;
	}

	public String readValue(String key) {
		// A missing key and unusable storage both give null, so callers can't tell the two apart.
		return available() ? load().getProperty(key) : null;
	}

	/**
	 * A null value leaves no entry for the key.
	 */
	public void writeProperties(String key, String value) {
		if (!available()) {
			return;
		}
		// Loading first keeps every other key, since store below replaces the file's entire
		// content.
		Properties properties = load();
		if (value == null) {
			properties.remove(key);
		} else {
			properties.setProperty(key, value);
		}
		OutputStream out = null;
		try {
			// Opening the stream truncates the file, which is why the full set loaded above is
			// written back.
			out = new FileOutputStream(file);
			properties.store(out, null);
		} catch (IOException e) {
			log("Write " + file + " error. Message: " + e.getMessage());
		} finally {
			close(out);
		}
	}

	public void cleanValue(String key) {
		// Clearing is a write of null, so it removes the entry and rewrites the file, and it does
		// nothing when storage is unusable.
		writeProperties(key, null);
	}

	private boolean available() {
		// A mounted card alone is not enough: without the write permission, even reads act as if
		// the storage were absent.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
				&& context.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
						== PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Callers check available() first.
	 */
	private Properties load() {
		Properties properties = new Properties();
		// A missing file loads as an empty set, so the first write creates the file.
		if (!file.isFile()) {
			return properties;
		}
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			properties.load(in);
		} catch (IOException | IllegalArgumentException e) {
			log("Read " + file + " error. Message: " + e.getMessage());
		} finally {
			close(in);
		}
		return properties;
	}

	/**
	 * Close errors are printed, never thrown, so the finally blocks can call this without masking
	 * an earlier exception.
	 */
	private void close(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void log(String log) {
		Log.d("SDStorage", log);
	}
}
