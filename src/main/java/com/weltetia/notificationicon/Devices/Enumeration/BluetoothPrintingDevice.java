package com.weltetia.notificationicon.Devices.Enumeration;

import com.weltetia.notificationicon.DeviceInfo;

/**
 * A printer in the device list: its Bluetooth address and the code of its model, from which
 * DeviceInfo derives its type.
 */
public class BluetoothPrintingDevice extends DeviceInfo {
    private String bluetoothAddress;

    public BluetoothPrintingDevice(String bluetoothAddress, int code) {
        super(null);
        this.bluetoothAddress = bluetoothAddress;
        setDeviceCode(code);
    }

    public String getBluetoothAddress() {
        return bluetoothAddress;
    }

    public int getCode() {
        return getDeviceCode();
    }
}
