package com.altevan.digital.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altevan.digital.R;
import com.altevan.digital.auth.AuthManager;
import com.altevan.digital.beans.StackBean;
import com.altevan.digital.net.DungeonHTTPClient;
import com.altevan.digital.settings.SettingsUtils;
import com.altevan.digital.util.BookListUtils;
import com.altevan.digital.util.DHLog;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;

/**
 * List adapter that provides a set of StackBeans from a remote source for display.
 */
public class RemoteSearchAdapter<T extends StackBean> extends ArrayAdapter<T> {
    public static final String TAG = "altevan.RemoteSearchAdapter";

    /**
     * The remote search query.
     */
    private String mQuery;

    /**
     * The object type the data represents.
     */
    private String mType;

    /**
     * The UUID of the subtree to search in, or null.
     */
    private String mSubtreeUuid;

    /**
     * The context used to retrieve data.
     */
    private Context mContext;

    /**
     * Resource containing the xml layout for the list.
     */
    private int mResource;

    /**
     * Inflater to help inflate xml layouts.
     */
    private LayoutInflater mInflater;


    /**
     * JSON key constants.
     */
    public String nameKey = "name";
    public String uuidKey = "uuid";
    public String etagKey = "etag";

    /**
     * Build the adapter with a remote search.
     *
     * @param context     The application context.
     * @param resource    The resource.
     * @param query       The string query.
     * @param type        The type of query string search to perform.
     * @param subtreeUuid The UUID of the subtree to search in, or null.
     */
    public RemoteSearchAdapter(Context context, int resource, String query, String type,
                               String subtreeUuid) {
        // The adapter starts empty. Each construction launches its own network search, and the
        // results are appended when the task finishes.
        super(context, resource);
        mContext = context;
        mQuery = query;
        mType = type;
        mSubtreeUuid = subtreeUuid;
        mResource = resource;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        new AsyncSearchTask().execute();
    }

    /**
     * Build the adapter with a remote search of brands.
     *
     * @param context  The application context.
     * @param resource The resource.
     * @param query    The string query.
     */
    public RemoteSearchAdapter(Context context, int resource, String query) {
        // This defaults to a brand search across the whole catalog, with no subtree.
        this(context, resource, query, "brands", null);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView;
        ViewHolder holder;
        StackBean entry = getItem(position);

        if (convertView == null) {
            // inflate a new view and setup the view holder for future use
            rowView = mInflater.inflate(mResource, parent, false);

            holder = new ViewHolder();
            holder.coverEntry = (ImageView) rowView.findViewById(R.id.cover_entry);
            holder.newMarker = (ImageView) rowView.findViewById(R.id.new_marker);
            holder.downloading = (LinearLayout) rowView.findViewById(R.id.downloading);
            holder.bookTitle = (TextView) rowView.findViewById(R.id.book_title);
            holder.bookPageCount = (TextView) rowView.findViewById(R.id.book_page_count);
            rowView.setTag(holder);
        }
        else {
            // load up the view holder from cache
            holder = (ViewHolder) convertView.getTag();
            rowView = convertView;
        }

        holder.bookTitle.setText(entry.getName());
        // Remote rows never show the new marker or the downloading view, and the page count is
        // left untouched.
        holder.newMarker.setVisibility(View.INVISIBLE);
        holder.downloading.setVisibility(View.INVISIBLE);

        String coverURL = entry.getCoverImage();
        // use Picasso to load images..
        Picasso.with(mContext).load(coverURL).placeholder(R.drawable.loading_cover).fit().
                into(holder.coverEntry);
        return rowView;
    }

    private class AsyncSearchTask extends AsyncTask<Void, Void, List<T>> {

        @Override
        protected List<T> doInBackground(Void... params) {

            DungeonHTTPClient dungeonClient = new DungeonHTTPClient(
                    SettingsUtils.getUserAgent(mContext),
                    AuthManager.getInstance(mContext),
                    mContext);
            HttpResponse searchResponse = null;
            List<T> entries = new ArrayList<T>();

            try {
                // Only an encoding failure is caught here. It leaves the response null, and the
                // search then yields an empty list.
                searchResponse = dungeonClient.getRemoteSearchResults(mType, mSubtreeUuid, mQuery);
            }
            catch (UnsupportedEncodingException e) {
                DHLog.e(TAG, String.format("could not search for %s",
                        mQuery), e, mContext);
            }
            if (searchResponse != null) {
                InputStream data;
                StatusLine status = searchResponse.getStatusLine();
                // Any status other than 200 is logged, and the search yields an empty list.
                if (status.getStatusCode() == 200) {
                    HttpEntity responseEntity = searchResponse.getEntity();
                    if (responseEntity != null) {
                        try {
                            data = responseEntity.getContent();
                            // This assumes the parser returns an ArrayList whose elements are of
                            // type T.
                            ArrayList<T> responseBeans =
                                    (ArrayList<T>) BookListUtils.parseHierarchicalCatalog(
                                            mContext, data, mType);
                            entries = responseBeans;
                        }
                        catch (IOException e) {
                            DHLog.e(TAG, "Error getting content", e, mContext);
                        }
                    }
                    else {
                        DHLog.e(TAG, "The response contained a null entity!", mContext);
                    }
                }
                else {
                    DHLog.e(TAG, String.format("The server returned an %s search response!",
                            status.toString()), mContext);
                }
            }
            // a subtree search returns the children of the single parent entry
            return mSubtreeUuid != null && !entries.isEmpty()
                    ? (List<T>) (List) entries.get(0).getChildren() : entries;
        }

        @Override
        protected void onPostExecute(List<T> beanList) {
            // This runs on the main thread. An empty list adds nothing.
            addAll(beanList);
        }
    }

    static class ViewHolder {
        ImageView coverEntry;
        TextView bookTitle;
        TextView bookPageCount;
        ImageView newMarker;
        LinearLayout downloading;
        String coverURL;
    }
}
