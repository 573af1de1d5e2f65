package com.weltetia.notificationicon;

/**
 * Implemented by the activity that hosts the device model fragments.
 */
public interface OnDeviceSelectedListener {
    void onDeviceSelected(int deviceCode);
}
