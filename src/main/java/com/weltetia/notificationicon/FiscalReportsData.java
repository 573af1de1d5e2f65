package com.weltetia.notificationicon;

/**
 * One fiscal report of a fiscal device, as listed on the fiscal reports screen.
 */
public class FiscalReportsData {
    private int fiscalDeviceCode;
    private int fiscalReportID;
    private String name;

    public FiscalReportsData(int fiscalDeviceCode, int fiscalReportID, String name) {
        this.fiscalDeviceCode = fiscalDeviceCode;
        this.fiscalReportID = fiscalReportID;
        this.name = name;
    }

    public int getFiscalReportID() {
        return fiscalReportID;
    }

    public String getName() {
        return name;
    }
}
