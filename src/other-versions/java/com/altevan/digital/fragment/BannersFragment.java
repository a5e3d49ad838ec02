/*
 * Shows a web page of featured banners and, when a link in that page is tapped, swaps it for a
 * local list of the chosen books read from the content provider. Page script calls a JavaScript
 * bridge, whose calls are posted to a Handler on the UI thread. The Handler then opens one book's
 * detail screen, loads a flat book list, or, for more than 25 books, works out each book's volume,
 * series and brand ancestry in the background and shows a tree to drill through. Selections, their
 * arguments and parent prefixes are kept in three maps keyed by type name, which feed the
 * CursorLoader. Three flags decide on start whether to reload the page or restore the list from
 * saved state.
 */
package com.altevan.digital.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.altevan.digital.R;
import com.altevan.digital.activity.BaseActivity;
import com.altevan.digital.adapter.StackListAdapter;
import com.altevan.digital.fragment.base.FlattenableTreeFragment;
import com.altevan.digital.net.DungeonHTTPClient;
import com.altevan.digital.provider.BookContentProvider;
import com.altevan.digital.provider.BookContract;
import com.altevan.digital.settings.SettingsUtils;
import com.altevan.digital.ui.TreeGridView;
import com.altevan.digital.ui.TreeListView;
import com.altevan.digital.util.CompatibilityManager;
import com.altevan.digital.util.DHLog;
import com.altevan.digital.util.OptionsItemManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Fragment for the banners landing page.
 */
@SuppressLint("SetJavaScriptEnabled")
public class BannersFragment extends FlattenableTreeFragment implements OnClickListener {

	public static final String TAG = "AlteVan.BannersFragment";

	/**
	 * Bundle keys written by onSaveInstanceState and read back in restoreState; they are only
	 * written when the book list, not the web page, was showing.
	 */
	public static final String PARAM_SELECTION_ARGS_MAP = "selection_args_map";
	public static final String PARAM_SELECTIONS_MAP = "selections_map";
	public static final String PARAM_SELECTION_PREFIXES_MAP = "selection_prefixes_map";
	public static final String PARAM_RESTORE_FROM_LIST = "restore_from_list";
	/**
	 * Message codes sent from the JavaScript bridge to the Handler built in onStart.
	 */
	private static final int UPDATE_LIST_VIEW = 1;
	private static final int SWITCH_TO_NEW_TAB = 2;

	private WebView mWebView;

	/**
	 * Keyed by type name ("books", "volumes", "series", "brands"); the args stored for a type are
	 * passed to the loader together with that type's selection.
	 */
	private HashMap<String, String[]> mSelectionArgsMap = new HashMap<String, String[]>();
	private HashMap<String, String> mSelectionsMap = new HashMap<String, String>();
	/**
	 * Holds a clause restricting a type to the children of the item drilled into; getSelection
	 * puts it in front of the selection, and forceFlat empties the map.
	 */
	private HashMap<String, String> mSelectionPrefixesMap = new HashMap<String, String>();

