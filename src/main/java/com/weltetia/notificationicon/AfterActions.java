package com.weltetia.notificationicon;

/**
 * Callbacks for the end of an asynchronous step, such as a Bluetooth connection.
 */
public interface AfterActions {
    void OnSuccess(Object result);

    void OnError(String errorMessage);
}
