/*
 * Runs three server syncs (the book catalog, out-of-band book details and the user's collection),
 * each by fetching a response through a DungeonHTTPClient, writing a 200 body to a fixed file in
 * the cache directory, passing that file to BookListUtils to parse, and then deleting it. The
 * catalog request sends the last stored ETag from default shared preferences and stores the new
 * one only after a successful write and parse, so an unchanged catalog can return 304 and be
 * skipped. A catalog update then runs the out-of-band update for the uuids listed by
 * BookContentProvider. IO failures and unexpected responses are logged rather than thrown.
 */
package com.altevan.digital.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.altevan.digital.auth.AuthManager;
import com.altevan.digital.net.DungeonHTTPClient;
import com.altevan.digital.provider.BookContentProvider;
import com.altevan.digital.ui.SettingsActivity;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;

/**
 * Methods for executing sync tasks such as catalog updates, collection updates, etc...
 * 
 */
public class SyncHelper {
	
	public static final String TAG = "SyncHelper";
	
	/**
	 * File names in the cache directory. Each sync overwrites its own file and deletes it when
	 * done.
	 */
	public static final String COLLECTION_FILENAME = "collection.json";
    public static final String CATALOG_FILENAME = "catalog.json";
    public static final String CATALOG_OOB_FILENAME = "catalog_oob.json";
    
	/**
	 * Preference key for the ETag of the last catalog that was both written and parsed.
	 */
	public static final String OPT_LAST_CATALOG_ETAG = "last_catalog_etag";

	public static void updateCatalog(Context context) {
		Log.d(TAG, "Starting a catalog update...");
		
		DungeonHTTPClient client = new DungeonHTTPClient(SettingsActivity.getUserAgent(context),
				AuthManager.getInstance(context));
		File outputFile = new File(context.getCacheDir(), CATALOG_FILENAME);
		// Sent with the catalog request. Until a catalog has been stored, this is the default
		// returned by getLastCatalogEtag.
		String etag = getLastCatalogEtag(context);
		HttpResponse response = client.getBookCatalog(etag);
		
		// The out-of-band update and file deletion after this check run on every branch, including
		// a 304 or a null response.
		if (response != null) {
			StatusLine status = response.getStatusLine();
			// Only a 200 with a non-null entity writes and parses the catalog. A 304 means the
			// stored ETag still matches. Any other status leaves the stored ETag unchanged.
			if (status.getStatusCode() == 200) {
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					try {
						// The body goes to disk before parsing, and the ETag is saved only if both
						// steps finish. A failed write or parse therefore keeps the old ETag, so
						// the next run downloads the full catalog again.
						FileManager.getInstance(context).writeFileToDisk(outputFile, entity.getContent());
						BookListUtils.parseCatalog(context, outputFile, false);
						// Store the etag so we don't download the catalog contents unless they change.
						setLastCatalogEtag(context, DungeonHTTPClient.getEtagValue(response));
					} catch (IOException e) {
						Log.e(TAG, "Failed to update the book catalog!", e);
					} finally {
						// consumeContent releases the entity's stream whether or not writing
						// succeeded, and its own IOException is ignored.
						if (entity != null) {
							try { entity.consumeContent(); } catch (IOException e2) {}
						}
					}
				} else {
					Log.e(TAG, "The response contained a null entity!");
				}
				
			} else if (status.getStatusCode() == 304) {
				Log.v(TAG, "Catalog has not been modified, skipping.");
			} else {
				Log.e(TAG, String.format("The server returned an %s catalog response!", status.toString()));
			}
		} else {
			Log.e(TAG, "The server returned a null catalog response!");
		}
		
		// Update out of band books
		updateCatalogOutOfBand(context);
		
		// Delete the catalog file
		outputFile.delete();
		
