/*
 * Receives a dialog's answer: the positive press carries a data object, the negative press
 * nothing.
 */
package com.weltetia.notificationicon.Dialogs;

public interface IDialogEventListener {
    void onDialogPositiveClick(Object data);

    void onDialogNegativeClick();
}
