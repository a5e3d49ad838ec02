/*
 * Shows a platform AlertDialog whose title, message and up to three buttons come from the
 * fragment's arguments Bundle, which buildAlertDialogOptions produces under the PARAM_ keys.
 * onCreateDialog reads those options and adds each part only when its text is non-empty. Each
 * button forwards the fragment's tag to the listener given through setListener, so one listener
 * can serve several dialogs. The listener is a plain field, not part of the arguments, so a
 * recreated instance has none until setListener is called again.
 */
package com.altevan.digital.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import org.apache.commons.lang3.StringUtils;

public class AlertDialogFragment extends DialogFragment {
    /**
     * Bundle keys written by buildAlertDialogOptions and read back by onCreateDialog; both sides
     * must use the same constants.
     */
    public static final String PARAM_POSITIVE_BUTTON_TEXT = "positive_button_text";
    public static final String PARAM_NEGATIVE_BUTTON_TEXT = "negative_button_text";
    public static final String PARAM_NEUTRAL_BUTTON_TEXT = "neutral_button_text";
    public static final String PARAM_TITLE = "title";
    public static final String PARAM_MESSAGE = "message";
    public static final String PARAM_CANCELABLE = "cancelable";

    /**
     * Must be set before any button is pressed, because the click handlers call this listener
     * without a null check.
     */
    public void setListener(AlertDialogClickListener clickListener) {
        mListener = clickListener;
    }

    /**
     * Intended for setArguments; a null or empty text here makes onCreateDialog leave that title,
     * message or button out, e.g. passing null as neutralButtonText yields a two-button dialog.
     */
    public static Bundle buildAlertDialogOptions(String positiveButtonText, String negativeButtonText, String neutralButtonText,
                                                 String title, String message, boolean cancelable) {
        Bundle optionsBundle = new Bundle();

        optionsBundle.putString(PARAM_POSITIVE_BUTTON_TEXT, positiveButtonText);
        optionsBundle.putString(PARAM_NEGATIVE_BUTTON_TEXT, negativeButtonText);
        optionsBundle.putString(PARAM_NEUTRAL_BUTTON_TEXT, neutralButtonText);
        optionsBundle.putString(PARAM_TITLE, title);
        optionsBundle.putString(PARAM_MESSAGE, message);
        optionsBundle.putBoolean(PARAM_CANCELABLE, cancelable);

        return optionsBundle;
    }


    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // The fragment needs arguments set before the dialog is created; a missing cancelable
        // entry reads as false.
        String title = getArguments().getString(PARAM_TITLE);
        String positiveButtonText = getArguments().getString(PARAM_POSITIVE_BUTTON_TEXT);
        String negativeButtonText = getArguments().getString(PARAM_NEGATIVE_BUTTON_TEXT);
        String neutralButtonText = getArguments().getString(PARAM_NEUTRAL_BUTTON_TEXT);
        String message = getArguments().getString(PARAM_MESSAGE);
        boolean cancelable = getArguments().getBoolean(PARAM_CANCELABLE);

        Dialog dialog;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // The builder flag sets the dialog itself, while the fragment flag is what DialogFragment
        // applies to the dialog it manages, so both are set to agree.
        builder.setCancelable(cancelable);
        setCancelable(cancelable);

        // StringUtils.isEmpty is true for both null and "", so either value skips the part.
        if (!StringUtils.isEmpty(title))
            builder.setTitle(title);

        if (!StringUtils.isEmpty(message))
            builder.setMessage(message);

        if (!StringUtils.isEmpty(positiveButtonText)) {
            builder.setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // getTag() is the tag the fragment was shown with, letting the listener tell
                    // which dialog was answered.
                    mListener.doPositiveClick(getTag());
                }
            });
        }

        if (!StringUtils.isEmpty(negativeButtonText)) {
            builder.setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mListener.doNegativeClick(getTag());
                }
            });
        }

        if (!StringUtils.isEmpty(neutralButtonText)) {
            builder.setNeutralButton(neutralButtonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mListener.doNeutralClick(getTag());
                }
            });
        }
        dialog = builder.create();

        return dialog;
    }


    /**
     * Callback contract for the hosting code; only the three click methods are called from this
     * class.
     */
    public interface AlertDialogClickListener {
        void showDialogFragment(String tag);

        void doPositiveClick(String tag);

        void doNegativeClick(String tag);

        void doNeutralClick(String tag);
    }

    private AlertDialogClickListener mListener;

}
