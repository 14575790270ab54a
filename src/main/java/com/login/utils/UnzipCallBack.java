package com.login.utils;

/**
 * Progress of a copy or an unpack: max is the whole, progress what is done of it.
 */
public interface UnzipCallBack {
	/**
	 * In CopyFile both values count bytes; in XZip they count zip entries.
	 */
	public void run(int max, int progress);
}
