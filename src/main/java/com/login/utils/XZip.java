/*
 * Extracts a zip file entry by entry into a target folder, creating folders as needed, and reports
 * progress as the number of entries done out of all entries.
 */
package com.login.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class XZip {

	/**
	 * Unpacks every entry of the zip under outDir, reporting (entries, done) after each.
	 */
	public static void UnZipFolder(String zipFile, String outDir, UnzipCallBack callBack)
			throws Exception {
		ZipFile zip = new ZipFile(zipFile);
		try {
			// Progress counts entries, not bytes, and folder entries count too, so a zip holding
			// one large file reports only 1 of 1, at the end.
			int all = zip.size();
			int done = 0;
			byte[] buffer = new byte[4096];
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File file = new File(outDir, entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
				} else {
					file.getParentFile().mkdirs();
					InputStream in = zip.getInputStream(entry);
					OutputStream out = new FileOutputStream(file);
					int read;
					while ((read = in.read(buffer)) > 0) {
						out.write(buffer, 0, read);
					}
					out.close();
					in.close();
				}
				done++;
				if (callBack != null) {
					callBack.run(all, done);
				}
			}
		} finally {
			// The zip is closed even when an entry fails, and the exception still reaches the
			// caller.
			zip.close();
		}
	}
}
