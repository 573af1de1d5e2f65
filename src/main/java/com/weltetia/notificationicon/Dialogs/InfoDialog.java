/*
 * Shows a one-button message dialog with a title and text, and calls the listener's onDialogClick
 * when OK is pressed, if a listener was given.
 */
package com.weltetia.notificationicon.Dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.weltetia.notificationicon.R;

public class InfoDialog {
    private Context context;

    public InfoDialog(Context context) {
        this.context = context;
    }

    /**
     * Takes the message before the title, so show swaps its own two arguments when calling it; the
     * dialog is built and shown at once.
     */
    private void CreateDialog(String text, String title, final InfoDialogListener listener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder
            .setMessage(text)
            .setTitle(title)
            .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // The null check lets callers pass no listener, and the dialog still closes on
                    // OK.
                    if (listener != null) listener.onDialogClick();
                }
            });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void show(String title, String text, final InfoDialogListener listener) {
        CreateDialog(text, title, listener);
    }

    public interface InfoDialogListener {
        void onDialogClick();
    }
}
