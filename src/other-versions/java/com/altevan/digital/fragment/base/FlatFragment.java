/*
 * Base fragment that shows a book collection as a list or a grid, filled by a CursorLoader that
 * queries a content URI. onCreate reads the URI from the arguments and restores the saved position
 * and menu flag. onCreateView picks list or grid layouts from a user setting, and getListView
 * later uses that same flag to look up R.id.list or R.id.grid. onStart wires the listeners and
 * context menu, then calls initializeLoaderState; by default that builds a new adapter and
 * restarts loader 1, whose cursor onLoadFinished swaps in. The long-press menu picks which book
 * actions to show from cursor columns and the download or purchase state, then carries out the
 * chosen one.
 */
package com.altevan.digital.fragment.base;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.altevan.DHApplication;
import com.altevan.IABUtil.IabHelper;
import com.altevan.digital.R;
import com.altevan.digital.activity.BaseActivity;
import com.altevan.digital.activity.BookshelfActivity;
import com.altevan.digital.activity.SearchActivity;
import com.altevan.digital.adapter.StackListAdapter;
import com.altevan.digital.auth.AuthManager;
import com.altevan.digital.auth.AuthenticatorActivity;
import com.altevan.digital.net.DungeonHTTPClient;
import com.altevan.digital.provider.BookContentProvider;
import com.altevan.digital.receiver.BookDownloadCancelReceiver;
import com.altevan.digital.service.BookDownloadService;
import com.altevan.digital.settings.SettingsUtils;
import com.altevan.digital.ui.BookButton;
import com.altevan.digital.ui.StackItemClickListener;
import com.altevan.digital.util.AnalyticsWrapper;
import com.altevan.digital.util.BookListUtils;
import com.altevan.digital.util.DHLog;
import com.altevan.digital.util.FileManager;
import com.altevan.digital.util.OptionsItemManager;

import org.apache.commons.lang3.StringUtils;

