/*
 * Downloads one book's cover in the background and reports the outcome to a CoverDownloader.
 * doInBackground requests the image at a fixed width and writes the body to disk under the
 * bundle's UUID. It then stores the bundle's version as the book's cover_version through the
 * content resolver. It returns the written file, or null on any skip or failure, and onPostExecute
 * hands that result back so the downloader can start the next download. CoverDownloadTaskBundle is
 * the immutable key identifying a download by UUID, URL and version.
 */
package com.altevan.digital.net;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.altevan.digital.auth.AuthManager;
import com.altevan.digital.provider.BookContract;
import com.altevan.digital.ui.SettingsActivity;
import com.altevan.digital.util.FileManager;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;

public class CoverDownloadTask extends AsyncTask<String, Void, File> {

	/**
	 * Width passed with each cover request.
	 */
	public static final int COVER_IMAGE_WIDTH = 300;

	private final Context mContext;
	/**
	 * Weak so a pending task does not keep the downloader alive; if it has been collected, the
	 * result is only logged and finish is not called.
	 */
	private final WeakReference<CoverDownloader> mCoverDownloader;

	private final CoverDownloadTaskBundle mBundle;

	public CoverDownloadTask(Context context,
			CoverDownloader coverDownloader, CoverDownloadTaskBundle entry) {
		mContext = context;
		mCoverDownloader = new WeakReference<CoverDownloader>(coverDownloader);
		mBundle = entry;
	}

	@Override
	protected File doInBackground(String... args) {
		File file = null;

		if (!isCancelled()) {
			if (!TextUtils.isEmpty(mBundle.getUrl())) {
				// When offline nothing is logged and null is returned, which the downloader
				// handles the same as a failed download.
				if (DungeonHTTPClient.isConnected(mContext)) {
					DungeonHTTPClient client = new DungeonHTTPClient(
							SettingsActivity.getUserAgent(mContext),
							AuthManager.getInstance(mContext));
					HttpResponse response = client.getCoverImage(
							mBundle.getUrl(), COVER_IMAGE_WIDTH);
					if (response != null) {
						StatusLine status = response.getStatusLine();
						if (status.getStatusCode() == HttpStatus.SC_OK) {
							HttpEntity entity = response.getEntity();
							if (entity != null) {
								try {
									file = FileManager
											.getInstance(mContext)
											.writeCoverBitmapToDisk(
													mBundle.getUuid(),
													entity.getContent());
									// The version is only stored after the write returns normally,
									// so a write that throws leaves the recorded cover version
									// unchanged.
									ContentValues values = new ContentValues();
									values.put("cover_version",
											mBundle.getVersion());
									mContext.getContentResolver().update(
											BookContract.Books
													.getBookUserDataUri(mBundle
															.getUuid()), values,
											null, null);
								} catch (IllegalStateException e) {
									Log.e("AlteVan",
											String.format(
													"Got an IllegalStateException when trying to get cover content for book %s!",
													mBundle.getUuid()), e);
								} catch (IOException e) {
									Log.e("AlteVan",
											String.format(
													"Got an IOException when trying to get cover content for book %s!",
													mBundle.getUuid()), e);
								} finally {
									// The entity is consumed whether the write succeeded or threw,
									// releasing the response's connection.
									try {
										entity.consumeContent();
									} catch (IOException e) {
										Log.w("AlteVan",
												"Got an IOException when trying to consume entity.",
												e);
									}
								}
							}
						} else {
							Log.w("AlteVan", String.format(
									"Error %s while retrieving cover from %s",
									status.toString(), mBundle.getUrl()));
							// Error bodies are drained too, so the connection is released on
							// non-200 responses as well.
							HttpEntity errorEntity = response.getEntity();
							if (errorEntity != null) {
								try {
									errorEntity.consumeContent();
								} catch (IOException e) {
									Log.w("AlteVan",
											"Got an IOException when trying to consume entity.",
											e);
								}
							}
						}
					} else {
						Log.w("AlteVan", String
								.format("Got a null cover image response from: %s",
										mBundle.getUrl()));
					}
				}
			} else {
				Log.w("AlteVan", String.format(
						"Got null or empty cover url for book %s!",
						mBundle.getUuid()));
			}
		}

		return file;
	}

	/**
	 * Runs on the UI thread, so finish and any view updates it triggers start there.
	 */
	protected void onPostExecute(File coverFile) {
		CoverDownloader downloader = mCoverDownloader.get();
		if (downloader != null) {
			downloader.finish(mBundle, coverFile);
		} else {
			Log.d("AlteVan", "CoverDownloader was dereferenced!");
		}
	}

	/**
	 * Queue key for a download; equality and hash cover all three fields, so the same book with a
	 * new URL or version counts as a separate download.
	 */
	public static final class CoverDownloadTaskBundle {
		private final String mUuid;
		private final String mUrl;
		private final int mVersion;

		public CoverDownloadTaskBundle(String uuid, String url, int version) {
			mUuid = uuid;
			mUrl = url;
			mVersion = version;
		}

		public String getUuid() {
			return mUuid;
		}

		public String getUrl() {
			return mUrl;
		}

		public int getVersion() {
			return mVersion;
		}

		@Override
		public boolean equals(Object other) {
			if (!(other instanceof CoverDownloadTaskBundle))
				return false;
			CoverDownloadTaskBundle entry = (CoverDownloadTaskBundle) other;
			return new EqualsBuilder().append(getUuid(), entry.getUuid())
					.append(getUrl(), entry.getUrl())
					.append(getVersion(), entry.getVersion()).isEquals();
		}

		@Override
		public int hashCode() {
			return new HashCodeBuilder(17, 31).append(getUuid())
					.append(getUrl()).append(getVersion()).toHashCode();
		}
	}
}
