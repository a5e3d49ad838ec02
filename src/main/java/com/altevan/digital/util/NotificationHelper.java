/*
 * Builds, posts, updates and cancels book download notifications. All notifications share one int
 * id and are told apart by a string tag, the book uuid passed as notificationId, so each book has
 * at most one notification at a time. One NotificationCompat builder serves the helper for its
 * whole life: each show or update call sets fields on it and posts the result, and any field a
 * call does not set keeps the value from the previous call. Large icons come from the book's cover
 * file, scaled and cropped to a square, and only the last book's icon is kept in memory. Pending
 * intents for the detail screen, the reader and download cancellation are built per book.
 */
package com.altevan.digital.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.core.app.NotificationCompat;

import com.altevan.digital.R;
import com.altevan.digital.activity.BookDetailActivity;
import com.altevan.digital.activity.ReaderActivity;
import com.altevan.digital.provider.BookContract;
import com.altevan.digital.receiver.BookDownloadCancelReceiver;

import app.util.AppLogger;
import app.util.FileManager;

import java.util.HashMap;

/**
 * Builds and shows the book download notifications
 * 
 */
public class NotificationHelper {
    
    // Debugging support
    private static final String TAG = "AlteVan.NotificationHelper";
    
    /**
     * Suffix that getBookReaderPendingIntent appends to the book uuid to form the reader intent's
     * action.
     */
    private static final String READER_INTENT_ACTION = "_Altevan_Reader_Notification";
    
    // Context passed to our class
    private Context mContext;
    /**
     * Supplies the cover file paths that getLargeIcon decodes.
     */
    private FileManager mFileManager;
    private NotificationManager mNotificationManager;
    /**
     * Holds the pending intent most recently built by getBookDetailPendingIntent; each call
     * overwrites it.
     */
    private PendingIntent mBookDetailPendingIntent;
    /**
     * Holds the pending intent most recently built by getBookDownloadCancelIntent; each call
     * overwrites it.
     */
    private PendingIntent mBookDownloadCancelIntent;
    /**
     * Shared by every show and update method, so a field set in one call stays set until a later
     * call changes it; for example, a progress bar stays until setProgress(0, 0, false) clears it.
     */
    private NotificationCompat.Builder mBuilder;
    
    // Cached versions of the large icon for a notification
    private final HashMap<String, Bitmap> mLargeIcon = new HashMap<String, Bitmap>();
    
    // Unique int we consider our "Dark Horse" notification
    private final static int UNIQUE_NOTIFICATION_ID = 3311987;
    
    // Used for making sure Android knows our intent is distinct (otherwise Android
    // may take an extra intent and use that for the content intent)
    private static int mIntentCount;
    
    /**
     * The system service and the pending intents use the application context, so they do not keep
     * the passed activity alive; the builder is made from the context as passed.
     */
    public NotificationHelper(Context context) {
        try {
            mContext = context.getApplicationContext();
            mFileManager = FileManager.getInstance();
            mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            
            mBuilder = new NotificationCompat.Builder(context);
            
        } catch (NullPointerException e) {
            AppLogger.error(TAG, "NotificationHelper was passed a null context!");
        }
    }
    
    /**
     * Sets the fields that every notification here needs on the shared builder, then returns that
     * same builder so callers can chain their own flags before build.
     */
    private NotificationCompat.Builder getNotificationBuilder(String ticker, String notificationTitle, String notificationText,
            PendingIntent pendingContentIntent, PendingIntent pendingDeleteIntent, int drawableIcon, 
            Bitmap largeIcon) {
        mBuilder
            .setContentTitle(notificationTitle)
            .setContentText(notificationText)
            .setContentIntent(pendingContentIntent)
            .setWhen(System.currentTimeMillis())
            .setDeleteIntent(pendingDeleteIntent)
            .setTicker(ticker)
            .setSmallIcon(drawableIcon)
            .setLargeIcon(largeIcon);
        
        return mBuilder;
    }
    
    public Notification showBookDownloadNotification( 
            String notificationId, String ticker, String notificationTitle, 
            String notificationText, PendingIntent pendingContentIntent) {
        // Uses the system download icon, attaches the cancel intent as the delete intent, and
        // marks the notification ongoing so it cannot be swiped away while the download runs.
        Notification notification = getNotificationBuilder(ticker, notificationTitle, notificationText, 
                pendingContentIntent, getBookDownloadCancelIntent(notificationId), 
                android.R.drawable.stat_sys_download,
                getLargeIcon(notificationId))
                .setOngoing(true)
                .build();
        
        displayNotification(notification, notificationId);
        
        return notification;
    }
    
