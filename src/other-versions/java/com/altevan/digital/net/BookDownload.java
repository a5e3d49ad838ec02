/*
 * Downloads one book's archive into the cache directory, resuming a recent partial file with a
 * byte-range request, then unpacks it and stores its manifest in the local database. The caller
 * runs execute(), which requests the archive through getBookArchive, checks the HTTP status,
 * content length and free space, and hands the body to download() and then unpack(). Every outcome
 * ends in onSuccess or onFailure, which reset the retry flag, notify the registered listener and
 * replace the progress notification. Cancellation and progress share mContinueDownload, mProgress
 * and mNotification with the download loop, and execute returns true only when a socket error
 * happened while the network still looked connected.
 */
package com.altevan.digital.net;

import android.app.Notification;
import android.content.Context;
import android.net.Uri;
import android.os.StatFs;

import com.altevan.digital.auth.AuthManager;
import com.altevan.digital.provider.BookContract;
import com.altevan.digital.service.BookDownloadService;
import com.altevan.digital.settings.SettingsUtils;
import com.altevan.digital.util.BookListUtils;
import com.altevan.digital.util.DHLog;
import com.altevan.digital.util.FileManager;
import com.altevan.digital.util.NotificationHelper;
import com.altevan.digital.util.OptionsItemManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;

public class BookDownload implements BookDownloadService.OnBookDownloadCanceledListener {
	
	public static final String TAG = "AlteVan.BookDownload";
	
	// we'll allow a partially downloaded archive to be continued up to an hour after last modified
	public static final int MAX_PARTIAL_DOWNLOAD_LIFE = 1*60*60*1000; // basically, 1 hour.
	
	private Context mContext;
		
	private String mUuid;
	private String mTitle;
	private Uri mUri;
	
	/**
	 * Kept so abortRequest can abort the request that getBookArchive last started.
	 */
	private HttpGet mCurrentRequest;
	
	/**
	 * Created on the first execute run and reused on retries, so progress and the "Unpacking..."
	 * step update the same notification.
	 */
	private Notification mNotification;
	
	private boolean mContinueDownload = true;
	
	/**
	 * Set only by socket errors in execute and cleared by onComplete or cancelDownload, so it is
	 * true at the end of execute only when nothing finished the download.
	 */
	private boolean mRetryDownload = false;
	
	/**
	 * Highest progress value already shown; lower or equal values are ignored.
	 */
	private int mProgress = 0;
	
	private OnBookDownloadCompleteListener mBookDownloadCompleteListener;
	
	private NotificationHelper mNotificationHelper;
	
	public BookDownload(Context context, String uuid, String title) {
		try {
			mContext = context;
			mUuid = uuid;
			mTitle = title.trim();
			mUri = BookContract.Books.getBookUri(mUuid);
			mNotificationHelper = new NotificationHelper(mContext.getApplicationContext());
		} catch (NullPointerException e) {
			DHLog.e(TAG, "BookDownload was passed a null context!", e, context);
		}
	}
	
