package com.login.utils;

import android.content.Context;

import com.login.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class CopyFile {

	/**
	 * Copies an asset to destDir/destName, reporting (total, done) bytes to callBack when one is
	 * given. Answers 0 when the destination already holds the asset's bytes, the number of bytes
	 * copied when it copied, and -1 when it failed.
	 */
	public static int copy(Context context, String asset, String destDir, String destName,
			UnzipCallBack callBack) {
		OutputStream out = null;
		try {
			// The whole asset is held in memory for both the compare and the write.
			byte[] data = readAll(context.getAssets().open(asset));
			File dest = new File(destDir, destName);
			// Same length and same bytes: nothing is written and no progress is reported.
			if (dest.exists() && dest.length() == data.length
					&& Arrays.equals(data, readAll(new FileInputStream(dest)))) {
				return 0;
			}
			if (!dest.getParentFile().exists()) {
				dest.getParentFile().mkdirs();
			}
			out = new FileOutputStream(dest);
			int done = 0;
			while (done < data.length) {
				// Writes in 4096-byte steps; a 10000-byte asset reports (10000, 4096), (10000,
				// 8192), (10000, 10000).
				int len = Math.min(4096, data.length - done);
				out.write(data, done, len);
				done += len;
				if (callBack != null) {
					callBack.run(data.length, done);
				}
			}
			// An empty asset still counts as copied: it answers 1, kept apart from 0, "already
			// there".
			return Math.max(done, 1);
		} catch (IOException e) {
			Logger.e(CopyFile.class, e.getMessage());
			return -1;
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Closes in in every case, so callers hand the stream over.
	 */
	private static byte[] readAll(InputStream in) throws IOException {
		// InputStream.readAllBytes() needs API 33; minSdkVersion is 9
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) > 0) {
				bytes.write(buffer, 0, read);
			}
			return bytes.toByteArray();
		} finally {
			in.close();
		}
	}
}
