package com.weltetia.notificationicon;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.Log;
import android.widget.DatePicker;
import android.widget.Toast;

import com.weltetia.notificationicon.Devices.Enumeration.BluetoothPrintingDevice;
import com.weltetia.notificationicon.Devices.Enumeration.DeviceList;
import com.weltetia.notificationicon.Dialogs.CustomDialogs;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Set;

/**
 * The GlobalData class is a singleton class which will initialize the device list.
 * All work with the device list (add/remove devices to and from the device list related) should be done through this class.
 * Also this class contains static fields, functions and structures which will be used by all program classes.
 */

public class GlobalData
{
    // Instance fields.
    private static Context context;                             // Instance of the context provided when the class is loaded.
    public  static GlobalData data;                             // Instance of the GlobalData class.
    private static LogFile logFile;                             // Instance of the LogFile class.
    public static WS_Server dataServer;

    // Properties.
    public static DeviceList deviceList = new DeviceList();  // List of the bluetooth printing devices.
    public static ProgressDialog progressDialog = null;         // Progress dialog shown while performing fiscal/non fiscal operations.
    public static BluetoothAdapter bluetoothAdapter = null;     // Bluetooth adapter of the phone/tablet.
    public static Intent serviceIntent = null;                  // Intent used to start the background service.

    // ----------------------------------------------------------------------------------------------------------------------------------------

    /**
     * Static method which shows the progress dialog shown while performing fiscal/non fiscal operations.
     * @param callerContext - the context of the caller activity.
     * @param message - the message shown while printing.
     */
    public static void showPrintDialog(Context callerContext, String message)
    {
        // Replaces the stored dialog; an earlier one still showing can no longer be closed through
        // closePrintDialog(). It is indeterminate, with message as title and the resource string
        // as body.
        progressDialog = ProgressDialog.show(callerContext, message, callerContext.getString(R.string.printers_setup_device_print), true);
        // Lets the user dismiss the dialog with Back; closePrintDialog() then finds it not showing
        // and does nothing.
        progressDialog.setCancelable(true);
    }

    // ----------------------------------------------------------------------------------------------------------------------------------------

    /**
     * Static method which shows the progress dialog shown while performing fiscal/non fiscal operations.
     * @param callerContext - the context of the caller activity.
     * @param messageResource - the message shown while printing.
     */
    public static void showPrintDialog(Context callerContext, int messageResource)
    {
        showPrintDialog(callerContext, callerContext.getString(messageResource));
    }

    // ----------------------------------------------------------------------------------------------------------------------------------------

    /**
     * Static method which returns the application context the class was created with.
     * @return - the context.
     */
    public static Context getContext()
    {
        return context;
    }

    // ----------------------------------------------------------------------------------------------------------------------------------------

    /**
     * Static method which closes the progress dialog shown while performing fiscal/non fiscal operations.
     */
    public static void closePrintDialog()
    {
        // -- If needed, close the progress dialog shown while performing fiscal/non fiscal operations.
        if ((progressDialog != null) && (progressDialog.isShowing()))
        {
            // Guarded so both success and error callbacks can call this even when no dialog was
            // shown or it was already dismissed.
            progressDialog.dismiss();
        }
    }

    // ----------------------------------------------------------------------------------------------------------------------------------------

