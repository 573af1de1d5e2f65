package com.weltetia.notificationicon.Devices.Print.Fiscal;

import android.content.Context;

import com.weltetia.notificationicon.Constants;
import com.weltetia.notificationicon.Devices.Connection.BluetoothService;
import com.weltetia.notificationicon.GlobalData;
import com.weltetia.notificationicon.PrinterController;
import com.weltetia.notificationicon.Utilities.Wrapper;

import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The Tremol FP07 fiscal printer. Receipts sent under a URN cache key remember the URN of the
 * last receipt printed under that key, so a receipt resent after a lost answer is not printed
 * twice.
 */
public class FiscalDevice extends PrinterController {
    private static final Map<Integer, String> lastPrintedUrns = new ConcurrentHashMap<>();
    private final int urnCacheKey;
    private String urn = "";

    public FiscalDevice(BluetoothService service, Object syncObject, Context context, int urnCacheKey) {
        super(service, syncObject, context);
        this.urnCacheKey = urnCacheKey;
    }

    @Override
    public boolean printReceipt(String[] commands) throws Exception {
        boolean printed = printFiscalDocument(commands, true, true);
        if (printed && urnCacheKey != 0 && !urn.isEmpty()) {
            lastPrintedUrns.put(urnCacheKey, urn);
        }
        return printed;
    }

    /**
     * Runs the operation and adds its data to info. The two numbers that GET_UID reads are kept
     * in the device list, so the next request is answered without the printer.
     */
    public boolean executeOperation(int operationCode, String command, Wrapper<List<String>> info) throws Exception {
        boolean success = executeOperation(command, operationCode);
        info.value.addAll(getOperationData());
        if (Constants.FiscalOperation.get(operationCode) == Constants.FiscalOperation.FISCAL_OPERATION_GET_UID
                && success && info.value.size() == 2) {
            GlobalData.deviceList.getDeviceFiscalMemoryUIDs().setNumbers(info.value.get(0), info.value.get(1));
        }
        return success;
    }

    /**
     * True when the receipt with this URN was already printed under this device's cache key. The
     * URN is kept, to be remembered once the receipt prints.
     */
    public boolean isHaveUrnInKlen(String urn) {
        this.urn = urn == null ? "" : urn;
        return urnCacheKey != 0 && !this.urn.isEmpty() && this.urn.equals(lastPrintedUrns.get(urnCacheKey));
    }

    public int getLastPrintedReceiptNumber() throws Exception {
        return getLastCheckNumber();
    }

    public boolean waitForIdle() throws Exception {
        return isDeviceReady(1000);
    }

    public boolean printDuplicate() throws Exception {
        Constants.FiscalOperation duplicate = Constants.FiscalOperation.FISCAL_REPORT_DUPLICATE_CHECK;
        String command = new String(getPrinterCommand(duplicate), Charset.forName("WINDOWS-1251"));
        return executeOperation(command, duplicate.ordinal());
    }
}
