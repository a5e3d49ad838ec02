/*
 * Counts how many books the user has read almost completely and, at the end of a book, may ask for
 * a store review. Page tracking lives in static fields for the one book open at a time: bookStart
 * resets it, pageViewed records pages, and bookEnd adds one to the books-read count in the default
 * shared preferences. check then reads the counters and the last prompt time and either shows the
 * dialog or goes straight on; every path ends in endOfBookDialog.handleChoice.
 */
package com.altevan.digital.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.altevan.digital.R;
import com.altevan.digital.ui.EndOfBookDialog;

import java.util.Date;
import java.util.HashSet;

/**
 * Once the user has read at least 5 books to the end,
 * we ask them if they'd be kind enough to leave us a 
 * review, at most once every two weeks.
 * 
 * This may prove excessively annoying to some users, 
 * thus we also offer 
 *   a) an option to be asked again later 
 *   b) an option to ask no more
 * 
 *
 */
public class ReviewNag {
    private static final String TAG       = "AlteVan.ReviewNag";
    
    /**
     * Preference keys: the three counters are stored as ints and the last prompt time as a long in
     * milliseconds.
     */
    private static final String LAST_NAG_TIME  = "n_nag_time";
    private static final String BOOKS_READ     = "n_books_read";
    private static final String DONT_ASK       = "n_dont_ask";
    private static final String REVIEW_COUNT   = "n_review_count";
    
    private static final int BOOKS_READ_THRESHOLD = 5;
    
    private static final int NAG_INTERVAL_DAYS    = 14;
    /**
     * 14 * 86,400,000 = 1,209,600,000 ms, which still fits in an int before it is widened to long.
     */
    private static long NAG_INTERVAL_MS         = NAG_INTERVAL_DAYS * 1000*60*60*24;
    
    /**
     * Distinct page numbers viewed in the current book; null until the first bookStart, so page
     * and end calls before that do nothing.
     */
    private static HashSet mPagesReadSet;
    private static int mNumPages;
    
    public static void bookStart(int numPages) {
        mPagesReadSet = new HashSet(numPages);
        mNumPages = numPages;
    }
    
    /**
     * A page viewed twice is stored once, so only distinct pages count.
     */
    public static void pageViewed(Context cx, int pageNber) {
        if (mPagesReadSet != null) {
            mPagesReadSet.add(new Integer(pageNber));
        }
    }
    
    /**
     * Example: a 200-page book counts as read once 199 distinct pages have been seen.
     */
    public static void bookEnd(Context cx) {
        // Count the book as read if nearly all of its pages were viewed
        if (mPagesReadSet != null && mPagesReadSet.size() >= mNumPages-1) {
            incPref(cx, BOOKS_READ);
        }
    }
    
    /**
     * Read-modify-write of an int preference, with a missing value treated as 0; it returns the
     * new value, so the first call stores and returns 1.
     */
    private static int incPref(Context cx, String name) {
        SharedPreferences prefs = 
            PreferenceManager.getDefaultSharedPreferences(cx);
        
        int currCount = prefs.getInt(name, 0);
        
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(name, currCount+1);
        editor.commit();
        
        return currCount+1;
        
    }
    
    /**
     * Stores newValue and returns the value it replaced, or 0 if there was none.
     */
    private static int setPref(Context cx, String prefName, int newValue) {
        SharedPreferences prefs = 
            PreferenceManager.getDefaultSharedPreferences(cx);
        
        int prevCount = prefs.getInt(prefName, 0);
        
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(prefName, newValue);
        editor.commit();
        
        return prevCount;
        
    }
    
    private static int getPref(Context cx, String prefName) {
        SharedPreferences prefs = 
            PreferenceManager.getDefaultSharedPreferences(cx);
        return prefs.getInt(prefName, 0);
        
    }

    
    /**
     * Stores the current time as the last prompt time, which check compares against
     * NAG_INTERVAL_MS.
     */
    private static void recordNagTime(Context cx) {
        SharedPreferences prefs = 
            PreferenceManager.getDefaultSharedPreferences(cx);
        SharedPreferences.Editor editor = prefs.edit(); 
        editor.putLong(LAST_NAG_TIME, 
                new Date().getTime());
        editor.commit();
    }
    
    /*
     * if conditions meet criteria
     * nag once, and don't ask again before
     * the nag interval has passed
     * 
     */
    public static void check(final Context cx, final EndOfBookDialog endOfBookDialog) {
        
        int booksRead = getPref(cx, BOOKS_READ);
        SharedPreferences prefs = 
            PreferenceManager.getDefaultSharedPreferences(cx);
        long lastNagTime = prefs.getLong(LAST_NAG_TIME, 0);
        
        // A missing last prompt time reads as 0, so the interval test passes until a time has been
        // recorded; any DONT_ASK value above 0 stops the prompt for good.
        if (   getPref(cx, DONT_ASK) <= 0 
            && booksRead >= BOOKS_READ_THRESHOLD
            && ((new Date()).getTime() - lastNagTime) > NAG_INTERVAL_MS ) {
            // ask them!
            new AlertDialog.Builder(cx)
                .setMessage(cx.getText(R.string.request_review))
                .setCancelable(false)
                .setPositiveButton(cx.getText(R.string.yes_review), 
                        new DialogInterface.OnClickListener() {
                    // Accepting also raises DONT_ASK, so the user is never asked again, and then
                    // opens the app's store listing through the market scheme.
                    public void onClick(DialogInterface dialog, int id) {
                        incPref(cx,DONT_ASK);
                        incPref(cx,REVIEW_COUNT);
                        recordNagTime(cx);
                        endOfBookDialog.handleChoice();
                        Intent intent = new Intent(Intent.ACTION_VIEW, 
                                Uri.parse("market://details?id=com.altevan.digital"));
                        cx.startActivity(intent);
                    }
                })
                .setNeutralButton(cx.getText(R.string.dont_ask), 
                        new DialogInterface.OnClickListener() {
                    // Stops future prompts without recording a time or a review.
                    public void onClick(DialogInterface dialog, int id) {
                        incPref(cx,DONT_ASK);
                        endOfBookDialog.handleChoice();
                    }
                })
                .setNegativeButton(cx.getText(R.string.no_review), 
                        new DialogInterface.OnClickListener() {
                    // Records only the time, so the next prompt waits at least 14 days.
                    public void onClick(DialogInterface dialog, int id) {
                        recordNagTime(cx);
                        endOfBookDialog.handleChoice();
                    }
                })
                .show();
                
        } else {
            // No prompt is due, so the end-of-book flow goes on at once.
            endOfBookDialog.handleChoice();
        }
    }

}
