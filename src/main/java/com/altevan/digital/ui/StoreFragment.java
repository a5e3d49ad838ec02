/*
 * Shows a store page of image banners and hands the matching store web address to whatever app
 * views it when a banner is tapped. onCreateView inflates the layout and registers the fragment as
 * click listener for each banner ID. onClick maps the tapped view's ID to one of the URL
 * constants, appends campaign tracking parameters and fires an ACTION_VIEW intent.
 */
package com.altevan.digital.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.altevan.digital.R;

public class StoreFragment extends Fragment implements View.OnClickListener {

    public static final String TAG = "StoreFragment";
	
	public static final String DIGITAL_STORE_URL = "https://store.example";
	/**
	 * Each series URL already carries a q query parameter. Uri.encode turns the space in
	 * multi-word terms into %20, so "star wars" becomes star%20wars, while the single-word terms
	 * below are inserted as they are.
	 */
	public static final String STAR_WARS_SERIES_URL = String.format("%s/search/?q=%s", DIGITAL_STORE_URL, Uri.encode("star wars"));
	public static final String MASS_EFFECT_SERIES_URL = String.format("%s/search/?q=%s", DIGITAL_STORE_URL, Uri.encode("mass effect"));
	public static final String BUFFY_SERIES_URL = String.format("%s/search/?q=%s", DIGITAL_STORE_URL, "buffy");
	public static final String HELLBOY_SERIES_URL = String.format("%s/search/?q=%s", DIGITAL_STORE_URL, "hellboy");
	public static final String GUILD_SERIES_URL = String.format("%s/search/?q=%s", DIGITAL_STORE_URL, Uri.encode("the guild"));
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		ViewGroup fragmentLayout = (ViewGroup) inflater.inflate(R.layout.store_fragment, container, false);

		initBanner(fragmentLayout, R.id.store_banner);
		initBanner(fragmentLayout, R.id.starwars);
		initBanner(fragmentLayout, R.id.masseffect);
		initBanner(fragmentLayout, R.id.buffy);
        initBanner(fragmentLayout, R.id.hellboy);
        initBanner(fragmentLayout, R.id.guild);

		return fragmentLayout;
	}
	
	/**
	 * Looks the ID up inside the inflated layout, and skips any ID this layout does not contain
	 * instead of failing on a null button.
	 */
	private void initBanner(View v, int id) {
		ImageButton button = (ImageButton) v.findViewById(id);
		if (button != null) {
			button.setOnClickListener(this);
		}
	}	

	@Override
	public void onClick(View v) {
		Uri storeUri = null;
		final String utmParams = String.format("utm_source=%s&utm_medium=%s&utm_campaign=%s", "app", "android", "store");
		switch(v.getId()) {
			case R.id.store_banner:
				// The bare store URL has no query string yet, so the tracking parameters start
				// with a question mark. The series URLs below already contain ?q=, so they are
				// joined with an ampersand.
				storeUri = Uri.parse(DIGITAL_STORE_URL + "?" + utmParams);
				break;
			case R.id.starwars:
				storeUri = Uri.parse(STAR_WARS_SERIES_URL + "&" + utmParams);
				break;
			case R.id.masseffect:
				storeUri = Uri.parse(MASS_EFFECT_SERIES_URL + "&" + utmParams);
				break;
			case R.id.buffy:
				storeUri = Uri.parse(BUFFY_SERIES_URL + "&" + utmParams);
				break;
            case R.id.hellboy:
                storeUri = Uri.parse(HELLBOY_SERIES_URL + "&" + utmParams);
                break;
            case R.id.guild:
                storeUri = Uri.parse(GUILD_SERIES_URL + "&" + utmParams);
                break;
			default:
				break;
		}
		// Stays null for any view not listed above, in which case nothing is launched.
		if (storeUri != null) {
            final Intent storeIntent = new Intent(Intent.ACTION_VIEW, storeUri);
            storeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            storeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            startActivity(storeIntent);
		}
	}
}
