package com.weltetia.notificationicon;

import android.content.Context;

/**
 * One printer model read from the resources: its string-array holds the code, then the name.
 */
public class DeviceItemData {
    private int deviceCode;
    private String name;

    public DeviceItemData(Context context, String[] modelArray) {
        this.deviceCode = Integer.parseInt(modelArray[0]);
        this.name = modelArray[1];
    }

    public int getDeviceCode() {
        return deviceCode;
    }

    public String getName() {
        return name;
    }
}