public abstract class FlatFragment extends Fragment
		implements LoaderManager.LoaderCallbacks<Cursor> {
	public final static String TAG = "AlteVan.FlatFragment";

	/**
	 * Bundle keys. Position and menu flag go into saved state and are read back in restoreState.
	 * The URI key is read from the fragment arguments in handleArgs and is also written into saved
	 * state.
	 */
	public static final String PARAM_LIST_POSITION = "list_position";
	public static final String PARAM_LIST_TITLE = "title";
	public static final String PARAM_LIST_URI = "uri";
	public static final String PARAM_HAS_MENU = "has_menu";

	// The loader's unique id. Loader ids are specific to the Activity or
	// Fragment in which they reside.
	public static final int LIST_LOADER_ID = 1;
	/**
	 * Index of the first visible row. It is captured in onPause and reapplied with setSelection
	 * when the list gains focus. It starts at 0 unless saved state supplies a value.
	 */
	protected int mListPosition = 0;

	/**
	 * Content URI that onCreateLoader queries; it stays null until handleArgs or setUri supplies
	 * one.
	 */
	protected Uri mUri;

	/**
	 * Replaced by a fresh adapter on every restartLoader call. The loader callbacks swap cursors
	 * into it, so they rely on restartLoader having run first.
	 */
	protected StackListAdapter mStackListAdapter;

	protected AnalyticsWrapper mAnalyticsWrapper;
	protected String mTrackingFragmentName;

	// Display options
	protected boolean mUseListLayout = false;
	protected int mListLayoutResource;
	protected int mListEntryLayoutResource;
	/**
	 * Mirrors the last setHasOptionsMenu value, so it can be saved under PARAM_HAS_MENU and
	 * reapplied in onActivityCreated.
	 */
	protected boolean mHasMenu = false;


	public FlatFragment() {
		super();
	}

	public abstract String[] getProjection();

	public abstract StackListAdapter createCursorAdapter();

	public abstract String[] getCursorFrom();

	/**
	 * Default target view ids, in order: cover, title, page count, downloading indicator, new
	 * marker and action button. Subclasses may override this.
	 */
	public int[] getCursorTo() {
		return new int[] { R.id.cover_entry, R.id.book_title,
				R.id.book_page_count, R.id.downloading, R.id.new_marker,
				R.id.action_button };
	}

	public abstract String getStackSortKey();

	public String getLocalCoverUrl() {
		// must be implemented by subclasses that might not
		// have null branch cover images in the database
		return null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The application object must be a DHApplication, or this cast throws.
		mAnalyticsWrapper = ((DHApplication) getActivity().getApplication()).getAnalyticsWrapper();

		Bundle currentArguments = this.getArguments();
		if (currentArguments != null) {
			handleArgs(currentArguments);
		} 
		// Runs on every creation; with a null bundle the field defaults stay as they are.
		restoreState(savedInstanceState);

		// getTag() must not be null, so the fragment has to be added with a tag. Spaces are
		// stripped, so a tag "My Books" is tracked as "MyBooks".
		mTrackingFragmentName = this.getTag().replace(" ", "");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Read again each time the view is created, so a changed setting applies on the next
		// rebuild. getListView and setListAdapterOnView both rely on this flag matching the
		// inflated layout.
		mUseListLayout = SettingsUtils.useListLayout(getActivity());

 		// Set the appropriate layout resources for the selected view type.
		if (mUseListLayout) {
			mListLayoutResource = R.layout.book_list_fragment;
			mListEntryLayoutResource = R.layout.book_list_entry;
		} else {
			mListLayoutResource = R.layout.book_grid_fragment;
			mListEntryLayoutResource = R.layout.book_grid_entry;
		}
		
		// Passing false leaves attaching to the fragment manager, which adds the returned view
		// itself.
		View v = inflater.inflate(mListLayoutResource, container, false);
		
		return v;
	}

	@Override
	public void setHasOptionsMenu(boolean hasMenu) {
		super.setHasOptionsMenu(hasMenu);
		// Records the flag so it survives recreation through onSaveInstanceState.
		mHasMenu = hasMenu;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Reapplies the flag, which restoreState may have loaded from saved state, now that the
		// activity exists.
		setHasOptionsMenu(mHasMenu);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Null when there is no view yet or the layout lacks the expected list or grid id; in that
		// case only the loader setup below runs.
		AbsListView absListView = getListView();
		if (absListView != null) {

			View emptyView = getView().findViewById(R.id.empty);
			if (emptyView != null) {
				absListView.setEmptyView(emptyView);
			}

			// Text filtering is only enabled when the user enters
			// into text-entry mode (which currently never happens for these
			// lists). If there's no text filter for these lists, it's not
			// necessary to enable filtering here. Setting it to false
			// speeds things up.
			absListView.setTextFilterEnabled(false);

			// Set the list click listener
			absListView.setOnItemClickListener(getItemClickListener());

			// On gaining focus, the listener forces a reload only if the loader is already
			// started, and scrolls back to the stored position. On the bookshelf screen it also
			// asks for a collection sync.
			absListView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						// Ensure data and book metadata is up to date
						Loader<Cursor> listLoader = getLoaderManager().getLoader(LIST_LOADER_ID);
						if (listLoader != null && listLoader.isStarted()) {
							listLoader.forceLoad();
						}


						// Restore the list position to the correct value
						((AbsListView) v).setSelection(getCurrentListPosition());


               			// The sync is requested only when the collection is empty and no sync is
               			// already running, so repeated focus changes do not stack requests.
               			if (getActivity() instanceof BookshelfActivity) {
							BookshelfActivity activity = ((BookshelfActivity) getActivity());
	               			if (BookListUtils.isCollectionEmpty(activity) &&
	               				!activity.isSyncing()) {
	               				activity.syncRequest("com.altevan.digital.ACTION_SYNC_COLLECTION", null);
	               			}

	               		}
					}
				}
			});

			// Long presses on rows then reach onCreateContextMenu with an AdapterContextMenuInfo.
			registerForContextMenu(absListView);
		}

		// Loader setup comes last, once the list view and its listeners exist. Subclasses override
		// initializeLoaderState to choose a URI before loading.
		initializeLoaderState();
	}

	@Override
	public void onResume() {
		super.onResume();

		// The cast throws if the host is not an AppCompatActivity. Only BaseActivity and
		// SearchActivity hosts record a view event.
		AppCompatActivity activity = (AppCompatActivity) getActivity();
		if (activity instanceof BaseActivity) {
			((BaseActivity) getActivity()).trackFragmentView(mTrackingFragmentName);
		} else if (activity instanceof SearchActivity) {
			((SearchActivity) getActivity()).trackFragmentView(mTrackingFragmentName);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		AbsListView absListView = getListView();
		if (absListView != null) {
			// Scrolling is stopped before the first visible position is read and stored for later
			// restoring.
			stopFling();
			int currentItemPos = absListView.getFirstVisiblePosition();
			setListPosition(currentItemPos);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Position and menu flag are saved only while the view exists; otherwise restoreState
		// keeps its defaults.
		AbsListView absListView = getListView();
		if (absListView != null) {
			outState.putInt(PARAM_LIST_POSITION,
					absListView.getFirstVisiblePosition());
			outState.putBoolean(PARAM_HAS_MENU, mHasMenu);
		}

		if (mUri != null) {
			outState.putString(PARAM_LIST_URI, mUri.toString());
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// Menu info of another type is logged and leaves info null, so no menu is built.
		AdapterView.AdapterContextMenuInfo info = null; 
		try {
			info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		} catch (ClassCastException e) {
			DHLog.e(TAG, "Failed to cast ContextMenuInfo to AdapterContextMenuInfo",
					e, getActivity());
		}

		if (info != null) {
			int position = info.position;
			// The item is cast to Cursor and read by column name. The projection must therefore
			// include title, price, is_geo_restricted, is_downloaded, is_owned and book_uuid.
			Cursor cursor = (Cursor) getListView().getAdapter().getItem(
					position);
			if (cursor != null) {
				String bookTitle = cursor.getString(cursor.getColumnIndex("title"));
				float bookPrice = cursor.getFloat(cursor.getColumnIndex("price"));
				boolean isGeoRestricted = cursor.getInt(cursor.getColumnIndex("is_geo_restricted")) > 0;

				menu.setHeaderTitle(bookTitle);
				MenuInflater menuInflater = getActivity().getMenuInflater();
				menuInflater.inflate(R.menu.book_context_menu, menu);

				// Enable or disable menu items depending on book availability
				boolean isDownloaded = cursor.getInt(cursor
						.getColumnIndex("is_downloaded")) > 0;
				boolean isOwned = cursor.getInt(cursor
						.getColumnIndex("is_owned")) > 0;
				String bookUuid = cursor.getString(cursor
						.getColumnIndex("book_uuid"));

				boolean isDownloading = BookListUtils.isBookCurrentlyDownloading(
						getActivity(), bookUuid);
				boolean isProcessingPurchase = BookListUtils.isBookPurchasing(
						getActivity(), bookUuid);

				// Visibility is decided in two steps. First comes local state, where downloaded
				// wins over downloading, which wins over owned. Then an unowned book that is not
				// downloaded, downloading, geo-restricted or mid-purchase gets a Purchase or Free
				// option.
				boolean showArchive = false;
				boolean showDownload = false;
				boolean showCancel = false;
				boolean showRead = false;
				boolean showPurchase = false;
				boolean showFree = false;

				if (isDownloaded) {
					showArchive = true;
					showRead = true;
				} else if (isDownloading) {
					showCancel = true;
				} else if (isOwned) {
					showDownload = true;
				}

				if (!isOwned && !isDownloaded && !isDownloading
						&& !isGeoRestricted && !isProcessingPurchase) {
					// A non-zero price shows Purchase with the price appended: a title "Buy" with
					// price 2.5 becomes "Buy ($2.50)". A zero price shows Free instead.
					if (bookPrice != 0) {
						showPurchase = true;
						MenuItem purchase = menu.findItem(R.id.purchase);
						String newPurchaseTitle = String.format("%s ($%.2f)", purchase.getTitle(), bookPrice);
						purchase.setTitle(newPurchaseTitle);
					} else {
						showFree = true;
						showDownload = false;
					}
				}

				menu.findItem(R.id.archive).setVisible(showArchive);
				menu.findItem(R.id.download).setVisible(showDownload);
				menu.findItem(R.id.cancel_download).setVisible(showCancel);
				menu.findItem(R.id.read).setVisible(showRead);
				menu.findItem(R.id.purchase).setVisible(showPurchase);
				menu.findItem(R.id.free).setVisible(showFree);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = null;
		try {
			info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		} catch (ClassCastException e) {
			DHLog.e(TAG, "Failed to cast ContextMenuInfo to AdapterContextMenuInfo!",
					e, getActivity());
		}

		if (info != null) {

			int position = info.position;
			// The row is read again at the long-pressed position, because the menu info carries
			// only the position.
			Cursor cursor = (Cursor) getListView().getAdapter().getItem(
					position);

			if (cursor != null) {

				String bookUuid = cursor.getString(cursor
						.getColumnIndex("book_uuid"));
				String bookTitle = cursor.getString(cursor
						.getColumnIndex("title"));

				int id = item.getItemId();
	
				// Free needs sign-in. A signed-out user is sent to login with a toast, and the
				// event counts as handled.
				if (id == R.id.free
					&& !AuthManager.getInstance(getActivity()).isSignedIn()) {
					Intent loginActivity = new Intent(getActivity(), AuthenticatorActivity.class);
					getActivity().startActivity(loginActivity);
					Toast.makeText(getActivity(), R.string.free_login, Toast.LENGTH_LONG).show();
					return true;
				} else if (id == R.id.download
					  || id == R.id.free && AuthManager.getInstance(getActivity()).isSignedIn()) {

					// Download and signed-in Free share this path. It stops with a toast when
					// there is no network or the preferred Wi-Fi condition fails. Otherwise it
					// marks books with price 0 or less as owned before queuing the download.
					if (!DungeonHTTPClient.isConnected(getActivity())) {
						Toast.makeText(getActivity(), getString(R.string.network_unavailable), Toast.LENGTH_LONG).show();
						return true;
					}

					if (!DungeonHTTPClient.isWiFiModeOnAndConnected(getActivity())) {
						Toast.makeText(getActivity(), getString(R.string.preferred_network_unavailable), Toast.LENGTH_LONG).show();
						return true;
					}

					int price = cursor.getInt(cursor.getColumnIndex("price"));

					if (price <= 0) {
						BookContentProvider.markBookAsOwned(getActivity()
							.getContentResolver(), bookUuid);
					}

					BookDownloadService.enqueueDownload(getActivity(), bookUuid, bookTitle);
					return true;
				} else if (id == R.id.cancel_download) {
					// Cancelling goes through a broadcast to BookDownloadCancelReceiver that
					// carries the book uuid.
					Intent intent = new Intent(getActivity(),
								BookDownloadCancelReceiver.class);
					intent.setAction("com.altevan.digital.ACTION_CANCEL_BOOK_DOWNLOAD");
					intent.putExtra("cancel_book_uuid", bookUuid);
					getActivity().sendBroadcast(intent);
					return true;
				} else if (id == R.id.archive) {
					FileManager.getInstance(getActivity()).archiveBook(
							bookUuid);
					return true;
				} else if (id == R.id.details) {
					OptionsItemManager.startBookDetailActivity(getActivity(),
							bookUuid);
					return true;
				} else if (id == R.id.read) {
					OptionsItemManager.startReaderActivity(getActivity(),
							bookUuid, null);
					return true;
				} else if (id == R.id.purchase) {

					// A purchase may be made if only the user has
					// connectivity. The context menu option was enabled
					// because they had it last time.
					if (!DungeonHTTPClient.isConnected(getActivity())) {
						Toast.makeText(getActivity(), getString(R.string.network_unavailable), Toast.LENGTH_LONG).show();
						return true;
					}

					// The user is not logged in.
					if (!AuthManager.getInstance(getActivity()).isSignedIn()) {
						startActivity(new Intent(getActivity(), AuthenticatorActivity.class));
						Toast.makeText(getActivity(), "Please log in to make a purchase!", Toast.LENGTH_LONG).show();
						return true;
					}

					// The host activity must implement IabHelper.Purchaser or this cast throws.
					// The button passed is the first view with id action_button found in the
					// activity.
					IabHelper.Purchaser purchaser = (IabHelper.Purchaser) getActivity();
					BookButton purchaseButton = (BookButton) getActivity().findViewById(R.id.action_button);
					purchaser.tryPurchase(bookUuid, purchaseButton);

					return true;
				}
			} else {
				return false;
			}
		}

		// Returning false lets other handlers process the item. This happens when the menu info or
		// cursor is missing or the item id matches no branch.
		return false;
	}

	public AdapterView.OnItemClickListener getItemClickListener() {
		// Each call creates a new listener bound to this fragment; subclasses may supply their
		// own.
		return new StackItemClickListener(this);
	}

	public void restartLoader() {
		// Builds a fresh adapter, attaches it to the current list or grid, then restarts loader 1.
		// onCreateLoader then queries with whatever mUri holds, so set the URI before calling
		// this.
		mStackListAdapter = createCursorAdapter();

		// Set the list adapter for the ListView
		setListAdapterOnView(mStackListAdapter);

		// Initiate the request to a cursor loader
		getLoaderManager().restartLoader(LIST_LOADER_ID, null, this);
	}

	protected void initializeLoaderState() {
		restartLoader();
	}

	protected void restoreState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// The fallbacks are the current field values, so a missing key keeps them.
			mListPosition = savedInstanceState.getInt(PARAM_LIST_POSITION,
					mListPosition);
			mHasMenu = savedInstanceState.getBoolean(PARAM_HAS_MENU, mHasMenu);
		} 
	}

	protected void handleArgs(Bundle currentArguments) {
		String listUriText = currentArguments.getString(PARAM_LIST_URI);
		// A null or empty string leaves mUri untouched.
		if (!StringUtils.isEmpty(listUriText)) {
			setUri(Uri.parse(listUriText));
		}
	}

	public AbsListView getListView() {
		AbsListView listView = null;

		// Null before onCreateView and after the view is destroyed.
		View baseView = getView();
		if (baseView != null) {
			if (mUseListLayout) {
				listView = (AbsListView) baseView.findViewById(R.id.list);
			} else {
				listView = (AbsListView) baseView.findViewById(R.id.grid);
			}
		}

		return listView;
	}

	protected void setListAdapterOnView(StackListAdapter stackListAdapter) {
		// The cast follows the layout chosen in onCreateView, so R.id.list must be a ListView and
		// R.id.grid a GridView.
		if (mUseListLayout) {
			ListView listView = (ListView) getListView();
			if (listView != null) {
				listView.setAdapter(stackListAdapter);
			}
		} else {
			GridView gridView = (GridView) getListView();
			if (gridView != null) {
				gridView.setAdapter(stackListAdapter);
			}
		}
	}


	/*
	 * Alter the *_empty_text view's text in your subclass by overriding
	 * this method.
	 */
	protected void setEmptyText(int textResource) {
		// Needs the view to exist. A layout without empty_text is skipped quietly.
		TextView emptyTextView = (TextView) getView().findViewById(R.id.empty_text);
		if (emptyTextView != null) {
			emptyTextView.setText(getString(textResource));
		}
	}

	/**
	 * Appends the appendix in double quotes: resource text T and appendix cats give T "cats".
	 */
	protected void setEmptyText(int textResource, String appendix) {
		TextView emptyTextView = (TextView) getView().findViewById(R.id.empty_text);
		if (emptyTextView != null) {
			emptyTextView.setText(getString(textResource) + " \"" + appendix + "\"");
		}
	}

	/**
	 * True hides the loading view and shows the empty view, and false does the reverse. Both views
	 * must exist in the layout once the view is present.
	 */
	public void toggleListView(boolean isEmpty) {
		View baseView = getView();
		if (baseView != null) {
			View loadingView = baseView.findViewById(R.id.loading);
			View emptyView = baseView.findViewById(R.id.empty);
			if (isEmpty) {
				loadingView.setVisibility(View.GONE);
				emptyView.setVisibility(View.VISIBLE);
			} else {
				loadingView.setVisibility(View.VISIBLE);
				emptyView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Reports whether a load is still shown as pending; it returns false when there is no view.
	 */
	public boolean isLoadingViewVisible() {
		View baseView = getView();
		return baseView != null
				&& baseView.findViewById(R.id.loading).getVisibility() == View.VISIBLE;
	}

	/*****************************************
	 *** Loader Callback methods
	 *****************************************/
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Creates a new loader after the restartLoader() call
		return new CursorLoader(getActivity(), getUri(), getProjection(), null,
				null, getStackSortKey());
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		toggleListView(true); // if this is empty it indicates that the
							  // list has no entries
		mStackListAdapter.swapCursor(cursor);
		// After the loading indicator is hidden, the list's setEmptyView from onStart decides
		// whether the empty view appears. On SearchActivity the empty text names the query.
		FragmentActivity activity = getActivity();
		if (activity instanceof SearchActivity) {
			setEmptyText(R.string.no_search_results, ((SearchActivity) activity).getmSearchQuery());
		} else {
			setEmptyText(R.string.empty_booklist);
		}

		if (activity instanceof BaseActivity) {
			((BaseActivity) activity).disableNavigateUp();
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Loader must hang on to something until next onLoadFinished, which
		// will swap in the new cursor.
		mStackListAdapter.swapCursor(null);
	}

	public int getCurrentListPosition() {
		return mListPosition;
	}

	public void setListPosition(int listPosition) {
		mListPosition = listPosition;
	}

	/**
	 * Scrolls to the top, then cancels any scroll in progress. The view must exist.
	 */
	public void resetView() {
		AbsListView listView = getListView();

		listView.setSelection(0);
		stopFling();
	}

	public Uri getUri() {
		return mUri;
	}

	public void setUri(Uri currentUri) {
		this.mUri = currentUri;
	}
	

	public void stopFling() {
		// The down time and the event time are both the current uptime, and the event has zero
		// coordinates and no meta state.
		long now = SystemClock.uptimeMillis();
		// Stop the list in its tracks.
		MotionEvent cancel = MotionEvent.obtain(now, now,
				MotionEvent.ACTION_CANCEL, 0, 0, 0);
		// getListView() must return a list here; callers invoke this only while the view exists.
		getListView().dispatchTouchEvent(cancel);
	}

	public StackListAdapter getAdapter() {
		return mStackListAdapter;
	}
}
