/*
 * Shows the message in an InfoDialog titled with the error_title string, passing null as its third
 * argument.
 */
package com.weltetia.notificationicon.Dialogs;

import android.content.Context;

import com.weltetia.notificationicon.R;

public class CustomDialogs {

    public static void showErrorMessage(Context context, String message) {
        new InfoDialog(context).show(context.getString(R.string.error_title), message, null);
    }
}
