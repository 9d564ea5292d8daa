/*
 * Shows sign-in errors as modal dialogs. showActivityResultError looks up the string resource on
 * the given activity and passes the text to showAlert. showAlert builds a dialog whose single
 * neutral OK button only closes it.
 */
package me.zalbevex.googleclientservices;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * Error dialogs of the Play Games sign-in.
 */
final class BaseGameUtils {
    static void showAlert(Activity activity, String message) {
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setNeutralButton(android.R.string.ok, null)
                .show();
    }

    /**
     * The message is the errorResId string; the request and result codes only say where it came
     * from.
     */
    static void showActivityResultError(Activity activity, int requestCode, int resultCode, int errorResId) {
        showAlert(activity, activity.getString(errorResId));
    }
}