    public Notification showBookDownloadCompleteNotification( 
            String notificationId, String ticker, String notificationTitle, 
            String notificationText, PendingIntent pendingContentIntent) {
        // setProgress(0, 0, false) removes any progress bar left on the shared builder by earlier
        // updates, and the null delete intent drops the cancel intent; auto-cancel removes the
        // notification when it is tapped.
        final Notification notification = getNotificationBuilder(ticker, notificationTitle, notificationText, 
                pendingContentIntent, null, 
                R.drawable.status_dhlogo, 
                getLargeIcon(notificationId))
                .setProgress(0, 0, false)
                .setOngoing(false)
                .setOnlyAlertOnce(true)
                .setAutoCancel(true)
                .build();

        
        displayNotification(notification, notificationId);
        
        return notification;
    }
    
    /**
     * Removes any notification with this tag first, so the new notification replaces the old one
     * instead of updating it in place.
     */
    private void displayNotification(Notification notification, String tag) {
        cancel(tag);
        mNotificationManager.notify(tag, UNIQUE_NOTIFICATION_ID, notification);
        
    }
    
    /**
     * Returns the scaled square cover for the book, or null when the cover file is missing or
     * cannot be decoded; a null result is not cached, so the next call decodes again.
     */
    private Bitmap getLargeIcon(String notificationId) {
        // Check if there's already a local copy of this bitmap
        if (mLargeIcon.containsKey(notificationId)) {
            return mLargeIcon.get(notificationId);
        }
        
        // A miss empties the cache before decoding, so it holds at most one bitmap, for the book
        // most recently asked for.
        mLargeIcon.clear();
        
        Bitmap bitmap = BitmapFactory.decodeFile(mFileManager.getCoverFile(notificationId).getAbsolutePath());
        if (bitmap != null) {
            // Setup the scaled width and height
            int width = bitmap.getWidth(); 
            int height = bitmap.getHeight();
            int newWidth;
            int newHeight;
            int cropSize;
            
            // If the height is larger than the width, scale the width to the icon width
            if (height > width) {
                // The product and the division are int arithmetic, so the quotient is truncated
                // before Math.round sees it. Example: a 600x900 portrait cover with an icon width
                // of 64 px gives newHeight = 900*64/600 = 96 and newWidth = 64, and the crop keeps
                // the top 64x64 square.
                newHeight = Math.round(height * mContext.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width) / width);
                newWidth = mContext.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
                cropSize = newWidth;
            } else { // Otherwise scale the height to the icon height
                // Covers at least as wide as they are tall, squares included, take this branch.
                // Example: a 900x600 cover with an icon height of 64 px gives newWidth =
                // 900*64/600 = 96 and newHeight = 64, and the crop keeps the left 64x64 square.
                newWidth = Math.round(width * mContext.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height) / height);
                newHeight = mContext.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height);
                cropSize = newHeight;
            }
            
            // Crop the scaled bitmap to a square from the top left corner
            bitmap = Bitmap.createBitmap(Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false), 0, 0, cropSize, cropSize);
            
            // Store scaled bitmap
            mLargeIcon.put(notificationId, bitmap);
        }
        
        return bitmap;
    }

    /**
     * Hides the progress bar and replaces the text, then posts under the same tag and id so the
     * existing notification is updated; title, intents and icons stay as the shared builder last
     * had them.
     */
    public void updateBookDownloadNotification(String notificationId, 
            Notification notification, String contentTitle, String contentText, 
            PendingIntent pendingContentIntent) {
        mBuilder.setProgress(0, 0, false);
        mBuilder.setContentText(contentText);
        mNotificationManager.notify(notificationId, UNIQUE_NOTIFICATION_ID, mBuilder.build());
    }
    
    /**
     * Example: progress 42 sets a bar at 42 of 100 and the text "42% complete.". Title, intents
     * and icons are set again on each call, so the notification matches this book even if the
     * builder was last used for another one.
     */
    public void updateBookDownloadNotification(String notificationId,
            Notification notification, String contentTitle, int progress, 
            PendingIntent pendingContentIntent) {
        String progressText = progress + "% complete.";
        mBuilder.setProgress(100, progress, false);
        mBuilder.setContentText(progressText);
        mBuilder.setContentTitle(contentTitle);
        mBuilder.setContentIntent(pendingContentIntent);
        mBuilder.setDeleteIntent(getBookDownloadCancelIntent(notificationId));
        mBuilder.setSmallIcon(android.R.drawable.stat_sys_download);
        mBuilder.setLargeIcon(getLargeIcon(notificationId));
        // Posts directly without cancelling first, so repeated progress updates change the
        // existing notification in place.
        mNotificationManager.notify(notificationId, UNIQUE_NOTIFICATION_ID, mBuilder.build());
    }
    
    /**
     * Request code 0 is shared by all books; the pending intents stay distinct because each book
     * has its own data uri. FLAG_UPDATE_CURRENT refreshes an existing match, and FLAG_ONE_SHOT
     * lets the intent be sent only once.
     */
    public PendingIntent getBookDetailPendingIntent(String notificationId) {
        // Built on each call, since each book has its own detail uri
        Intent bookDetailIntent = new Intent(mContext, BookDetailActivity.class);
        bookDetailIntent.setAction(Intent.ACTION_VIEW);
        bookDetailIntent.setData(BookContract.BookEntry.INSTANCE.getBookUri(notificationId));
        bookDetailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mBookDetailPendingIntent = 
                PendingIntent.getActivity(mContext, 0, bookDetailIntent, 
                        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        
        return mBookDetailPendingIntent;
    }
    
    public PendingIntent getBookReaderPendingIntent(String notificationId) {
    	// We need to do a bit of a hack here
    	// Android's PendingIntent system will helpfully assume that the PendingIntent
    	// is trying to launch the same Intent as one before, in this case, the reader
    	// activity.
    	// A distinct request code per call keeps each PendingIntent separate.
        
    	mIntentCount++;
    	
        Intent bookReaderIntent = new Intent(mContext, ReaderActivity.class);
        bookReaderIntent.putExtra("com.altevan.digital.EXTRA_BOOK_UUID", notificationId);
        
        // The request code is the static counter, shared by all helper instances, so the first
        // call uses 1, the next 2, and so on.
        final PendingIntent pendingIntent = PendingIntent.getActivity(mContext, mIntentCount, bookReaderIntent, 
        		PendingIntent.FLAG_ONE_SHOT);
        final String action = notificationId + READER_INTENT_ACTION;
        bookReaderIntent.setAction(action);
        
        return pendingIntent;
    }
    
    /**
     * Gets the PendingIntent for canceling an in-progress book download
     * 
     * @param notificationId Unique notification ID (should match that used in the actual
     * notification so it can be easily canceled)
     * @return PendingIntent that will be sent when a user dismisses a book download
     * notification
     */
    protected PendingIntent getBookDownloadCancelIntent(String notificationId) {
        // Built on each call, so the cancel_book_uuid extra holds the notificationId passed.
        final Intent bookDownloadCancelIntent = new Intent(mContext, BookDownloadCancelReceiver.class);
        // The data uri keeps each book's cancel intent distinct under the shared request code 0,
        // and FLAG_UPDATE_CURRENT refreshes the extra on an existing match.
        bookDownloadCancelIntent.setAction("com.altevan.digital.ACTION_CANCEL_BOOK_DOWNLOAD");
        bookDownloadCancelIntent.setData(BookContract.BookEntry.INSTANCE.getBookUri(notificationId));
        bookDownloadCancelIntent.putExtra("cancel_book_uuid", notificationId);
        mBookDownloadCancelIntent = 
                PendingIntent.getBroadcast(mContext, 0, bookDownloadCancelIntent, 
                        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        
        return mBookDownloadCancelIntent;
    }
    
    /**
     * Cancels only the notification tagged with this book uuid; others with the same int id
     * remain.
     */
    public void cancel(String tag) {
        mNotificationManager.cancel(tag, UNIQUE_NOTIFICATION_ID);
    }
    
    /**
     * Removes every notification this app has posted, not only the download ones.
     */
    public void cancelAll() {
        mNotificationManager.cancelAll();
    }
    
    /**
     * Wraps an empty intent in an immutable pending intent, using the context passed here rather
     * than the helper's own.
     */
    public PendingIntent getNullPendingIntent(Context context) {
        final Intent intent = new Intent();
        return PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
    
    /**
     * Follows the same cancel-then-post sequence as displayNotification, but builds with the
     * platform Notification.Builder and sets no large icon; the result is always ongoing and
     * alerts only once.
     */
    private Notification.Builder showLegacyNotification(String notificationId, String ticker, String notificationTitle, String notificationText,
                PendingIntent pendingContentIntent, PendingIntent pendingDeleteIntent, int drawableIcon) {

        Notification.Builder builder = new Notification.Builder(mContext)
                .setAutoCancel(false)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setTicker(ticker)
                .setContentTitle(notificationTitle)
                .setContentText(notificationText)
                .setSmallIcon(drawableIcon)
                .setContentIntent(pendingContentIntent)
                .setDeleteIntent(pendingDeleteIntent);

        cancel(notificationId);
        mNotificationManager.notify(notificationId, UNIQUE_NOTIFICATION_ID, builder.build());
        return builder;
    }

    private Notification.Builder showLegacyBookDownloadNotification( 
            String notificationId, String ticker,  String notificationTitle, 
            String notificationText, PendingIntent pendingContentIntent) {
        // Download variant: system download icon, with the cancel intent sent on dismissal.
        return showLegacyNotification(notificationId, ticker, notificationTitle, notificationText, 
                pendingContentIntent, getBookDownloadCancelIntent(notificationId), 
                android.R.drawable.stat_sys_download);
    }
    
    private Notification.Builder showLegacyBookDownloadCompleteNotification( String notificationId,
            String ticker,  String notificationTitle, String notificationText,
            PendingIntent pendingContentIntent) {
        // Completion variant: app logo icon and no delete intent; it stays ongoing because
        // showLegacyNotification always sets that.
        return showLegacyNotification(notificationId, ticker, notificationTitle, 
                notificationText, pendingContentIntent, null, R.drawable.status_dhlogo);
    }
    
}
