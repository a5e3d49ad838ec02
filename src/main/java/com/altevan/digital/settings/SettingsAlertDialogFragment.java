package com.altevan.digital.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import org.apache.commons.lang3.StringUtils;

/**
 * Support DialogFragment for the display of dialogs in the settings screens.
 */
public class SettingsAlertDialogFragment extends DialogFragment {
    // Bundle parameters
    public static final String PARAM_POSITIVE_BUTTON_TEXT = "positive_button_text";
    public static final String PARAM_NEGATIVE_BUTTON_TEXT = "negative_button_text";
    public static final String PARAM_NEUTRAL_BUTTON_TEXT = "neutral_button_text";
    public static final String PARAM_TITLE = "title";
    public static final String PARAM_MESSAGE = "message";
    public static final String PARAM_CANCELABLE = "cancelable";

    /**
     * Callback contract for the host; each click method receives the tag of the dialog fragment
     * whose button was pressed.
     */
    public interface SettingsAlertDialogClickListener {
        public void doPositiveClick(String fragmentTag);
        public void doNegativeClick(String fragmentTag);
        public void doNeutralClick(String fragmentTag);
        public void showDialogFragment(String tag);
    }

    // Private variables
    private SettingsAlertDialogClickListener mListener;

    /**
     * The listener is kept only in this field and the options Bundle becomes the fragment
     * arguments; the Bundle's keys should come from buildAlertDialogOptions so onCreateDialog
     * finds them.
     */
    public SettingsAlertDialogFragment(SettingsAlertDialogClickListener listener, Bundle args) {
        super();
        mListener = listener;

        setArguments(args);
    }

    /**
     * Empty constructor used by the framework when it recreates the fragment; the arguments are
     * restored by the framework and the listener is taken from the host activity in onAttach.
     */
    public SettingsAlertDialogFragment() {
        super();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (mListener == null && activity instanceof SettingsAlertDialogClickListener) {
            mListener = (SettingsAlertDialogClickListener) activity;
        }
    }

    /**
     * Utility method for creating the Bundle containing options for an {@link SettingsAlertDialogFragment} dialog.
     *
     * @param positiveButtonText    Text for the positive button on the dialog - if null the button will not be shown.
     * @param negativeButtonText    Text for the negative button on the dialog - if null the button will not be shown.
     * @param neutralButtonText     Text for the neutral button on the dialog - if null the button will not be shown.
     * @param title                 Title for the dialog - if null it will not appear.
     * @param message               Message for the dialog - if null it will not appear.
     * @param cancelable            Flag indicating whether the dialog should be cancelable - see Dialog.setCancelable().
     *
     * @return                      Bundle containing options for the dialog.
     */
    public static Bundle buildAlertDialogOptions(String positiveButtonText, String negativeButtonText,
                                                 String neutralButtonText, String title, String message,
                                                 boolean cancelable) {
        // Null strings are stored as they are; onCreateDialog reads them back as null and skips
        // that element.
        Bundle rv = new Bundle();

        rv.putString(PARAM_POSITIVE_BUTTON_TEXT, positiveButtonText);
        rv.putString(PARAM_NEGATIVE_BUTTON_TEXT, negativeButtonText);
        rv.putString(PARAM_NEUTRAL_BUTTON_TEXT, neutralButtonText);
        rv.putString(PARAM_TITLE, title);
        rv.putString(PARAM_MESSAGE, message);
        rv.putBoolean(PARAM_CANCELABLE, cancelable);

        return rv;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Get parameters from bundle
        String title = getArguments().getString(PARAM_TITLE);
        String positiveButtonText = getArguments().getString(PARAM_POSITIVE_BUTTON_TEXT);
        String negativeButtonText = getArguments().getString(PARAM_NEGATIVE_BUTTON_TEXT);
        String neutralButtonText = getArguments().getString(PARAM_NEUTRAL_BUTTON_TEXT);
        String message = getArguments().getString(PARAM_MESSAGE);
        // A missing cancelable key reads as false, so a Bundle not built by
        // buildAlertDialogOptions gives a dialog that back or an outside touch can't cancel.
        boolean cancelable = getArguments().getBoolean(PARAM_CANCELABLE);

        // Create the dialog builder
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setCancelable(cancelable);

        // StringUtils.isEmpty treats null and "" alike, so an empty title, message or button text
        // leaves that element off the dialog instead of showing it blank.
        if (!StringUtils.isEmpty(title)) {
            builder.setTitle(title);
        }

        if (!StringUtils.isEmpty(message)) {
            builder.setMessage(message);
        }

        if (!StringUtils.isEmpty(positiveButtonText)) {
            builder.setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int id) {
                    // getTag() passes the tag this fragment was shown under, so one listener can
                    // tell several dialogs apart.
                    mListener.doPositiveClick(getTag());
                }
            });
        }

        if (!StringUtils.isEmpty(negativeButtonText)) {
            builder.setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int id) {
                    mListener.doNegativeClick(getTag());
                }
            });
        }

        if (!StringUtils.isEmpty(neutralButtonText)) {
            builder.setNeutralButton(neutralButtonText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int id) {
                    mListener.doNeutralClick(getTag());
                }
            });
        }

        // Create the dialog object and return it
        return builder.create();
    }
}