	/**
	 * Set in onPause from list visibility and in restoreState from the bundle; when true, onStart
	 * does not reload the page and initializeLoaderState starts the loader.
	 */
	private boolean mRestoreFromListView = false;
	/**
	 * True only once onPageFinished runs without an error for the current load; prepareToLoadUrl
	 * and onDestroyView reset it.
	 */
	private boolean mPageLoadSuccess = false;
	/**
	 * True from prepareToLoadUrl or onPageStarted until onPageFinished, so a page that is loading
	 * while its view is hidden is not mistaken for the list by isListViewVisible.
	 */
	private boolean mPageStarted = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// With no list to restore, the fragment starts with forward drilling off; restoreState
		// turns it on when a saved list comes back.
		if (!mRestoreFromListView) {
			setForwardDrilling(false);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The layout setting picks the list or the grid form of both the page layout and the entry
		// layout.
		mUseListLayout = SettingsUtils.useListLayout(getActivity());
		if(mUseListLayout){
			mListLayoutResource = R.layout.banners_list_fragment;
			mListEntryLayoutResource = R.layout.book_list_entry;
		} else{
			mListLayoutResource = R.layout.banners_grid_fragment;
			mListEntryLayoutResource = R.layout.book_grid_entry;
		}
		View contentView = inflater.inflate(mListLayoutResource, container, false);

		// The retry button on the connection-failure view is handled in onClick.
		Button retryButton = (Button) contentView.findViewById(R.id.connection_failure_button);
		retryButton.setOnClickListener(this);

		return contentView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// On phones the banner page is locked to portrait; large-screen devices keep any
		// orientation.
		if(!CompatibilityManager.isLargeScreenDevice(getActivity())){
			if(isWebViewVisible()){
				getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// The web view is set up once per view; onDestroyView sets it to null, so a recreated view
		// gets a fresh setup here.
		if (mWebView == null && getView() != null) {
			mWebView = (WebView) getView().findViewById(R.id.webview);
			mWebView.setBackgroundColor(Color.TRANSPARENT);

			mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

			mWebView.setWebViewClient(new WebViewClient() {

				// Reset at each page start and cleared by onReceivedError, so an onPageFinished
				// that follows an error neither marks success nor shows the page.
				private boolean mLoadSuccess = true;

				@Override
				public void onPageFinished(WebView view, String url) {

					if (mLoadSuccess && mWebView != null) {
						mPageLoadSuccess = true;
						// The page stays hidden while it loads; once it loads, toggleWebView shows
						// it and hides the list.
						if(!isWebViewVisible()){
							toggleWebView(true);
						}
					}
					
					// Clearing this lets isListViewVisible report the list again once no load is
					// in progress.
					mPageStarted = false;
				}

				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					mLoadSuccess = true;
					mPageStarted = true;
					Activity parentActivity = getActivity();
					if(parentActivity != null){
						if(!CompatibilityManager.isLargeScreenDevice(parentActivity)){
							parentActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
						}
					}
				}

				@Override
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
					// Any load error stops loading, hides the page and shows the
					// connection-failure view.
					mLoadSuccess = false;
					unrecoverableConnectionFailure();
				}


			});

			mWebView.setWebChromeClient(new WebChromeClient() {

				@Override
				public void onProgressChanged(WebView view, int progress) {
					super.onProgressChanged(view, progress);
					
					View v = getView();
					TextView loadingText = null;
					
					if(v != null){
						loadingText = (TextView) v.findViewById(R.id.book_list_loading_text);

						// For example, progress 40 shows the loading text followed by " 40%".
						loadingText.setText(getActivity().getText(R.string.loading) + " " + String.valueOf(progress) + "%");	
					}
					
					if(progress >= 100){
						if(loadingText != null){
							loadingText.setText(getActivity().getText(R.string.loading));
						}
						// Rewind both banner carousels to their first slide once loading is complete.
						view.loadUrl("javascript: window.large_swiper.slide(0); window.small_swiper.slide(0);");
					}
				}
			});
			WebSettings settings = mWebView.getSettings();

			settings.setJavaScriptEnabled(true);

			// A cached copy is used even if stale; loadFeaturedTabUrl and reloadBanners clear the
			// cache when a refresh is due or forced.
			settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

			// Web page scripts call this interface as "AlteVan" on a thread other than the UI
			// thread, so each call posts a message to a Handler created here, and the list and tab
			// changes then run on the UI thread.
			mWebView.addJavascriptInterface(new BannersJSInterface(new Handler() {
				@Override
				public void handleMessage(Message msg) {
					// UPDATE_LIST_VIEW carries the raw UUID string from the page script to
					// onBannerClick; SWITCH_TO_NEW_TAB moves the host to tab index 1.
					if (msg.what == UPDATE_LIST_VIEW) {
						BannersFragment.this.onBannerClick((String) msg.obj);
					} else if (msg.what == SWITCH_TO_NEW_TAB) {
						updateParentActivityTabIndex(1);
					}
				}
			}), "AlteVan");
		}

		// Being offline shows the failure view right away. Otherwise the page is reloaded only
		// when no list is being restored and either the page never loaded or its cache is due for
		// clearing.
		if (!DungeonHTTPClient.isConnected(getActivity())) {
			unrecoverableConnectionFailure();
		}

		else if (!mRestoreFromListView && (!mPageLoadSuccess || SettingsUtils.shouldClearFeaturedCache(getActivity()))) {
			// The view is hidden during the reload; onPageFinished shows it again.
			if (isWebViewVisible()) {
				toggleWebView(false);

			}
			loadFeaturedTabUrl();
		}
	}

