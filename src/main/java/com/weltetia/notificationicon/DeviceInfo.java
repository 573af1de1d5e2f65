/*
 * Wraps a Bluetooth device together with the device type and numeric code learned about it;
 * setting certain codes also sets the type.
 */
package com.weltetia.notificationicon;

import android.bluetooth.BluetoothDevice;

import com.weltetia.notificationicon.Constants.DeviceType;

public class DeviceInfo {
    private BluetoothDevice mBluetoothInfo;
    private DeviceType mDeviceType = DeviceType.NA;
    /**
     * -1 marks that no code has been set yet; resetDevice restores it together with NA.
     */
    private int mDeviceCode = -1;

    public DeviceInfo(BluetoothDevice inBluetoothInfo) {
        this.mBluetoothInfo = inBluetoothInfo;
        resetDevice();
    }

    public void resetDevice() {
        mDeviceType = DeviceType.NA;
        mDeviceCode = -1;
    }

    public BluetoothDevice getBluetoothInfo() { return mBluetoothInfo; }

    public boolean isFiscalDevice() {
        return (mDeviceType == DeviceType.FISCAL);
    }

    public boolean isPOSDevice() {
        return (mDeviceType == DeviceType.POS);
    }

    public DeviceType getDeviceType() {
        return mDeviceType;
    }

    public void setDeviceType(DeviceType inDeviceType) {
        this.mDeviceType = inDeviceType;
    }

    public int getDeviceCode() {
        return mDeviceCode;
    }

    /**
     * Code 21 also sets POS and code 1 sets FISCAL. Any other code is stored, but the current type
     * stays as it was, so an older type remains unless resetDevice is called.
     */
    public void setDeviceCode(int inDeviceCode) {
        this.mDeviceCode = inDeviceCode;
        switch (inDeviceCode) {
            case 21:
                setDeviceType(DeviceType.POS);
                return;
            case 1:
                setDeviceType(DeviceType.FISCAL);
                return;
            default:
                return;
        }
    }
}