	/**
	 * Executes the download, which includes retrieving the download URL and archive from the server,
	 * unpacking the archive, and inserting the manifest data into the local database.
	 * 
	 * @return True if a redownload should be attempted, otherwise false
	 */
	public boolean execute() {
		
		// Book details are synced on every run, retries included.
		OptionsItemManager.syncBookDetails(mContext, mUuid, true);
		
		// A retry keeps the notification from the first run instead of posting a new one.
		if(!mRetryDownload) {
			final String content = String.format("Downloading \"%s\"...", mTitle);
			mNotification = mNotificationHelper.showBookDownloadNotification(
					mUuid,
					content,
					mTitle,
					"Initializing...",
					mNotificationHelper.getBookDetailPendingIntent(mUuid));
		}
		
		// The archive is named by the book's uuid, so a later run for the same book finds the
		// partial file left behind.
		final File archive = new File(FileManager.getInstance(mContext).getCacheDir(), mUuid);
		
		HttpResponse response = null;
		
		try {
			boolean isPartialDownloadValid = isPartialDownloadValid(archive);
			
			// When resuming, the existing file length is the byte offset to request; otherwise the
			// request starts at 0.
			final long archiveSize = isPartialDownloadValid ? archive.length() : 0;

			// retrieves a file or byte range from the downloadUrl
			response = getBookArchive(
					new DungeonHTTPClient(
							SettingsUtils.getUserAgent(mContext),
							AuthManager.getInstance(mContext),
							mContext),
					mUuid,
					archiveSize);

			if (response != null) {
				final StatusLine status = response.getStatusLine();
				// 200 answers a whole-file request and 206 answers a range request.
				if(status.getStatusCode() == HttpStatus.SC_OK ||	// if this was not a range request and we have a valid response
						status.getStatusCode() == HttpStatus.SC_PARTIAL_CONTENT) {	// if this was a range request and the server supports it
					
					final HttpEntity entity = response.getEntity();
					if(entity != null) { // we have an entity to retrieve data from
						
						long totalLength = 0;
						// A range response's entity length covers only the remaining bytes, so the
						// full archive size has to come from the response's instance length.
						if(isPartialDownloadValid) {
							totalLength = DungeonHTTPClient.getInstanceLength(response);
						} else {
							totalLength = entity.getContentLength();
						}
						
						if(totalLength > 0) { // we have a content length
							
							// If the cached file already holds the whole archive, no bytes are
							// fetched and it is unpacked directly.
							if(archiveSize < totalLength) { // we have non-zero data to insert into the archive!
								
								final StatFs stat = new StatFs(FileManager.getInstance(mContext).getCacheDir().getPath());
								long blockSize = stat.getBlockSize();
								// Requires 2.1 times the archive size, room for the archive and
								// its unpacked copy; a 100 MB archive needs 210 MB free.
								long downloadSize = (totalLength * 21) / 10;
								long availableSpace = stat.getAvailableBlocks() * blockSize;
								if(availableSpace < downloadSize) {
									// insufficient storage for download
									onFailure("Insufficient storage for download");
									mRetryDownload = false;
								} else {
									// download the remaining archive data
									download(archive, response, archiveSize, totalLength, isPartialDownloadValid);
								}
							
							} else { // no data to download
								// just unpack the archive and insert data
								unpack(archive);
							}
							
						} else { // content length is 0, should not be possible!
							DHLog.e(TAG, "Got an invalid archive size when trying to resume a download!", mContext);
							onFailure("Invalid server response, please try again.");
						}
					
					} else { // null entity
						DHLog.e(TAG, "Got a null response entity when trying to execute a new book download!", mContext);
					}
					
				} else if (status.getStatusCode() == HttpStatus.SC_FORBIDDEN) {
					// This runs on the download service's thread, so the failure goes to the
					// notification rather than a dialog.
					onFailure(String.format("%s failed to download because the server could not verify your login. Please log out and back in and try again.\nIf this error persists, please contact customer service.", mTitle));
				} else { // we have a response, but have an invalid status code
					String message = "Error downloading book: " + status.toString();
					DHLog.e(TAG, message, mContext);
					onFailure(String.format("Server returned a %s error response!", status.getStatusCode()));
				}
				
			} else { // null response
				onFailure("Download failed, check your network connection.");
			}
			
		} catch (SocketTimeoutException e) {
		
			// A timeout while the network still counts as connected, with the Wi-Fi-only setting
			// applied, is treated as transient: no failure is reported and execute returns true so
			// the caller can run it again.
			if(DungeonHTTPClient.isConnected(mContext, SettingsUtils.getWiFiOnlyDownloads(mContext))) {
				mRetryDownload = true;
			} else {
				onFailure("Connection timed out, please try again.");
			}
		} catch (SocketException e) {
		
			if(DungeonHTTPClient.isConnected(mContext, SettingsUtils.getWiFiOnlyDownloads(mContext))) {
				mRetryDownload = true;
			} else {
				onFailure("Network error, please try again.");
			}
		} catch (DungeonHTTPClient.ClientNotAuthorizedException e) {

			onFailure("Not authorized to download!");
		} catch (IOException e) {
			// Storage is blamed only when the external-storage preference is on and the cache
			// directory cannot be written.
			onFailure((SettingsUtils.getExternalStoragePreference(mContext) && !archive.getParentFile().canWrite()) ? "External storage not writable!" : "Write to disk failed!");
		} finally {
			// Consuming the entity on every path releases the HTTP connection, including after
			// exceptions.
			if(response != null) {
				final HttpEntity entity = response.getEntity();
				if(entity != null) {
					try {entity.consumeContent();} catch (IOException e) { /* this can be ignored */ }
				}
			}
		}
		
		return mRetryDownload;
	}
	