	/**
	 * Only a BaseActivity host can switch tabs; any other host ignores the request.
	 */
	private void updateParentActivityTabIndex(int index){
		FragmentActivity activity = getActivity();
		if(activity instanceof BaseActivity) {
			((BaseActivity) activity).switchToTab(index);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Records whether the list was showing, so the next onStart keeps the list instead of
		// reloading the page, and onSaveInstanceState can decide while the fragment is hidden.
		mRestoreFromListView = isListViewVisible();

		// On phones, releases the portrait lock once the fragment is no longer visible.
		if(!CompatibilityManager.isLargeScreenDevice(getActivity())
		   && !isVisible()){
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
	}

	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Forces the next onStart on a new view to load the page again.
		mPageLoadSuccess = false;

		if(mWebView != null){
			mWebView.stopLoading();
		}
		mWebView = null;
		
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		// A hidden fragment cannot check its views reliably, so it uses the flag from onPause; a
		// visible one checks the list now. The maps are only saved when the list is showing.
		if ((!isVisible() && mRestoreFromListView) ||( isVisible() && isListViewVisible())) {
			outState.putBoolean(PARAM_RESTORE_FROM_LIST, true);
			outState.putSerializable(PARAM_SELECTIONS_MAP, mSelectionsMap);
			outState.putSerializable(PARAM_SELECTION_ARGS_MAP, mSelectionArgsMap);
			outState.putSerializable(PARAM_SELECTION_PREFIXES_MAP, mSelectionPrefixesMap);
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {

		String sortOrder = null;

		// Books are sorted newest release first, with title as the tiebreak; other types use the
		// base sort key.
		if (mCurrentType.equals("books")) {
			sortOrder = "release_date DESC, title DESC";
		} else {
			sortOrder = getStackSortKey();
		}

		// Every part of the query comes from the current type: its URI, its projection, its
		// prefixed selection and its args.
		return new CursorLoader(getActivity(), getUri(), getProjection(), getSelection(mCurrentType),
				getSelectionArgs(mCurrentType), sortOrder);
	}

	public boolean isListViewVisible() {
		// The list counts as visible by elimination: no page, no failure view and no load in
		// progress. The list view itself is not checked.
		if (!isWebViewVisible() && !isConnectionFailureViewVisible() && !mPageStarted) {
			return true;
		}
		return false;
	}

	public void toggleWebView(boolean show) {
		if (mWebView != null) {
			if (show) {
				hideAndClearListView();
				// The loaded page is reused only if it succeeded and no cache clear is due.
				// Otherwise a new load starts, and the view stays as it is until onPageFinished
				// calls back here.
				if (mPageLoadSuccess && !SettingsUtils.shouldClearFeaturedCache(getActivity())) {
					mWebView.setVisibility(View.VISIBLE);
				} else {
					loadFeaturedTabUrl();
				}
				if(!CompatibilityManager.isLargeScreenDevice(getActivity())){
					getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}
			} else {
				mWebView.setVisibility(View.GONE);

			}
		}
	}

	/**
	 * Showing the failure view also hides the list and drops its loader.
	 */
	private void toggleConnectionFailureView(boolean show) {
		View contentView = getView();

		if (contentView != null) {
			View failureView = contentView.findViewById(R.id.connection_failure);
			if (show) {
				hideAndClearListView();
				failureView.setVisibility(View.VISIBLE);
			} else {
				failureView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Hides the list, destroys loader id 1 and turns off forward drilling, so the next list starts
	 * at its top level.
	 */
	public void hideAndClearListView() {
		toggleListView(false);
		getLoaderManager().destroyLoader(1);
		setForwardDrilling(false);
	}

	public boolean isConnectionFailureViewVisible() {

		View contentView = getView();
		boolean visible = false;
		if (contentView != null) {
			View failureView = contentView.findViewById(R.id.connection_failure);
			visible = failureView.getVisibility() == View.VISIBLE;
		}
		return visible;
	}

	/**
	 * Quotes and square brackets are stripped and the rest is split on commas. For example,
	 * ["u1","u2","u3"] gives {u1, u2, u3}, a count of 3, and the flat-list branch. A count over 25
	 * takes the ancestry tree instead, and exactly 1 opens that book's detail screen.
	 */
	private void onBannerClick(String cliURLString) {

		String[] urlStrings = cliURLString.replaceAll("[\"\\[\\]]", "").split(",");

		// getInsertedBookCount also reports this count to the base class.
		mCurrentCountOfInsertedBooks = urlStrings.length;
		if (mCurrentCountOfInsertedBooks > 25) {
			new getBookAncestryTask().execute(new String[][] { urlStrings });
		} else if (mCurrentCountOfInsertedBooks == 1) {
			OptionsItemManager.startBookDetailActivity(getActivity(), urlStrings[0]);
		} else {
			toggleWebView(false);
			// The IN clause is sized to the same count as the args array, so each UUID fills one
			// slot of the book user-data column.
			setSelectionArgs("books", urlStrings);
			setSelection("books", BookContentProvider.whereInClauseForColumn(
					BookContract.UserData.getQualifiedColumn("user_data_book_uuid"),
					mCurrentCountOfInsertedBooks));
			if (!CompatibilityManager.isLargeScreenDevice(getActivity())) {
				BannersFragment.this.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			}
			// forceFlat also empties the parent prefixes, so the book selection applies on its
			// own.
			forceFlat();
		}

	}

	@Override
	protected void initializeLoaderState() {
		// The loader is only set up here for a restored list; otherwise the page shows first, and
		// a list loads only after a banner click.
		if (mRestoreFromListView) {
			super.initializeLoaderState();
		}
	}

	@Override
	public void resetView() {
		// Shows the banner page again, which also clears the list, before the base reset.
		toggleWebView(true);
		super.resetView();
	}
	
	@Override
	protected void restoreState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// The flag and the maps are read before the base restore, so any base logic run during
			// the restore already sees them.
			mRestoreFromListView = savedInstanceState.getBoolean(PARAM_RESTORE_FROM_LIST, false);
			if (mRestoreFromListView) {
				setForwardDrilling(true);
				try {

					setSelectionsMap((HashMap<String, String>) savedInstanceState.getSerializable(PARAM_SELECTIONS_MAP));
					setSelectionArgsMap((HashMap<String, String[]>) savedInstanceState.getSerializable(PARAM_SELECTION_ARGS_MAP));
					setSelectionPrefixesMap((HashMap<String, String>) savedInstanceState.getSerializable(PARAM_SELECTION_PREFIXES_MAP));
				} catch (ClassCastException castEx) {
					DHLog.e(TAG, "Unable to cast selection map from serializable passed through instance state bundle.",
							getActivity());
				}
			}
			super.restoreState(savedInstanceState);
		}
	}

	@Override
	public void onClick(View view) {
		// The retry button moves the host to tab index 3 rather than reloading here.
		if (R.id.connection_failure_button == view.getId()) {
			updateParentActivityTabIndex(3);
		}
	}

	/**
	 * Called when connectivity changes. If the failure view is showing, it retries the page; if
	 * the page never loaded and the device is offline, it shows the failure view.
	 */
	public void connectionChange() {

		if (isConnectionFailureViewVisible()) {
			reloadBanners();
		} else if (!mPageLoadSuccess) {
			if (!DungeonHTTPClient.isConnected(getActivity())) {
				unrecoverableConnectionFailure();
			}
		}
	}

	/**
	 * A forced refresh: it clears the cache whatever the setting says and records a new cache date
	 * before loading.
	 */
	public void reloadBanners() {
		if (DungeonHTTPClient.isConnected(getActivity())) {
			prepareToLoadUrl();
			hideAndClearListView();
			toggleWebView(false);
			toggleConnectionFailureView(false);
			// Clearing the cache here means the load below cannot be served from a stale copy.
			mWebView.clearCache(true);
			SettingsUtils.setFeaturedCacheDate(getActivity());
			loadFeaturedTabUrl();
		} else {
			unrecoverableConnectionFailure();
		}
	}

	/**
	 * Does nothing but log when the web view is not set up, so the flags stay as they were.
	 */
	private void loadFeaturedTabUrl() {
		if (mWebView != null) {
			prepareToLoadUrl();

			// The settings decide when the cached page is too old. Clearing it and saving the date
			// starts the next cache period.
			if (SettingsUtils.shouldClearFeaturedCache(getActivity())) {
				mWebView.clearCache(true);
				SettingsUtils.setFeaturedCacheDate(getActivity());
			}

			String featuredUrl = DungeonHTTPClient.getFeaturedTabUrl(getActivity());

			DHLog.v(TAG, "loading banners from: " + featuredUrl);

			// From Froyo on, the request carries a conn_speed header with the estimated network
			// speed.
			if (CompatibilityManager.getSdkVersion() >= Build.VERSION_CODES.FROYO) {
				Map<String, String> additionalHTTPHeaders = new HashMap<String, String>();
				int networkSpeed = DungeonHTTPClient.getEstimatedNetworkSpeed(getActivity());
				additionalHTTPHeaders.put("conn_speed", String.valueOf(networkSpeed));
				DHLog.v(TAG, "with conn_speed: " + networkSpeed);
				mWebView.loadUrl(featuredUrl, additionalHTTPHeaders);

			} else {
				mWebView.loadUrl(featuredUrl);

			}
		} else {
			DHLog.w(
					TAG,
					"Load attempt failed. Is the webview inflated? Is the banners url provided?");
		}
	}

	/**
	 * Marks a load as in progress and drops any earlier success, so the list is not reported
	 * visible and the page is not shown early.
	 */
	private void prepareToLoadUrl() {
		mPageStarted = true;
		mPageLoadSuccess = false;
	}

	/**
	 * Stops any running load so a late page finish cannot show the page over the failure view.
	 */
	private void unrecoverableConnectionFailure() {

		if (mWebView != null) {
			mWebView.stopLoading();
		}
		toggleWebView(false);
		toggleConnectionFailureView(true);
	}

	public boolean isWebViewVisible() {
		if (mWebView != null) {
			return mWebView.getVisibility() == View.VISIBLE;
		}
		return false;
	}

	/**
	 * Returns null for a type whose args were never set.
	 */
	public String[] getSelectionArgs(String type) {
		return mSelectionArgsMap.get(type);
	}

	public String getSelection(String type) {
		// For example, after drilling into brand X, the "series" prefix is the series brand column
		// ='X' AND , followed by the series selection.
		if (!StringUtils.isEmpty(mSelectionPrefixesMap.get(type))) {
			return mSelectionPrefixesMap.get(type) + mSelectionsMap.get(type);
		}
		return mSelectionsMap.get(type);
	}

	public String getSelectionWithoutPrefix(String type) {
		return mSelectionsMap.get(type);
	}

	public void setSelectionArgs(String type, String[] args) {
		mSelectionArgsMap.put(type, args);
	}

	public void setSelection(String type, String selection) {
		mSelectionsMap.put(type, selection);
	}

	public void setSelectionPrefix(String type, String prepend) {
		// The column comes from mCurrentType, so the type must be switched before this is called,
		// as drillFragmentForward does.
		mSelectionPrefixesMap.put(type, getParentUuidColumnName() + "='" + prepend + "' AND ");
	}

	/**
	 * These setters replace the map objects themselves; the restored maps are used directly.
	 */
	public void setSelectionArgsMap(HashMap<String, String[]> selectionArgsMap) {
		mSelectionArgsMap = selectionArgsMap;
	}

	public void setSelectionsMap(HashMap<String, String> selectionsMap) {
		mSelectionsMap = selectionsMap;
	}

	public void setSelectionPrefixesMap(HashMap<String, String> selectionPrefixesMap) {
		mSelectionPrefixesMap = selectionPrefixesMap;
	}
	
	@Override
	public void drillFragmentForward(Cursor c) {
        
		// Order matters: getNextUri reads the old type, the type then changes, and the prefix uses
		// the new type's parent column. For example, from "brands", tapping brand X loads Series
		// filtered by series brand column ='X'.
		toggleListView(false);

		setForwardDrilling(true);

        String uuid = getUuid(c);

        setUri(getNextUri(uuid));
        setCurrentType(getChildType());
        
        setSelectionPrefix(mCurrentType, uuid);

        restartLoader();
        
    }

	@Override
	public void drillFragmentBackward() {
		toggleListView(false);

		setForwardDrilling(false);

		// The previous URI is worked out from the current type before the type switches back. The
		// parent type's prefix is kept from the earlier forward drill.
		setUri(getPreviousUri());
		setCurrentType(getParentType());

		restartLoader();
	}

	@Override
	public void forceFlat() {

		// Flat mode drops the parent restrictions, so each type's selection covers all of its
		// matched rows.
		mSelectionPrefixesMap.clear();
		super.forceFlat();
	}

	@Override
	protected Uri getNextUri(String uuid) {
		// Each level maps to the URI of the level below; "books" has none and gets null.
		if (mCurrentType.equals("brands")) {
			return BookContract.Series.CONTENT_URI;
		} else if (mCurrentType.equals("series")) {
			return BookContract.Volumes.CONTENT_URI;
		} else if (mCurrentType.equals("volumes")) {
			return BookContract.Books.CONTENT_URI;
		}
		return null;
	}

	/**
	 * The reverse of getNextUri; "brands" has no parent and gets null.
	 */
	protected Uri getPreviousUri() {
		if (mCurrentType.equals("series")) {
			return BookContract.Brands.CONTENT_URI;
		} else if (mCurrentType.equals("volumes")) {
			return BookContract.Series.CONTENT_URI;
		} else if (mCurrentType.equals("books")) {
			return BookContract.Volumes.CONTENT_URI;
		}
		return null;
	}

	/**
	 * The column linking the current type to its parent. Its value is the UUID used in
	 * setSelectionPrefix.
	 */
	private String getParentUuidColumnName() {
		if (mCurrentType.equals("series")) {
			return BookContract.Series.getQualifiedColumn("series_brand_uuid");
		} else if (mCurrentType.equals("volumes")) {
			return BookContract.Volumes.getQualifiedColumn("volume_series_uuid");
		} else if (mCurrentType.equals("books")) {
			return BookContract.Books.getQualifiedColumn("book_volume_uuid");
		}
		return null;
	}

	@Override
	public String[] getProjection() {

		// Each level selects id, UUID, etag, name, cover and book counts from its own table. Books
		// use mostly unqualified columns drawn from the joined user data.
		if (mCurrentType.equals("brands")) {
			return new String[] { BookContract.Brands.getQualifiedColumn("_id"),
					BookContract.Brands.getQualifiedColumn("brand_uuid"),
					BookContract.Brands.getQualifiedColumn("brand_etag"),
					BookContract.Brands.getQualifiedColumn("brand_name"),
					BookContract.Brands.getQualifiedColumn("brand_cover_image"),
					BookContract.Brands.getQualifiedColumn("brand_books_count"),
					BookContract.Brands.getQualifiedColumn("brand_new_books_count") };

		} else if (mCurrentType.equals("series")) {
			return new String[] { BookContract.Series.getQualifiedColumn("_id"),
					BookContract.Series.getQualifiedColumn("series_uuid"),
					BookContract.Series.getQualifiedColumn("series_etag"),
					BookContract.Series.getQualifiedColumn("series_name"),
					BookContract.Series.getQualifiedColumn("series_cover_image"),
					BookContract.Series.getQualifiedColumn("series_books_count"),
					BookContract.Series.getQualifiedColumn("series_new_books_count") };
		} else if (mCurrentType.equals("volumes")) {
			return new String[] { BookContract.Volumes.getQualifiedColumn("_id"),
					BookContract.Volumes.getQualifiedColumn("volume_uuid"),
					BookContract.Volumes.getQualifiedColumn("volume_etag"),
					BookContract.Volumes.getQualifiedColumn("volume_name"),
					BookContract.Volumes.getQualifiedColumn("volume_cover_image"),
					BookContract.Volumes.getQualifiedColumn("volume_books_count"),
					BookContract.Volumes.getQualifiedColumn("volume_new_books_count") };
		} else if (mCurrentType.equals("books")) {
			return new String[] { BookContract.Books.getQualifiedColumn("_id"),
					BookContract.Books.getQualifiedColumn("book_uuid"),
					"title",
					"page_count",
					"cover_image",
					"is_downloaded",
					"book_archive",
					"is_owned",
					"book_version",
					"downloaded_version",
					"is_rtl",
					"user_is_new",
					BookContract.Books.getQualifiedColumn("book_is_new"),
					"price",
					"is_geo_restricted",
					"more_info_url"};
		} else {
			return null;
		}
	}

	@Override
	public String[] getCursorFrom() {

		// Unqualified cursor column names for the current type, matching columns in getProjection.
		if (mCurrentType.equals("brands")) {

			return new String[] {
					"brand_cover_image",
					"brand_name",
					"brand_books_count",
					"_id",
					"brand_new_books_count" };

		} else if (mCurrentType.equals("series")) {
			return new String[] {
					"series_cover_image",
					"series_name",
					"series_books_count",
					"_id",
					"series_new_books_count" };
		} else if (mCurrentType.equals("volumes")) {
			return new String[] {
					"volume_cover_image",
					"volume_name",
					"volume_books_count",
					"_id",
					"volume_new_books_count" };
		} else if (mCurrentType.equals("books")) {
			return new String[] {
					"cover_image",
					"title",
					"page_count",
					"_id",
					"book_is_new",
					"price",
					"is_geo_restricted",
					"more_info_url"};
		} else {
			return null;
		}

	}

	@Override
	public String getLocalCoverUrl() {

		String url = null;

		try {
			// Returns a cover URL only when the list uses a StackListAdapter; otherwise a cast
			// failure leaves it null.
			url = ((StackListAdapter) getListView().getAdapter()).getLocalBannerCoverUrl(this);
		} catch (ClassCastException castException) {
		}
		return url;
	}
	
	@Override
	public int getInsertedBookCount() {
		// Reports -1 when no books were inserted from a banner.
		if(mCurrentCountOfInsertedBooks > 0){
			return mCurrentCountOfInsertedBooks;
		}
		return -1;
	}

	@Override
	public void collapse(Cursor cursor) {
		
		boolean loadList = true;
		boolean makePartialRequest = false;
		
		// An empty cursor, or a first row with no UUID, only logs; the list is not shown.
		if (!cursor.moveToFirst() || getUuid(cursor) == null) {
			makePartialRequest = true;
			loadList = false;
		} else if (cursor.getCount() == 1) {
			if(mForwardDrilling){
				mStackListAdapter.swapCursor(cursor);
				AbsListView lv = getListView();
				lv.performItemClick(null, 0, lv.getAdapter().getItemId(0));
			}
			else{
				if(mCurrentType != orderedTypes[0]){
					getActivity().onBackPressed();
				}
				else{
					toggleWebView(true);
				}
			}
			
			loadList = false;
		} 
		
		if(makePartialRequest){
			DHLog.d(TAG, "makePartialRequest set to true, which is not yet implemented.");
		}
		
		else if(loadList){
			mStackListAdapter.swapCursor(cursor);
			toggleListView(true);
			// Forward drilling turns on once a list shows, so later one-item levels are clicked
			// through.
			mForwardDrilling = true;
			// The section indexer is rebuilt on whichever view class matches the layout setting.
			if(mUseListLayout){
				((TreeListView)getListView()).rebuildSectionIndexer();
			} else{
				((TreeGridView)getListView()).rebuildSectionIndexer();
			}
		}

	}
	
	@Override
	public String getUriPrefix() {
		return "";
	}

	@Override
	public String getPrefKey() {
		return "";
	}
	
	/**
	 * Its public annotated methods can be called from page script. Changes to the list and tabs go
	 * through the Handler, while the analytics views are sent on the calling thread.
	 */
	private final class BannersJSInterface {

		Handler mHandler;

		BannersJSInterface(Handler handler) {
			mHandler = handler;
		}

		private void openBooks(String bookUUIDs) {

			Message message = mHandler.obtainMessage();
			message.what = UPDATE_LIST_VIEW;
			message.obj = bookUUIDs;
			mHandler.sendMessage(message);
		}

		@JavascriptInterface
		@SuppressWarnings("UnusedDeclaration")
		public void handleBannerClick(String bookUUIDs, String bannerTrackingId) {
			openBooks(bookUUIDs);
			// The analytics path ends with the banner tracking id given by the page.
			mAnalyticsWrapper.sendView("/main/Store/Featured/Banner/" + bannerTrackingId);
		}

		@JavascriptInterface
		@SuppressWarnings("UnusedDeclaration")
		public void handleNewBookClick(String bookUUIDs) {
			openBooks(bookUUIDs);
			mAnalyticsWrapper.sendView("/main/Store/Featured/New/" + bookUUIDs);
		}

		@JavascriptInterface
		@SuppressWarnings("UnusedDeclaration")
		public void handleNewMoreClick() {

			Message message = mHandler.obtainMessage();
			message.what = SWITCH_TO_NEW_TAB;
			mHandler.sendMessage(message);
			mAnalyticsWrapper.sendView("/main/Store/Featured/New/More");
		}

		@JavascriptInterface
		@SuppressWarnings("UnusedDeclaration")
		public void handleFeaturedBookClick(String bookUUIDs) {
			openBooks(bookUUIDs);
			mAnalyticsWrapper.sendView("/main/Store/Featured/Featured/" + bookUUIDs);
		}

		@JavascriptInterface
		@SuppressWarnings("UnusedDeclaration")
		public void handleFeaturedMoreClick(String bookUUIDs) {
			openBooks(bookUUIDs);
			mAnalyticsWrapper.sendView("/main/Store/Featured/Featured/More");
		}

		@JavascriptInterface
		@SuppressWarnings("UnusedDeclaration")
		public void handleTargetClick(String targetURLString, String bannerTrackingId) {
			// Opens the given URL in an external browsable activity. Clearing the component and
			// selector leaves the intent matched only by action, category and data.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(targetURLString));
			intent.addCategory(Intent.CATEGORY_BROWSABLE);
			intent.setComponent(null);
			intent.setSelector(null);
			getActivity().startActivity(intent);
			mAnalyticsWrapper.sendView("/main/Store/Featured/Banner/" + bannerTrackingId);
		}

	}

	/**
	 * Used when a banner holds more than 25 books; it builds selections for every level so the
	 * list can open as a tree.
	 */
	private class getBookAncestryTask extends AsyncTask<String[], Void, Boolean> {
		
		@Override
		protected Boolean doInBackground(String[]... uuids) {
			
			// The result maps "volumes", "series" and "brands" to sets of ancestor UUIDs; null
			// means no tree is shown.
			HashMap<String, HashSet<String>> ancestors = BookContentProvider.getFullAncestryForBooks(
					getActivity().getContentResolver(), (String[]) uuids[0]);

			if (ancestors != null) {

				setSelectionArgs("books", (String[]) uuids[0]);

				String[] volumes = null;
				String[] series = null;
				String[] brands = null;

				// Each level's UUID set becomes an args array. If any level is absent, the lookup
				// throws, which is logged with the first and last book UUIDs and returns false.
				try {
					volumes = new String[ancestors.get("volumes").size()];
					setSelectionArgs("volumes", ancestors.get("volumes")
							.toArray(volumes));
					
					series = new String[ancestors.get("series").size()];
					setSelectionArgs("series", ancestors.get("series")
							.toArray(series));
					
					brands = new String[ancestors.get("brands").size()];
					setSelectionArgs("brands", ancestors.get("brands")
							.toArray(brands));
				} catch (NullPointerException nullPointer) {
					DHLog.w(TAG, String.format("Error getting book ancestry from banner starting with book %s and ending with book %s", (String) uuids[0][0], (String) uuids[0][uuids[0].length - 1]));
					return false;
				}

				// Each IN clause is sized to its level's array, so args and placeholders line up
				// per type; for example, 30 books in 4 volumes give clauses of 30 and 4.
				setSelection("books",
						BookContentProvider.whereInClauseForColumn(
								BookContract.UserData.getQualifiedColumn("user_data_book_uuid"),
								((String[]) uuids[0]).length));
				setSelection("volumes",
						BookContentProvider.whereInClauseForColumn(
								BookContract.Volumes.getQualifiedColumn("volume_uuid"),
								volumes.length));
				
				setSelection("series",
						BookContentProvider.whereInClauseForColumn(
								BookContract.Series.getQualifiedColumn("series_uuid"),
								series.length));
				
				setSelection("brands",
						BookContentProvider.whereInClauseForColumn(
								BookContract.Brands.getQualifiedColumn("brand_uuid"),
								brands.length));

			}

			return ancestors != null;
		}

		@Override
		protected void onPostExecute(Boolean displayBooks) {

			// Only a successful ancestry lookup replaces the page with the tree, with forward
			// drilling on.
			if (displayBooks) {
				setForwardDrilling(true);
				toggleWebView(false);
				if(!CompatibilityManager.isLargeScreenDevice(getActivity())){
					BannersFragment.this.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
				}
				forceTree();

			}
		}

	}
}
