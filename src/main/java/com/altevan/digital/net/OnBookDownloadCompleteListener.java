package com.altevan.digital.net;

/**
 * Receives the uuid and result when a download succeeds or reports failure.
 */
public interface OnBookDownloadCompleteListener {
	/**
	 * 
	 * @param uuid the uuid of the book that was finished downloading
	 * @param isSuccess true if book download was successful, otherwise false
	 */
	public void onBookDownloadComplete(String uuid, boolean isSuccess);
}
