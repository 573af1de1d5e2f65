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

    /**
     * A receipt that the printer did not count throws "err_fiscal_receipt_validation", which
     * WS_Server turns into its message.
     */
    @Override
    public boolean printReceipt(String[] commands) throws Exception {
        if (!printFiscalDocument(commands, true, true)) {
            throw new Exception("err_fiscal_receipt_validation");
        }
        if (urnCacheKey != 0 && !urn.isEmpty()) {
            lastPrintedUrns.put(urnCacheKey, urn);
        }
        return true;
    }

    /**
     * Runs the operation and adds its data to info. The two numbers that GET_UID reads are kept
     * in the device list, so the next request is answered without the printer. An operation the
     * printer did not answer throws "err_fiscal_device_not_responding", which WS_Server turns into
     * its message.
     */
    public boolean executeOperation(int operationCode, String command, Wrapper<List<String>> info) throws Exception {
        boolean success = executeOperation(command, operationCode);
        if (!success) {
            throw new Exception("err_fiscal_device_not_responding");
        }
        info.value.addAll(getOperationData());
        if (Constants.FiscalOperation.get(operationCode) == Constants.FiscalOperation.FISCAL_OPERATION_GET_UID
                && info.value.size() == 2) {
            GlobalData.deviceList.getDeviceFiscalMemoryUIDs().setNumbers(info.value.get(0), info.value.get(1));
        }
        return true;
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
