/*
 * Two file helpers built on plain java.io streams: fileCopy copies one file byte for byte to a
 * path whose folders it creates first, and delAllFile empties a folder tree, deepest entries
 * first.
 */
package com.login.utils;

import com.login.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {

	/**
	 * Copies a file, making the destination's folders first; answers false when it failed.
	 */
	public static boolean fileCopy(String from, String to) {
		InputStream in = null;
		OutputStream out = null;
		try {
			File dest = new File(to);
			if (!dest.getParentFile().exists()) {
				dest.getParentFile().mkdirs();
			}
			in = new FileInputStream(from);
			out = new FileOutputStream(dest);
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) > 0) {
				out.write(buffer, 0, read);
			}
			return true;
		} catch (IOException e) {
			Logger.e(FileUtil.class, e.getMessage());
			return false;
		} finally {
			// Both streams close here whether the copy worked or failed; a failure while closing
			// is ignored and does not change the returned value.
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Deletes everything inside the folder; the folder itself stays.
	 */
	public static void delAllFile(String folder) {
		File[] files = new File(folder).listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			if (files[i].isDirectory()) {
				// A subfolder is emptied first because File.delete removes only empty folders.
				delAllFile(files[i].getPath());
			}
			files[i].delete();
		}
	}
}
