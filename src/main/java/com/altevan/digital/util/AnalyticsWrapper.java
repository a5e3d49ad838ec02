/*
 * Funnels the app's analytics into one Google Analytics tracker held by a lazily created
 * singleton. getAnalyticsWrapper builds the instance once from the application context and sets
 * the library's app-wide opt-out from the stored consent flag, then returns that same object on
 * every later call. The domain-named methods (login, search, share, page view, purchase) each map
 * onto one of the generic senders, which build a hit and pass it to the shared tracker. The view
 * senders set the tracker's screen name only for the length of one hit.
 */
package com.altevan.digital.util;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import app.util.AppLogger;
import com.altevan.digital.DHApplication;
import com.altevan.digital.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class AnalyticsWrapper {
	private static final String TAG = "AlteVan.AnalyticsWrapper";
	private static volatile AnalyticsWrapper mInstance;
	/**
	 * Preference key for analytics consent; when the key is missing, consent is assumed and stored
	 * as true.
	 */
	public static final String USER_CONSENT = "userConsent";
	
	private Context mContext;
	private GoogleAnalytics mAnalytics;
	private Tracker mTracker;
	private String mLastQuery;
	
	private AnalyticsWrapper() {
	}
	
	public static synchronized AnalyticsWrapper getAnalyticsWrapper(Application app) {
		Context context =  app.getApplicationContext();
		AppLogger.debug(TAG, "Entered getAnalyticsWrapper from context: " + context.getClass().getName());
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// Runs on every call, not just the first, so a removed preference is written back as true
		// before the instance check.
		if (!sp.contains(USER_CONSENT)) {
			sp.edit().putBoolean(USER_CONSENT, true).apply();
		}
		
		// Only the first call creates the tracker; later calls ignore their Application argument
		// and return the existing instance.
		if (mInstance == null) {
			AppLogger.info(TAG, "There's no analytics wrapper. Creating...");
			mInstance = new AnalyticsWrapper();
			mInstance.mContext = context;
			
			mInstance.mAnalytics = GoogleAnalytics.getInstance(context);
			
			mInstance.mAnalytics.enableAutoActivityReports(app);			
			mInstance.mTracker=mInstance.mAnalytics.newTracker(R.xml.analytics);
			
			// Consent is read only here, at creation; this class never rereads it, so changing the
			// preference afterwards does not alter the opt-out set below.
			boolean userConsentedToAnalytics = sp.getBoolean(USER_CONSENT, true);
			if (userConsentedToAnalytics) {
				mInstance.mAnalytics.setAppOptOut(false);
			} else {
				mInstance.mAnalytics.setAppOptOut(true);
			}
	        // Read back from the library rather than from the flag, so the log shows the setting
	        // actually in effect.
	        boolean shouldCollectAnalytics = !mInstance.mAnalytics.getAppOptOut();
			AppLogger.info(TAG, "Collect analytics data? " + shouldCollectAnalytics);
			AppLogger.info(TAG, "Analytics wrapper created.");
		}
        AppLogger.info(TAG, "Exiting AnalyticsWrapper"+
		"from context: " + context.getClass().getName());
        return mInstance;
	}

	/**
	 * Goes through the synchronized factory, so the consent default is checked again on each call.
	 */
	public static AnalyticsWrapper getInstance() {
		return getAnalyticsWrapper(DHApplication.Companion.getInstance());
	}

	/** Forgets the signed-out user's search and records the sign-out. */
	public void reset() {
		mLastQuery = null;
		sendEvent("authentication", "log out", null);
	}

	public String getLastQuery() {
		return mLastQuery;
	}

	public void setLastQuery(String query) {
		mLastQuery = query;
		sendEvent("search", "remote", query);
	}

	public void onLoginSuccess() {
		sendEvent("authentication", "log in", null);
	}

	public void onLoginFailed() {
		sendEvent("authentication", "log in failed", null);
	}

	public void onRegistrationSuccess() {
		sendEvent("authentication", "register", null);
	}

	public void onForgotPasswordRequested() {
		sendEvent("authentication", "forgot password", null);
	}

	public void trackShare(String bookUuid, String bookTitle) {
		sendEvent("share", "book details", bookTitle);
	}

	public void logShare(String bookUuid, String bookTitle) {
		sendEvent("share", "read book", bookTitle);
	}

	/**
	 * Only the title and page reach the hit; for example, title Emma and page 3 give the screen
	 * name /read_book/Emma/3.
	 */
	public void logPageView(String bookUuid, String bookTitle, int page, int pageCount, int viewport, String tag) {
		sendView(String.format("/read_book/%s/%d", bookTitle, page));
	}

	public void recordException(Exception exception) {
		sendException(exception.getMessage());
	}

	public void recordPurchase(String bookUuid, String affiliation, String bookTitle, String orderId,
			String price, String currencyCode) {
		// The book title becomes the action and the label joins order, price and currency with
		// spaces, e.g. "A1 4.99 USD".
		sendEvent("purchase", bookTitle, orderId + " " + price + " " + currencyCode);
	}
	
	public void sendException(String description) {
		this.sendException(description, false);
	}
	
	/**
	 * Every exception hit goes through here; the one-argument overload passes false, marking it
	 * non-fatal.
	 */
	public void sendException(String description, boolean fatalException) {
		mTracker.send(new HitBuilders.ExceptionBuilder()
						.setDescription(description)
						.setFatal(fatalException)
						.build());
	}
	
	public void sendEvent(String category, String action, String label) {
		mTracker.send(new HitBuilders.EventBuilder()
							.setCategory(category)
							.setAction(action)
							.setLabel(label)
							.build());
	}
	
	public void sendEvent(String category, String action, String label, long value) {
		mTracker.send(new HitBuilders.EventBuilder()
							.setCategory(category)
							.setAction(action)
							.setLabel(label)
							.setValue(value)
							.build());
	}

	/**
	 * Synchronized so two views cannot interleave their screen names on the shared tracker.
	 */
	public synchronized void sendView(String viewName) {
		mTracker.setScreenName(viewName);
		mTracker.send(new HitBuilders.AppViewBuilder().build());
		// Cleared afterwards so later hits are not attributed to this screen.
		mTracker.setScreenName(null);
	}
	
	/**
	 * Sends both hits under the same screen name, with event value 1, then clears the name as
	 * sendView does.
	 */
	public synchronized void sendViewAndEvent(String viewName, String category, String action, String label) {
	  mTracker.setScreenName(viewName);
	  mTracker.send(new HitBuilders.AppViewBuilder().build());
	  mTracker.send(new HitBuilders.EventBuilder()
	  					.setCategory(category)
	  					.setAction(action)
	  					.setLabel(label)
	  					.setValue(1l)
	  					.build());
	  mTracker.setScreenName(null);	  
	}
	
	public void sendScreenData() {
		sendEvent("Screen", "Load", "Display Metrics Data " + getDensityData(mContext.getResources().getDisplayMetrics()));
	}
	
	/**
	 * For densityDpi 240 and density 1.5 this returns "(Display Metrics : density = 1.5 dpi =
	 * 240{High DPI})"; an unlisted value such as 420 yields "other: 420".
	 */
	private String getDensityData(DisplayMetrics displayMetrics) {
		float density  = displayMetrics.density;
		int dpi = displayMetrics.densityDpi;
		String strDisplayMetricsType;
		switch (dpi) {
		case DisplayMetrics.DENSITY_LOW:
			strDisplayMetricsType = "Low DPI";
			break;
		case DisplayMetrics.DENSITY_MEDIUM:
			strDisplayMetricsType = "Medium DPI";
			break;
		case DisplayMetrics.DENSITY_HIGH:
			strDisplayMetricsType = "High DPI";
			break;
		case DisplayMetrics.DENSITY_TV:
			strDisplayMetricsType = "TV DPI";
			break;
		case DisplayMetrics.DENSITY_XHIGH:
			strDisplayMetricsType = "XHigh DPI";
			break;
			
		case DisplayMetrics.DENSITY_XXHIGH:
			strDisplayMetricsType = "XXHigh DPI";
			break;
			
		case DisplayMetrics.DENSITY_XXXHIGH:
			strDisplayMetricsType = "XXXHigh DPI";
			break;
		default:
			strDisplayMetricsType = "other: " + dpi;
		}
					

		return "(Display Metrics : density = " + density + " dpi = " + dpi + "{" + strDisplayMetricsType + "})";
	}
	
}