		Log.d(TAG, "Catalog update complete.");
	}
	
	/**
	 * Gets the out-of-band uuids from BookContentProvider and hands them to the list overload.
	 */
	public static void updateCatalogOutOfBand(Context context) {
		List<String> outOfBandUuids = BookContentProvider.listOutOfBandBooks(context);
		updateCatalogOutOfBand(context, outOfBandUuids);
	}
	
	/**
	 * Sends all uuids in one details request and parses the reply with parseCatalog's flag set to
	 * true. No ETag is sent, so each call with uuids downloads in full.
	 */
	public static void updateCatalogOutOfBand(Context context, List<String> uuids) {
		Log.d(TAG, "Starting out of band catalog update...");

		// An empty list returns before a client is created, so no request is sent and no file is
		// deleted. A null list would throw here.
		if (uuids.isEmpty()) {
			Log.d(TAG, "No uuids provided, skipping out of band catalog update.");
			return;
		}

		Log.d(TAG, String.format("Getting book details for %s unknown uuids.", uuids.size()));

		DungeonHTTPClient client = new DungeonHTTPClient(SettingsActivity.getUserAgent(context),
				AuthManager.getInstance(context));
		File outputFile = new File(context.getCacheDir(), CATALOG_OOB_FILENAME);
		HttpResponse response = client.getBookDetails(uuids);

		if (response != null) {
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				try {
					// Unlike updateCatalog, the status is checked only after the entity null
					// check, so a non-200 reply with no entity is logged as a null entity and not
					// by its status.
					StatusLine status = response.getStatusLine();
					if (status.getStatusCode() == 200) {
						FileManager.getInstance(context).writeFileToDisk(outputFile, entity.getContent());
						BookListUtils.parseCatalog(context, outputFile, true);
					} else {
						Log.e(TAG, String.format("The server returned an %s book details response!", status.toString()));
					}
				} catch (IOException e) {
					Log.e(TAG, "Failed to update out of band book details!", e);
				} finally {
					if (entity != null) {
						try { entity.consumeContent(); } catch (IOException e2) {}
					}
				}
			} else {
				Log.e(TAG, "The server returned a null out of band book details entity!");
			}
		} else {
			Log.e(TAG, "The server returned a null out of band book details response!");
		}

		// Delete the catalog file
		outputFile.delete();

		Log.d(TAG, "Finished out of band catalog update.");
	}
	
	/**
	 * Follows the same flow as the out-of-band update but parses with parseCollection. There is no
	 * ETag or 304 handling, so any non-200 status is logged as an error.
	 */
	public static void updateCollection(Context context) {
		Log.d(TAG, "Starting a collection update...");

		DungeonHTTPClient client = new DungeonHTTPClient(SettingsActivity.getUserAgent(context),
				AuthManager.getInstance(context));
		File outputFile = new File(context.getCacheDir(), COLLECTION_FILENAME);
		HttpResponse response = client.getBookCollection();

		if (response != null) {
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				try {
					StatusLine status = response.getStatusLine();
					if (status.getStatusCode() == 200) {
						FileManager.getInstance(context).writeFileToDisk(outputFile, entity.getContent());
						BookListUtils.parseCollection(context, outputFile);
					} else {
						Log.e(TAG, String.format("The server returned an %s collection response!", status.toString()));
					}
				} catch (IOException e) {
					Log.e(TAG, "Failed to update the book collection!", e);
				} finally {
					if (entity != null) {
						try { entity.consumeContent(); } catch (IOException e2) {}
					}
				}
			} else {
				Log.e(TAG, "The server returned a null collection entity!");
			}
		} else {
			Log.e(TAG, "The server returned a null collection response!");
		}

		// Delete the json file
		outputFile.delete();

		Log.d(TAG, "Finished collection update.");
	}
	
	public static void updateProgress(Context context) {
		// TODO: Flesh out this stub.
	}

	public static void updateBanners(Context context) {
		// TODO: Flesh out this stub.
	}
	
	/**
	 * Returns the commit result, which is true once the value has been written to persistent
	 * storage.
	 */
	private static boolean setLastCatalogEtag(Context context, String etag) {
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = p.edit();
		editor.putString(OPT_LAST_CATALOG_ETAG, etag);
		return editor.commit();
	}
	
	private static String getLastCatalogEtag(Context context) {
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
		return p.getString(OPT_LAST_CATALOG_ETAG, "");
	}
	
}
