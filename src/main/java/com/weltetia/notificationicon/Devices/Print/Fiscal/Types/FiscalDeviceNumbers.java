package com.weltetia.notificationicon.Devices.Print.Fiscal.Types;

/**
 * The fiscal printer's own number and its fiscal memory number, empty until read from the
 * printer.
 */
public class FiscalDeviceNumbers {
    private String deviceUID = "";
    private String fiscalMemoryUID = "";

    public String getDeviceUID() {
        return deviceUID;
    }

    public String getFiscalMemoryUID() {
        return fiscalMemoryUID;
    }

    public synchronized void setNumbers(String deviceUID, String fiscalMemoryUID) {
        this.deviceUID = deviceUID;
        this.fiscalMemoryUID = fiscalMemoryUID;
    }
}