    /**
     * Static method which shows a date dialog. It has two parameters: the caller context and defaultCalendarDayType
     * selected day in the month - the first or the last one or the current day.
     * @param callerContext - the context of the caller activity.
     * @param defaultCalendarDayType - selected day in the month - the first or the last one or the current day.
     * @return - array whose single element is filled with the date once the user selects it.
     */
    public static Date[] showDateDialog(Context callerContext,
                                     final Constants.DayOfMonth defaultCalendarDayType)
    {
        // The dialog does not block, so the array is returned at once. Its element stays null
        // until the user picks a date, and stays null if the dialog is cancelled or parsing fails.
        // Callers must read it later from their own code, not right after this call.
        final Date[] resultDate = {null};

        final Calendar calendar = Calendar.getInstance();
        final int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is 0-based, the same numbering DatePickerDialog expects, so it is passed
        // on unchanged.
        final int month = calendar.get(Calendar.MONTH);
        final int day;
        switch (defaultCalendarDayType)
        {
            case FIRST_DAY_OF_MONTH:
                day = calendar.getActualMinimum(Calendar.DAY_OF_MONTH);
                break;
            case LAST_DAY_OF_MONTH:
                // Both bounds are taken for the current month, e.g. 31 for January and 28 or 29
                // for February.
                day = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                break;
            default:
                day = calendar.get(Calendar.DAY_OF_MONTH);
                break;
        }

        DatePickerDialog.OnDateSetListener startDateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay){
                try
                {
                    SimpleDateFormat outputFormat = new SimpleDateFormat("dd/MM/yyyy");
                    // The picker's month is 0-based while the pattern's MM is 1-based, so January
                    // (0) is written as 1. Day 5 of January gives "5/1/" followed by the year;
                    // single-digit fields are accepted when parsing.
                    String selectedDate = selectedDay + "/" + (selectedMonth + 1) + "/" + selectedYear;
                    resultDate[0] = outputFormat.parse(selectedDate);
                }
                catch (Exception e)
                {
                    writeToLog(e.getMessage());
                }
            }
        };
        DatePickerDialog datePicker = new DatePickerDialog(callerContext, startDateListener, year, month, day);
        datePicker.show();
        return resultDate;
    }

    // ----------------------------------------------------------------------------------------------------------------------------------------

    /**
     * Static method which sends abort command to the printer.
     * @param callerActivity - the activity that initiates the process.
     */
    public static void abortCheck(final Activity callerActivity)
    {
        try
        {
            // Throws when there is no adapter or it is off; control then goes straight to the
            // catch below, so nothing is sent.
            isBluetoothEnabled(callerActivity);
            // Passes true here, where sendDataToPrinter passes preparedFile.isFiscal().
            WS_Server.globalWsServer.activateBluetooth(true, new AfterActions()
            {
                @Override
                public void OnSuccess(Object result)
                {
                    Boolean processData = WS_Server.globalWsServer.abortCheck(callerActivity);
                    // Bluetooth is released and the dialog closed before any error is shown,
                    // whatever the result.
                    WS_Server.globalWsServer.deactivateBluetooth();
                    closePrintDialog();
                    if (!processData)
                    {
                        // Posted with runOnUiThread so the error dialog is created on the UI
                        // thread whichever thread runs this callback. getlastErrorMessage() is
                        // read there, after the failed call.
                        callerActivity.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                CustomDialogs.showErrorMessage(callerActivity, WS_Server.getlastErrorMessage());
                            }
                        });
                    }
                }
                @Override
                public void OnError(String errorMessage)
                {
                    closePrintDialog();
                    writeToLog(errorMessage);
                    Log.e("ERROR", errorMessage);
                }
            });
        }
        catch (Exception e1)
        {
            e1.printStackTrace();
            writeToLog(e1.getMessage());
            closePrintDialog();
            CustomDialogs.showErrorMessage(callerActivity, e1.getMessage());
        }
    }

    // ----------------------------------------------------------------------------------------------------------------------------------------

    /**
     * Static method which activates the bluetooth and than sends the data to printer.
     * @param callerActivity - the activity that initiates the process.
     * @param preparedFile - the prepared data that will be send to printer.
     */
    public static void sendDataToPrinter(final Activity callerActivity, final SocketData preparedFile)
    {
        try
        {
            // An exception here reaches the catch below and is logged and shown, so Bluetooth is
            // never activated.
            isBluetoothEnabled(callerActivity);

            // Empty data skips Bluetooth activation entirely and only logs.
            if (preparedFile.getData().length > 0)
            {
                WS_Server.globalWsServer.activateBluetooth(preparedFile.isFiscal(), new AfterActions()
                {
                    @Override
                    public void OnSuccess(Object result)
                    {
                        Boolean processData = WS_Server.globalWsServer.processData(preparedFile, callerActivity);
                        WS_Server.globalWsServer.deactivateBluetooth();
                        closePrintDialog();
                        if (!processData)
                        {
                            callerActivity.runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    CustomDialogs.showErrorMessage(callerActivity, WS_Server.getlastErrorMessage());
                                }
                            });
                        }
                    }

                    @Override
                    public void OnError(String errorMessage)
                    {
                        closePrintDialog();
                        writeToLog(errorMessage);
                        Log.e("ERROR", errorMessage);
                    }
                });
            }
            else
            {
                Log.e("ERROR", "Can not convert sbyte stream into an array!");
                writeToLog("Can not convert sbyte stream into an array!");
            }
        }
        catch (Exception e)
        {
            writeToLog(e.getMessage());
            closePrintDialog();
            CustomDialogs.showErrorMessage(callerActivity, e.getMessage());
        }
    }

    // ----------------------------------------------------------------------------------------------------------------------------------------

    /**
     * Static method which checks if the bluetooth is enabled on the mobile device and if it's not a exception will be thrown.
     * @param callerContext - the context of the caller activity.
     * @throws Exception - bluetooth exception.
     */
    public static void isBluetoothEnabled(Context callerContext) throws Exception
    {
        if (bluetoothAdapter == null)
            throw new Exception(callerContext.getString(R.string.printers_setup_bluetooth_adapter_na));
        // Two distinct messages let the user tell a missing adapter from a disabled one; the
        // exception carries the localized string.
        if (!bluetoothAdapter.isEnabled())
            throw new Exception(callerContext.getString(R.string.printers_setup_bluetooth_adapter_disabled));
    }

    // ----------------------------------------------------------------------------------------------------------------------------------------

    /**
     * Static method which deletes all entries from the log file.
     */
    public static void clearLogFile()
    {
        logFile.clearLog();
    }

    // ----------------------------------------------------------------------------------------------------------------------------------------

    /**
     * Static method which internally writes the message to the log file.
     * @param message - the message to be written to the log file.
     */
    public static void writeToLog(String message)
    {
        // A GlobalData instance must have been constructed first, since logFile is only set by the
        // constructor.
        logFile.writeToLog(message);
    }

    // ----------------------------------------------------------------------------------------------------------------------------------------

    /**
     * Static method which reads the whole log file and return it as a string object.
     * @return - the contents of the log file.
     */
    public static String readLog()
    {
        return logFile.readLog();
    }

    // ----------------------------------------------------------------------------------------------------------------------------------------

    /**
     * Static method which returns the BluetoothDevice object.
     * @param bluetoothAddress - the bluetooth address of the searched device.
     * @param callerContext - the context of the caller activity.
     * @return - the BluetoothDevice object.
     */
    public static BluetoothDevice getBluetoothDevice(String bluetoothAddress, Context callerContext)
    {
        BluetoothDevice device = null;
        try
        {
            // Returns null when the adapter is missing or getRemoteDevice rejects a malformed
            // address. The error is logged and, if a context is given, also shown as a toast.
            device = bluetoothAdapter.getRemoteDevice(bluetoothAddress);
        }
        catch (Exception e)
        {
            writeToLog(e.getMessage());
            if (callerContext != null) Toast.makeText(callerContext,e.getMessage(),Toast.LENGTH_LONG).show();
        }
        return device;
    }

    // ----------------------------------------------------------------------------------------------------------------------------------------

    /**
     * Static method which removes the device with this bluetooth address from the device list.
     * @param bluetoothAddress - the bluetooth address of the searched device.
     * @return - true when the device has been found and deleted successfully.
     */
    public static boolean removeDeviceFromList(String bluetoothAddress)
    {
        return deviceList.removeDevice(bluetoothAddress);
    }

    // ----------------------------------------------------------------------------------------------------------------------------------------

    /**
     * Static method which loads all fiscal reports from the application resources and returns them as ArrayList object with FiscalReportsData objects.
     * @param callerContext - the context of the caller activity.
     * @param fiscalDeviceCode - the code of the fiscal device.
     * @return - the ArrayList object with all fiscal reports loaded from the application resources.
     */
    public static ArrayList<FiscalReportsData> loadFiscalReports(Context callerContext, int fiscalDeviceCode)
    {
        ArrayList<FiscalReportsData> reportsList = new ArrayList<>();
        try
        {
            Resources res = callerContext.getResources();
            TypedArray fiscalReports  = res.obtainTypedArray(R.array.device_fiscal_reports);
            int i, resourceId;
            for (i = 0; i < fiscalReports.length(); i++)
            {
                resourceId = fiscalReports.getResourceId(i, 0);
                if (resourceId > 0)
                {
                    // Report numbers are 1-based positions in the resource array and are counted
                    // even when an entry is skipped. With three entries where the second has no
                    // resource, the list holds reports 1 and 3.
                    reportsList.add(new FiscalReportsData(fiscalDeviceCode, i + 1, res.getString(resourceId)));
                }
            }
            fiscalReports.recycle();
        }
        catch (Exception e)
        {
            writeToLog("Error in GlobalData.loadFiscalReports: " + e.getMessage());
            // Returns null, not an empty list, when loading fails, so callers have to check for
            // null.
            reportsList = null;
        }
        return reportsList;
    }

    // ----------------------------------------------------------------------------------------------------------------------------------------

    /**
     * Static method which returns the address of the first POS device added to the device list.
     * @return - the bluetooth address of the first POS device.
     */
    public static String getPOSDeviceAddress()
    {
        return deviceList.getFirstPOSDeviceAddress();
    }

    // ----------------------------------------------------------------------------------------------------------------------------------------

    /**
     * Static method which returns the code of the first POS device added to the device list.
     * @return - the code of the first POS device.
     */
    public static int getPOSDeviceCode()
    {
        return deviceList.getFirstPOSDeviceCode();
    }

    // ----------------------------------------------------------------------------------------------------------------------------------------

    /**
     * Static method which returns the address of the first fiscal device added to the device list.
     * @return - the bluetooth address of the first fiscal device.
     */
    public static String getFiscalDeviceAddress()
    {
        return deviceList.getFirstFiscalDeviceAddress();
    }

    // ----------------------------------------------------------------------------------------------------------------------------------------

    /**
     * Static method which returns the code of the first fiscal device added to the device list.
     * @return - the code of the first fiscal device.
     */
    public static int getFiscalDeviceCode()
    {
        return deviceList.getFirstFiscalDeviceCode();
    }

    // ----------------------------------------------------------------------------------------------------------------------------------------

    /**
     * Static method which returns the code of POS/Fiscal device added to the device list. If the parameter is TRUE the code of the Fiscal device
     * will be returned otherwise the code of the POS device will be returned.
     * @param isFiscal - if TRUE the code of the Fiscal device will be searched otherwise the code of the POS device will be searched.
     * @return - the code of the Fiscal or POS device.
     */
    public static int getDeviceCode(boolean isFiscal)
    {
        if (isFiscal)
            return getFiscalDeviceCode();
        else
            return getPOSDeviceCode();
    }

    // ----------------------------------------------------------------------------------------------------------------------------------------

    /**
     * Static method which returns the device type, which is set when the devices are added to the device list.
     * @param bluetoothAddress - the bluetooth address of the searched device.
     * @return - the device type.
     */
    public static Constants.DeviceType getDeviceType(String bluetoothAddress)
    {
        return deviceList.getDeviceType(bluetoothAddress);
    }

    // ----------------------------------------------------------------------------------------------------------------------------------------

    /**
     * Static method which checks if there is exactly one device in the device list.
     * @return - true if there is exactly one device.
     */
    public static boolean keepBluetoothConnection()
    {
        // Returns false for an empty list as well as for two or more devices.
        if (deviceList.size() == 1)
            return true;
        return false;
    }

    // ----------------------------------------------------------------------------------------------------------------------------------------

    /**
     * The GlobalData constructor method which initializes the instance of the LogFile class and sets the context field value.
     * @param callerContext - the context of the caller activity.
     */
    public GlobalData(Context callerContext)
    {
        // Static field, so each new GlobalData replaces the context used by every static method.
        context = callerContext;
        // Null on hardware without Bluetooth; isBluetoothEnabled() and loadSharedPrefs() both
        // handle that case.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        logFile = new LogFile(callerContext);
        // Runs last: it reads context and bluetoothAdapter set above, and its catch block writes
        // through logFile, which must already exist.
        loadSharedPrefs();
    }

    // ----------------------------------------------------------------------------------------------------------------------------------------

    /**
     * This method reads the devices from the SharedPrefs file and adds them to the device list.
     */
    public void loadSharedPrefs()
    {
        // -- Get the list of all paired bluetooth devices.
        if (bluetoothAdapter == null) return;
        // Stored devices are accepted only if currently bonded. With no bonded devices nothing is
        // read and deviceList stays as it was.
        Set<BluetoothDevice> pairedDevicesList = bluetoothAdapter.getBondedDevices();
        if (pairedDevicesList.size() == 0) return;

        SharedPreferences devices = context.getSharedPreferences(context.getString(R.string.PrinterInformationDb), Context.MODE_PRIVATE);

        // Try to load devices from shared prefences into the device list and values associated with them.
        try
        {
            // Add devices to device list - loop all devices from shared prefences.
            String deviceSectionKey;
            String deviceAddress;
            int deviceCode;
            // Keys follow the layout written by saveSharedPrefs: a count plus DeviceAddress_N and
            // DeviceCode_N entries numbered from 1. Both methods must change together.
            int numberOfDevices = devices.getInt("PairedDevicesCount", 0);
            for (int i = 0; i < numberOfDevices; i++)
            {
                // Stored sections are 1-based, so loop index 0 reads section "1".
                deviceSectionKey = Integer.toString(i+1);
                deviceAddress = devices.getString("DeviceAddress_" + deviceSectionKey, "");
                deviceCode = devices.getInt("DeviceCode_" + deviceSectionKey, 0);

                // Add the current loaded bluetooth address into the printer list only if it is present in the list of paired devices for this phone.
                // Sometimes the SharedPrefs file contains invlaid information about old devices which are no more paired with the phone
                // and in order to avoid this we use this second check.
                for (BluetoothDevice pairedBTDevice: pairedDevicesList)
                {
                    if ((!pairedBTDevice.getAddress().isEmpty()) && (pairedBTDevice.getAddress().equals(deviceAddress)))
                    {
                        deviceList.addDevice(deviceAddress, deviceCode);
                        break;
                    }
                }
                // Compares against the whole static deviceList, which this method never clears, so
                // devices already in it count toward the limit.
                if (pairedDevicesList.size() == deviceList.size()) break; // If all phone paired devices are in the list and we don't need to continue.
            }
        }
        catch (Exception e)
        {
            writeToLog(e.getMessage());
        }
    }

    // ----------------------------------------------------------------------------------------------------------------------------------------

    /**
     * This method saves the devices from the device list to the SharedPrefs file.
     */
    public void saveSharedPrefs(int numberOfDevicesInPrinterList)
    {
        // With zero, the stored list is left untouched rather than cleared. The argument only
        // gates the save; the count written comes from deviceList.size().
        if ((numberOfDevicesInPrinterList == 0) || (deviceList == null)) return;

        int i = 0;
        SharedPreferences devices = context.getSharedPreferences(context.getString(R.string.PrinterInformationDb), Context.MODE_PRIVATE);
        // Clears the whole file first so sections left by a longer earlier list do not survive
        // past the new count. For example, DeviceAddress_3 would otherwise remain after shrinking
        // to two devices.
        devices.edit().clear().commit();
        SharedPreferences.Editor devicesEditor = devices.edit();
        devicesEditor.putInt("PairedDevicesCount", deviceList.size());
        for (BluetoothPrintingDevice device : deviceList)
        {
            // Incremented before use so the first device is written as section 1, matching what
            // loadSharedPrefs reads.
            i++;
            String deviceSectionKey = Integer.toString(i);
            devicesEditor.putString("DeviceAddress_" + deviceSectionKey, device.getBluetoothAddress());
            devicesEditor.putInt("DeviceCode_" + deviceSectionKey, device.getCode());
        }
        // commit() writes synchronously, so the file is updated when this method returns.
        devicesEditor.commit();
    }

}
