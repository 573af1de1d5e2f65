/*
 * Shows a two-button dialog with captions chosen by the caller, and forwards each button press to
 * an IDialogEventListener.
 */
package com.weltetia.notificationicon.Dialogs;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

public class QuestionDialog {
    private Context context;

    public QuestionDialog(Context context) {
        this.context = context;
    }

    public void show(String title, String text, String positiveCaption, String negativeCaption, final IDialogEventListener listener) {
        // A null listener is rejected with a ClassCastException before any dialog is built, so
        // neither click handler needs its own null check.
        if (listener == null) {
            throw new ClassCastException("Must implement IDialogEventListener");
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

        alertDialogBuilder.setTitle(title);
        alertDialogBuilder
                .setMessage(text)
                .setPositiveButton(positiveCaption, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The positive handler always passes null as the argument.
                        listener.onDialogPositiveClick(null);
                    }
                })
                .setNegativeButton(negativeCaption, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onDialogNegativeClick();
                    }
                });

        // Builder.show creates and displays the dialog in one call; pressing either button also
        // closes it.
        alertDialogBuilder.show();
    }
}