	/**
	 * Writes the response body to the archive, appending at archiveSize when resuming, and unpacks
	 * only when the write reports success. A 403 is thrown as ClientNotAuthorizedException so
	 * execute reports it through its authorization branch.
	 */
	private void download(File archive, HttpResponse response, long archiveSize, long totalLength, boolean isPartialDownloadValid) throws DungeonHTTPClient.ClientNotAuthorizedException, IOException {
		
		if(response != null) {
			
			final StatusLine status = response.getStatusLine();
			if(status.getStatusCode() == HttpStatus.SC_OK || 
					status.getStatusCode() == HttpStatus.SC_PARTIAL_CONTENT) {
				
				final HttpEntity entity = response.getEntity();
				
				final InputStream input = entity.getContent();
				
				// This object is passed to the writer along with the resume offset and total
				// length.
				final boolean downloadSuccess = FileManager.getInstance(mContext).writeBookArchiveToDisk(this, input, archive, isPartialDownloadValid, archiveSize, totalLength);
				if(downloadSuccess) {
					unpack(archive);
				}
				
				entity.consumeContent();
				
			} else if(status.getStatusCode() == HttpStatus.SC_FORBIDDEN) { // authorization failed
				throw new DungeonHTTPClient.ClientNotAuthorizedException(String.format("Got a 403 Forbidden response when trying to download %s", mTitle));
			} else {
				DHLog.w(TAG, String.format("Got a %s response when attempting to download a book archive!", status.toString()));
				onFailure(String.format("Server returned a %s error response!", status.getStatusCode()));
			}
			
		} else {
			DHLog.e(TAG, "Got a null response from the DungeonHTTPClient!", mContext);
			onFailure("Server returned an invalid response!");
		}
	}
	
	/**
	 * Unpacks the archive, inserts the parsed manifest.json for the book's uri, and reports
	 * success or a corrupt-data failure.
	 */
	private void unpack(File archive) {
		
		mNotificationHelper.updateBookDownloadNotification(
				mUuid,
				mNotification,
				mTitle,
				"Unpacking...",
				mNotificationHelper.getNullPendingIntent(mContext));
		
		try {
			final File bookDir = FileManager.getInstance(mContext).unpackArchive(archive, mUuid);
			final File manifest = new File(bookDir, "manifest.json");
			BookListUtils.parseAndInsertBookManifest(mContext, manifest, mUri);
			onSuccess();
			
		} catch (FileNotFoundException e) {
			DHLog.e(TAG, "Got a FileNotFoundException when attempting to parse the book manifest!", e, mContext);
			onFailure("Corrupt book manifest, please try again.");
		} catch (IOException e) {
			DHLog.e(TAG, "Got an IOException when attempting to unpack the tar and parse the book manifest!", e, mContext);
			onFailure("Corrupt book archive, please try again.");
			
			DHLog.e(TAG, "error: corrupt_book_download for uuid: "+mUuid, mContext);
			
		} finally {
			// The archive is deleted whether unpacking worked or not, so a corrupt archive is
			// never resumed and the next attempt downloads it in full.
			archive.delete();
		}
	}
	
