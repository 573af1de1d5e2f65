/*
 * Runs a WebSocket server that takes JSON requests, turns each one into printer command lines,
 * connects over Bluetooth to the configured fiscal or POS printer and sends back a JSON result. A
 * request either names a fiscal operation code ("executeOperation") or carries Base64 "data" with
 * "urn" and "fiscal". Both paths build a SocketData and call activateBluetooth. On success,
 * processData pushes the SocketData onto the static dataQueue, and processQueueData polls it,
 * creates a Device through DeviceBuilder and prints or executes. Errors come back through
 * handleSocketResponse with status 1, or status 2 when the configured printer is not found. The
 * HTTP server, BluetoothService, queue, sync object and last error are static, so all instances
 * share them.
 */
package com.weltetia.notificationicon;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.http.WebSocket;
import com.koushikdutta.async.http.server.AsyncHttpServer;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.weltetia.notificationicon.Devices.Connection.BluetoothService;
import com.weltetia.notificationicon.Devices.Print.Device;
import com.weltetia.notificationicon.Devices.Print.DeviceBuilder;
import com.weltetia.notificationicon.Devices.Print.Fiscal.FiscalDevice;
import com.weltetia.notificationicon.Devices.Print.Fiscal.Types.FiscalDeviceNumbers;
import com.weltetia.notificationicon.Utilities.Wrapper;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WS_Server implements AsyncHttpServer.WebSocketRequestCallback
{
    /**
     * String.valueOf turns null into "null", so the switch does not throw on a null message. The
     * default branch then returns the original msg, which may be null. Only the exact text "Host
     * is down" is replaced, by a localized printer-not-responding message.
     */
    final String NormalizeErrorMessage(String msg)
    {
        switch (String.valueOf(msg)) {
            case "Host is down":
            {
                return "Принтерът не отговаря. Проверете дали принтерът е включен!";
            }
            default: {
                return msg;
            }
        }
    }

    private static final String LOG_TAG = "WEB_SOCKET";
    /**
     * Each processData call adds one entry, and the processQueueData call it makes at once polls
     * one entry back off.
     */
    public static Queue<SocketData> dataQueue = new ConcurrentLinkedQueue<>();

    /**
     * Handed to BluetoothService.connect and to each PrinterController; this class never
     * synchronizes on it itself.
     */
    public static Object mSyncObject = new Object();
    private Context mContext;
    /**
     * Cleared at the start of abortCheck and processQueueData, and set to the failure text when
     * either fails. Callers without a WebSocket can read it after a false return.
     */
    public static String lastErrorMessage = null;
    public static void setLastErrorMessage(String err)
    { lastErrorMessage = err; }
    public static String getlastErrorMessage()
    { return lastErrorMessage; }

    /**
     * The %s slot takes a device-type word. The OnError handlers match the text before %s to
     * recognise this message for any type word.
     */
    private static final String PRINTER_NOT_FOUND_MESSAGE = "Принтиращ сървър: Не е намерен настроен %s принтер!";

    /**
     * Created lazily by activateBluetooth. Set back to null by deactivateBluetooth and by the
     * OnError handlers after they disconnect.
     */
    public static BluetoothService mService;


    public static AsyncHttpServer mAsyncHttpServer;

    private AsyncHttpServer.WebSocketRequestCallback mWebSocketCallback;

    //Get WS_Server instance globally, for future references
    public static WS_Server globalWsServer;

    /**
     * Only the first instance creates the server, on port 9015 with this object as the handler for
     * "/". Later instances just replace globalWsServer, while the server keeps calling the first
     * instance.
     */
    public WS_Server(final Context context)
    {
        mContext = context;
        mWebSocketCallback = this;
        globalWsServer = this;
        if (mAsyncHttpServer == null) {
            mAsyncHttpServer = new AsyncHttpServer();
            mAsyncHttpServer.listen(9015);
            mAsyncHttpServer.websocket("/", mWebSocketCallback);
            mAsyncHttpServer.setErrorCallback(ex -> {
                Log.e(LOG_TAG, "errorCallback: " + ex.getMessage());
            });
        }
    }

    /**
     *
     * Conditionally connect to the active BT device - fiscal or POS
     */
    public void activateBluetooth(final boolean fiscal, final AfterActions afterActions) {
        // A missing adapter or a disabled adapter is reported through afterActions, and no
        // BluetoothService is created in either case.
        if(GlobalData.bluetoothAdapter == null) {
            afterActions.OnError(mContext.getString(R.string.printers_setup_bluetooth_adapter_na));
            return;
        }
        if(!GlobalData.bluetoothAdapter.isEnabled()) {
            // A disabled adapter also drops any existing service, unless keepBluetoothConnection
            // makes deactivateBluetooth keep it.
            deactivateBluetooth();
            String errMsg = "Bluetooth контролера на устройството с принтиращ сървър е изключен.";
            afterActions.OnError(errMsg);
            return;
        }

        try {
            if(mService == null)
                mService = new BluetoothService();

            // Example: with fiscal=true and no saved fiscal address, the empty string triggers the
            // template formatted with the fiscal type word. That message then reaches OnError
            // through the catch below.
            String deviceAddress = fiscal ? GlobalData.getFiscalDeviceAddress() : GlobalData.getPOSDeviceAddress();
            if(deviceAddress.isEmpty()) {
                throw new Exception(String.format(PRINTER_NOT_FOUND_MESSAGE, fiscal ? "фискален" : "POS"));
            }

            // The outcome is reported through afterActions, which is passed on to
            // mService.connect; this method returns nothing.
            setActiveDevice(deviceAddress, afterActions);
        } catch(Exception ex) {
            if(afterActions != null) {
                afterActions.OnError(ex.getMessage());
            }
        }
    }



    public void deactivateBluetooth() {
        // The connection stays open while GlobalData.keepBluetoothConnection() is true. Otherwise
        // the service is disconnected and dropped, so the next activateBluetooth builds a new one.
        if(mService != null && !GlobalData.keepBluetoothConnection()) {
            mService.disconnect(false);
            mService = null;
        }
    }



    /**
     *
     * Prepare and connect to the passed bluetoothDeviceAddress
     */
    private void setActiveDevice(String bluetoothDeviceAddress, final AfterActions afterActions) {
        // Passing null as the second argument asks GlobalData for the device by address alone.
        BluetoothDevice bluetoothDevice = GlobalData.getBluetoothDevice(bluetoothDeviceAddress, null);
        try {
            if(bluetoothDevice != null) {
                mService.connect(bluetoothDevice, afterActions, mSyncObject);
            }
            else {
                if(afterActions != null) {
                    Constants.DeviceType deviceType = GlobalData.getDeviceType(bluetoothDeviceAddress);
                    String deviceTypeName = "непознат тип";
                    // Types other than POS and FISCAL keep the unknown-type word, so the not-found
                    // message still has its prefix and still maps to status 2.
                    switch(deviceType) {
                        case POS:
                            deviceTypeName = "POS";
                            break;
                        case FISCAL:
                            deviceTypeName = "фискален";
                            break;
                    }
                    afterActions.OnError(String.format(PRINTER_NOT_FOUND_MESSAGE, deviceTypeName));
                }
            }
        } catch(Exception ex) {
            if(afterActions != null) {
                afterActions.OnError(ex.getMessage());
            }
        }
    }

    /**
     * Per-instance busy flag, set when a message is accepted. It is cleared on each return path of
     * the string callback and in both AfterActions handlers. While it is set, new messages get a
     * status 1 busy reply and are not queued.
     */
    boolean isDeviceProcessingData = false;

    @Override
    public void onConnected(WebSocket webSocket, AsyncHttpServerRequest request) {
        // The closed and end callbacks only log; the busy flag and the Bluetooth connection are
        // left as they are.
        webSocket.setClosedCallback(new CompletedCallback() {
            @Override
            public void onCompleted(Exception ex) {
                Log.e(LOG_TAG, "setClosedCallback.onCompleted: " + (ex != null ? ex.getStackTrace() : "null"));
            }
        });
        webSocket.setEndCallback(new CompletedCallback() {
            @Override
            public void onCompleted(Exception ex) {
                Log.e(LOG_TAG, "setEndCallback.onCompleted: " + (ex != null ? ex.getStackTrace() : "null"));
            }
        });

        //---------------- Websocket Data event - invoked when incoming data is received. ----------------------------
        webSocket.setStringCallback((arg) -> {

            // The reply goes out on the new socket, so the client still waiting for the earlier
            // request gets nothing from this rejection.
            if(isDeviceProcessingData) {
                handleSocketResponse(1, NormalizeErrorMessage("Устройството в момента е заето. Моля, изчакайте да приключи предишната операция."), webSocket);
                return;
            }
            isDeviceProcessingData = true;

            try {
                byte[] bytes = null;
                //arg contains JSON string
                JSONObject jObject = new JSONObject(arg);

                boolean fiscal;
                int operationCode = 0;
                //Handle fiscal operation
                if(jObject.has("executeOperation"))
                {
                    if(!GlobalData.bluetoothAdapter.isEnabled())
                        throw new Exception("Bluetooth контролера на устройството с принтиращ сървър е изключен.");

                    // A fiscal device code of 0 is rejected with the localized not-available
                    // message before any connection is tried.
                    if(GlobalData.getFiscalDeviceCode() == 0)
                        throw new Exception(mContext.getText(R.string.err_fiscal_device_na).toString());

                    fiscal = true;
                    operationCode = jObject.getInt("executeOperation");
                    Constants.FiscalOperation fiscalOperation = Constants.FiscalOperation.get(operationCode);
                    switch(fiscalOperation)
                    {

                        //Check if fiscal cache already has the requested data
                        case FISCAL_OPERATION_GET_UID:
                            // UIDs already held in GlobalData.deviceList are answered at once,
                            // without Bluetooth. Only when either UID is empty does the request
                            // fall through to query the device.
                            FiscalDeviceNumbers fn = GlobalData.deviceList.getDeviceFiscalMemoryUIDs();
                            if(!fn.getDeviceUID().isEmpty() && !fn.getFiscalMemoryUID().isEmpty()) {
                                webSocket.send(createResponse(true, "", operationCode, Arrays.asList(fn.getDeviceUID(), fn.getFiscalMemoryUID())));
                                isDeviceProcessingData = false;
                                return;
                            }
                            break;
                    }
                    //Get the command for the requested operation and execute it on the device
                    bytes = PrinterController.getPrinterCommand(fiscalOperation);
                    // prepareOperation always marks the data fiscal, so activateBluetooth below
                    // targets the fiscal address.
                    SocketData socketData = prepareOperation(bytes);
                    if(bytes.length > 0) {
                        // operationCode is assigned twice, so it is not effectively final; the
                        // anonymous class needs this final copy.
                        int finalOp = operationCode;
                        activateBluetooth(socketData.isFiscal(), new AfterActions() {
                            @Override
                            public void OnSuccess(Object dataBytes) {
                                processData(webSocket, socketData, finalOp);
                                // The connection is closed after every successful job, even with
                                // keepBluetoothConnection set. mService itself is kept for reuse.
                                mService.disconnect(false);
                                isDeviceProcessingData = false;
                            }

                            @Override
                            public void OnError(String errorMessage) {
                                if(errorMessage == null) {
                                    Log.e(LOG_TAG, "OnError called with null error!");
                                    errorMessage = "Възникна грешка, моля опитайте пак.";
                                }
                                // Dropping the service here makes the next request start with a
                                // new BluetoothService.
                                if(mService != null) {
                                    mService.disconnect(false);
                                    mService = null;
                                }

                                GlobalData.writeToLog(errorMessage);
                                Log.e(LOG_TAG, errorMessage);

                                // The prefix is the template text before %s. Any printer-not-found
                                // message therefore gets status 2, and every other error gets
                                // status 1.
                                if(errorMessage.startsWith(PRINTER_NOT_FOUND_MESSAGE.substring(0, PRINTER_NOT_FOUND_MESSAGE.indexOf("%s")))) {
                                    handleSocketResponse(2, NormalizeErrorMessage(errorMessage), webSocket);
                                } else {
                                    handleSocketResponse(1, NormalizeErrorMessage(errorMessage), webSocket);
                                }
                                isDeviceProcessingData = false;
                            }
                        });
                    } else {
                        // An empty command stream only clears the busy flag and logs; the client
                        // receives no reply.
                        Log.e(LOG_TAG, "Can not convert byte stream into an array!");
                        GlobalData.writeToLog("Can not convert byte stream into an array!");
                        isDeviceProcessingData = false;
                    }
                } else //Handle Print data operation
                {
                    // A missing "data" key or the literal text "null" also ends the request
                    // without any reply.
                    if(!jObject.has("data") || jObject.getString("data").equals("null")) {
                        //Return after missing or null command
                        isDeviceProcessingData = false;
                        return;
                    }
                    // getString("urn") and getBoolean("fiscal") throw JSONException when absent.
                    // The outer catch turns that into a status 1 reply.
                    bytes = Base64.decode(jObject.getString("data"), Base64.DEFAULT);
                    String urn = jObject.getString("urn");
                    fiscal = jObject.getBoolean("fiscal");
                    SocketData socketData = prepareData(fiscal, bytes, urn);
                    if(bytes.length > 0) {
                        activateBluetooth(socketData.isFiscal(), new AfterActions() {
                            @Override
                            public void OnSuccess(Object dataBytes) {
                                // Print jobs pass operation code 0. That keeps createResponse on
                                // its receipt-number reply and keeps processQueueData off the
                                // operation branch unless there is a single command line.
                                processData(webSocket, socketData, 0);
                                mService.disconnect(false);
                                isDeviceProcessingData = false;
                            }

                            @Override
                            public void OnError(String errorMessage) {
                                if(errorMessage == null) {
                                    Log.e(LOG_TAG, "OnError called with null error!");
                                    errorMessage = "Възникна грешка, моля опитайте пак.";
                                }
                                if(mService != null) {
                                    mService.disconnect(false);
                                    mService = null;
                                }

                                GlobalData.writeToLog(errorMessage);
                                Log.e(LOG_TAG, errorMessage);

                                if(errorMessage.startsWith(PRINTER_NOT_FOUND_MESSAGE.substring(0, PRINTER_NOT_FOUND_MESSAGE.indexOf("%s")))) {
                                    handleSocketResponse(2, NormalizeErrorMessage(errorMessage), webSocket);
                                } else {
                                    handleSocketResponse(1, NormalizeErrorMessage(errorMessage), webSocket);
                                }
                                isDeviceProcessingData = false;
                            }
                        });
                    } else {
                        Log.e(LOG_TAG, "Can not convert byte stream into an array!");
                        GlobalData.writeToLog("Can not convert byte stream into an array!");
                        isDeviceProcessingData = false;
                    }
                }
            }
            catch (Exception ex) {
                // Parse errors, the adapter and device checks, and exceptions from the synchronous
                // part of activateBluetooth all end here.
                GlobalData.writeToLog(ex.getMessage());
                ex.printStackTrace();
                handleSocketResponse(1, NormalizeErrorMessage(ex.getMessage()), webSocket);
                isDeviceProcessingData = false;
            }
        });
    }







    /**
     * Bytes are decoded as Windows-1251 and split on CRLF, one command per line. Example:
     * "A\r\nB\r\n" gives ["A","B"], because split drops trailing empty strings.
     */
    public SocketData prepareOperation(byte[] bytes) {
        String s = new String(bytes, Charset.forName("WINDOWS-1251"));
        return new SocketData(true, s.split("\r\n"));
    }


    /**
     * Fiscal payloads that contain "{" and ":" are tried as JSON. The plain CRLF split is used
     * when parsing fails or when the object has no FiscalReceipt array. Non-fiscal payloads become
     * one command.
     */
    public SocketData prepareData(final boolean fiscal, byte[] bytes, String urn)
    {
        if (fiscal)
        {
            String s = new String(bytes, Charset.forName("WINDOWS-1251"));
            if(s.contains("{") && s.contains(":")) {
                try {
                    JSONObject json = new JSONObject(s);
                    // Each FiscalReceipt element becomes one command. PrintDuplicate defaults to
                    // false and URNCacheKey to 0, and only this branch keeps the urn on the
                    // SocketData.
                    if (json.has("FiscalReceipt")) {
                        JSONArray jsonArray = json.getJSONArray("FiscalReceipt");
                        String[] stringArray = new String[jsonArray.length()];
                        for(int i = 0; i < jsonArray.length(); i++) {
                            stringArray[i] = jsonArray.getString(i);
                        }
                        boolean printDuplicate = false;
                        if(json.has("PrintDuplicate")) {
                            printDuplicate = json.getBoolean("PrintDuplicate");
                        }
                        int cacheKey = 0;
                        if(json.has("URNCacheKey")) {
                            cacheKey = json.getInt("URNCacheKey");
                        }
                        return new SocketData(fiscal, stringArray, printDuplicate, cacheKey, urn);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return new SocketData(fiscal, s.split("\r\n"));
        }
        else
        {
            String s = new String(bytes, Charset.forName("WINDOWS-1251"));
            // The whole POS text is sent as a single command with one newline appended.
            s += "\n"; //Add new line character
            return new SocketData(fiscal, new String[] {s});
        }
    }


    /**
     *
     * @param webSocket - required for response
     */
    final Boolean processData(WebSocket webSocket, SocketData data, int operationCode) {
        // An empty command array returns true without queuing and without any WebSocket reply.
        if(data.getData().length <= 0)
            return true;
        dataQueue.add(data);
        // processQueueData polls the queue head, which is the entry just added when nothing else
        // is pending.
        return processQueueData(webSocket, null,true, operationCode);
    }


    /**
     *
     * Queue data for printing without a websocket response
     */
    public Boolean processData(SocketData data, Context context)
    {
        // The same as the WebSocket overload, but the result is only the return value and
        // lastErrorMessage, since errors are just logged.
        if(data.getData().length <= 0)
            return true;
        dataQueue.add(data);
        return processQueueData(null, context, true, 0);
    }

    /**
     *
     * Abort the current receipt on the printer
     */
    public Boolean abortCheck(Context context)
    {
        // Both error slots are reset first, so a later failure is the only error seen by callers.
        setLastErrorMessage(null);
        if(GlobalData.bluetoothAdapter != null && GlobalData.bluetoothAdapter.isEnabled())
        {
            BluetoothService.setOperationError("");
            try {
                PrinterController printerController =
                        new PrinterController(mService, mSyncObject, context != null ? context : mContext);
                return printerController.abortCheck();
            }
            catch(Exception ex)
            {
                setLastErrorMessage(ex.getMessage());
                BluetoothService.setOperationError(ex.getMessage());
                GlobalData.writeToLog(ex.getMessage());
            }
        } else
            GlobalData.writeToLog("Unavailable bluetooth service for this machine");
        return false;
    }


    /**
     *
     * Send the next queued data to the device and report the result
     */
    private Boolean processQueueData(WebSocket webSocket, Context context, boolean waitForIdle, int operationCode) {
        // res stays false when the adapter is missing or disabled, and when any step below throws.
        Boolean res = false;
        setLastErrorMessage(null);
        List<String> fiscalMemoryInfo = new ArrayList<>();
        if(GlobalData.bluetoothAdapter != null && GlobalData.bluetoothAdapter.isEnabled())
        {
            BluetoothService.setOperationError("");
            try
            {
                SocketData socketData = dataQueue.poll();
                String[] cmds = socketData.getData();

                // A non-zero URN cache key on fiscal data becomes the single creation argument;
                // otherwise null is passed.
                Object[] createArgs = socketData.isFiscal() && socketData.getUrnCacheKey() != 0
                        ? new Object[]{socketData.getUrnCacheKey()} : null;
                // DeviceBuilder picks the device class from the configured code of the fiscal or
                // POS printer.
                Device printerDevice = DeviceBuilder.factory(GlobalData.getDeviceCode(socketData.isFiscal())).create(mService, createArgs);
                int receiptNumber;
                // This branch runs for fiscal devices when the code exceeds FISCAL_OPERATION_NA's
                // ordinal or there is exactly one command line. Only cmds[0] is sent, and results
                // land in fiscalMemoryInfo through the Wrapper. Print jobs pass 0, which never
                // exceeds an ordinal, so they come here only with one line.
                if(printerDevice instanceof FiscalDevice && (operationCode > Constants.FiscalOperation.FISCAL_OPERATION_NA.ordinal() || cmds.length == 1)) {
                    FiscalDevice fiscalDevice = (FiscalDevice) printerDevice;
                    Wrapper<List<String>> wrap = new Wrapper<>(fiscalMemoryInfo);
                    res = fiscalDevice.executeOperation(operationCode, cmds[0], wrap);
                    receiptNumber = 0;
                } else if(socketData.isFiscal() && ((FiscalDevice) printerDevice).isHaveUrnInKlen(socketData.getUrn())) {
                    //Receipt with this URN is already recorded by the device
                    res = true;
                    // A receipt already recorded for this URN is not printed again and is reported
                    // as success with receipt number 1.
                    receiptNumber = 1;
                } else {
                    res = printerDevice.printReceipt(cmds);
                    if(res && printerDevice instanceof FiscalDevice) {
                        // Only a successful fiscal print reports the device's last receipt number;
                        // POS prints and failures report 0.
                        receiptNumber = ((FiscalDevice) printerDevice).getLastPrintedReceiptNumber();
                    } else {
                        receiptNumber = 0;
                    }
                }
                if(webSocket != null) {
                    String errors = BluetoothService.getOperationError();
                    // Success needs both a true result and an empty BluetoothService error. That
                    // error was reset to "" above, so it reflects only this job.
                    boolean status = res && errors.isEmpty();
                    webSocket.send(createResponse(status, errors, operationCode, fiscalMemoryInfo, receiptNumber));
                }
                // The duplicate is printed after the reply is sent. The code waits for the device
                // to go idle, pauses one second, then prints.
                if(socketData.isPrintDuplicate() && printerDevice instanceof FiscalDevice ) {
                    FiscalDevice fiscalDevice = (FiscalDevice) printerDevice;
                    fiscalDevice.waitForIdle();
                    Thread.sleep(1000);
                    fiscalDevice.printDuplicate();
                }
            }
            catch(Exception ex)
            {
                String errorMessage = ex.getMessage();
                if(errorMessage == "err_fiscal_receipt_validation")
                    errorMessage = mContext.getString(R.string.err_fiscal_receipt_validation);
                else if(errorMessage == "err_fiscal_device_not_responding")
                    errorMessage = mContext.getString(R.string.err_fiscal_device_not_responding);

                // The message is stored, logged and, when a WebSocket is present, returned with
                // status 1.
                setLastErrorMessage(errorMessage);
                GlobalData.writeToLog(errorMessage);
                handleSocketResponse(1, errorMessage, webSocket);
            }
        }
        else
            GlobalData.writeToLog("Unavailable bluetooth service for this device");
        return res;
    }

    /**
     * Error replies have the form {"status":n,"error":msg}, with 1 for a general failure and 2 for
     * printer not found. With no socket, as for processData(SocketData, Context), the message is
     * only logged.
     */
    final void handleSocketResponse(int status, String errorMessage, WebSocket webSocket) {
        if(webSocket == null) {
            Log.e(LOG_TAG, "ws: handleSocketResponse " + errorMessage);
            //Special case for fail operation from activity
            return;
        }
        JSONObject jsonobj = new JSONObject();
        try {
            jsonobj.put("status", status);
            jsonobj.put("error", errorMessage);
            webSocket.send(jsonobj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Used for the cached UID reply, where no receipt number applies.
     */
    private String createResponse(boolean status, String errorMessage, int operationCode, List<String> data ) {
        return createResponse(status, errorMessage, operationCode, data, 0);
    }
    /**
     * The "error" key appears only for a non-empty message, and status defaults to 0.
     * FISCAL_CHECK_URN returns data[0] as "result" and leaves status at 0 whatever the flag.
     * GET_UID needs exactly two entries and gives status 1 on a wrong size, failure, error or
     * empty UID. Other codes add receiptNumber and TransferServerFinish. Example: a successful
     * print with receipt 42 gives {"receiptNumber":42,"TransferServerFinish":true,"status":0}.
     */
    private String createResponse(boolean status, String errorMessage, int operationCode, List<String> data, int receiptNumber ) {
        int responseStatus = 0;
        JSONObject jsonobj = new JSONObject();
        try {

            if(!errorMessage.isEmpty())
                jsonobj.put("error", errorMessage);

            Constants.FiscalOperation fiscalOperation = Constants.FiscalOperation.get(operationCode);
            switch (fiscalOperation) {
                case FISCAL_CHECK_URN:
                    jsonobj.put("result", data.get(0));
                    break;
                case FISCAL_OPERATION_GET_UID:
                    if(data == null || data.size() != 2) {
                        responseStatus = 1;
                    } else {
                        String deviceUID = data.get(0);
                        String fiscalMemoryUID = data.get(1);
                        jsonobj.put("deviceUID", deviceUID);
                        jsonobj.put("fiscalMemoryUID", fiscalMemoryUID);
                        if (!status || !errorMessage.isEmpty() || deviceUID.isEmpty() || fiscalMemoryUID.isEmpty()) {
                            responseStatus = 1;
                        }
                    }
                    break;
                default:
                    if(!status || !errorMessage.isEmpty()) {
                        responseStatus = 1;
                    }
                    jsonobj.put("receiptNumber", receiptNumber);
                    jsonobj.put("TransferServerFinish", true);
            }

            jsonobj.put("status", responseStatus);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
        return jsonobj.toString();
    }

}
