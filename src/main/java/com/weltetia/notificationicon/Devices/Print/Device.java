package com.weltetia.notificationicon.Devices.Print;

/**
 * A printer that prints the lines of one receipt.
 */
public interface Device {
    boolean printReceipt(String[] commands) throws Exception;
}