	private boolean isPartialDownloadValid(File archive) {
		if(!archive.exists()) {
			return false;
		} else {
			// Example: a file last modified 30 minutes ago gives 1,800,000 < 3,600,000, so it is
			// resumed.
			boolean isWithinMaxLifespan = System.currentTimeMillis() - archive.lastModified() < MAX_PARTIAL_DOWNLOAD_LIFE;
			return isWithinMaxLifespan;
		}
	}
	
	public HttpResponse getBookArchive(DungeonHTTPClient dungeonClient, String uuid, long archiveSize) {
		HttpResponse response = null;
		// A null request from the client means no response, which execute reports as a network
		// failure.
		mCurrentRequest = dungeonClient.startBookArchiveDownload(uuid, archiveSize);
		if(mCurrentRequest != null) {
			response = dungeonClient.continueBookArchiveDownload(mCurrentRequest);
		}
		return response;
	}
	
	/**
	 * Common end of both outcomes; clearing the retry flag here keeps execute from returning true
	 * after a result was already reported.
	 */
	private void onComplete(boolean isSuccess) {
		mRetryDownload = false;	// we're done one way or the other, so don't retry download
		if(mBookDownloadCompleteListener != null) {
			mBookDownloadCompleteListener.onBookDownloadComplete(mUuid, isSuccess);
		}
	}
	
	/**
	 * Replaces the progress notification with a failure notice that opens the book detail screen.
	 */
	private void onFailure(final String message) {
		
		onComplete(false);
		
		final String content = String.format("Failed to download \"%s\"!", mTitle);
		mNotificationHelper.showBookDownloadCompleteNotification(
				mUuid,
				content,
				mTitle,
				message,
				mNotificationHelper.getBookDetailPendingIntent(mUuid));
	}
	
	/**
	 * Replaces the progress notification with a completion notice whose intent opens the book
	 * reader.
	 */
	private void onSuccess() {
		
		onComplete(true);
		
		final String message = "Download complete!";
		final String content = "Tap here to read.";
		
		mNotificationHelper.showBookDownloadCompleteNotification(
				mUuid,
				message,
				mTitle,
				content,
				mNotificationHelper.getBookReaderPendingIntent(mUuid));
	}
	
	/**
	 * Updates the notification only while the download is not canceled and the value has grown;
	 * after 40, another 40 or a 35 is skipped.
	 */
	public void onProgressUpdate(int progress) {
		
		if(continueDownload() && (progress > mProgress)) {
		
			mNotificationHelper.updateBookDownloadNotification(
					mUuid,
					mNotification,
					mTitle,
					progress,
					mNotificationHelper.getBookDetailPendingIntent(mUuid));
			
			mProgress = progress;
		}
	}
	
	public void setOnBookDownloadCompleteListener(OnBookDownloadCompleteListener listener) {
		mBookDownloadCompleteListener = listener;
	}
	
	@Override
	public void onBookDownloadCanceled(String uuid) {
		// Only a cancel for this book stops the download, but the notification for the given uuid
		// is removed in every case.
		if(mUuid.equals(uuid)) {
			cancelDownload();	// stop this download if it's running
		}
		mNotificationHelper.cancel(uuid);
	}
	
	public boolean continueDownload() {
		return mContinueDownload;
	}
	
	/**
	 * Clearing the retry flag as well makes execute return false, so a canceled download is not
	 * restarted.
	 */
	public void cancelDownload() {
		mContinueDownload = false;
		mRetryDownload = false;	// we're shutting down so don't retry
	}
	
	/**
	 * Aborts the request stored by the last getBookArchive call.
	 */
	public void abortRequest() {
		mCurrentRequest.abort();
	}
}
