/*
 * Holds one unit of data as a fiscal flag and an array of strings, plus a duplicate-print flag, an
 * int cache key and a urn string. Values are set only by the constructors and read through
 * getters.
 */
package com.weltetia.notificationicon;

public class SocketData {
    private boolean fiscalData;
    private String[] data;
    private boolean printDuplicate;
    private int urnCacheKey;
    private String urn;

    /**
     * This shorter form leaves printDuplicate false, urn empty and urnCacheKey at the int default
     * of 0.
     */
    public SocketData(boolean fiscalData, String[] data) {
        this.fiscalData = fiscalData;
        this.data = data;
        this.printDuplicate = false;
        this.urn = "";
    }

    public SocketData(boolean fiscalData, String[] data, boolean printDuplicate, int urnCacheKey, String urn) {
        this.fiscalData = fiscalData;
        this.data = data;
        this.printDuplicate = printDuplicate;
        this.urnCacheKey = urnCacheKey;
        this.urn = urn;
    }

    public boolean isFiscal() {
        return fiscalData;
    }

    /**
     * Returns the stored array itself, so changes made by a caller also show up in this object.
     */
    public String[] getData() {
        return data;
    }

    public String getUrn() {
        return urn;
    }

    public boolean isPrintDuplicate() {
        return printDuplicate;
    }

    public int getUrnCacheKey() {
        return urnCacheKey;
    }
}
