/*
 * Holds the assigned printers in a copy-on-write list, so iterating never sees another thread's
 * add or remove mid-way. Lookups scan in insertion order: by address to get a type, or by type to
 * get the first POS or fiscal entry. When no entry matches, the first-entry getters return an
 * empty address or code 0. Each add, and each remove that finds its address, replaces the cached
 * FiscalDeviceNumbers with an empty one. Numbers read for an earlier assignment are therefore not
 * returned afterwards.
 */
package com.weltetia.notificationicon.Devices.Enumeration;

import com.weltetia.notificationicon.Constants;
import com.weltetia.notificationicon.Devices.Print.Fiscal.Types.FiscalDeviceNumbers;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The printers assigned on this phone, one entry per Bluetooth address. The fiscal printer's
 * numbers are cached here and forgotten whenever the list changes.
 */
public class DeviceList implements Iterable<BluetoothPrintingDevice> {
    private final List<BluetoothPrintingDevice> devices = new CopyOnWriteArrayList<>();
    /**
     * Stays empty until some caller runs setNumbers on the object returned by
     * getDeviceFiscalMemoryUIDs.
     */
    private FiscalDeviceNumbers fiscalDeviceNumbers = new FiscalDeviceNumbers();

    /**
     * A second add for the same address replaces its code.
     */
    public void addDevice(String bluetoothAddress, int code) {
        // The lookup keeps one entry per address: adding an address with code 1 and then with 21
        // leaves one entry with code 21.
        BluetoothPrintingDevice device = findDevice(bluetoothAddress);
        if (device != null) {
            device.setDeviceCode(code);
        } else {
            devices.add(new BluetoothPrintingDevice(bluetoothAddress, code));
        }
        // Reset even when only a code changed, since the cached numbers may have come from the
        // previous model.
        fiscalDeviceNumbers = new FiscalDeviceNumbers();
    }

    public boolean removeDevice(String bluetoothAddress) {
        BluetoothPrintingDevice device = findDevice(bluetoothAddress);
        if (device == null) {
            return false;
        }
        devices.remove(device);
        fiscalDeviceNumbers = new FiscalDeviceNumbers();
        return true;
    }

    public int size() {
        return devices.size();
    }

    @Override
    public Iterator<BluetoothPrintingDevice> iterator() {
        return devices.iterator();
    }

    public String getFirstPOSDeviceAddress() {
        BluetoothPrintingDevice device = findFirst(Constants.DeviceType.POS);
        // An empty string here means no POS printer is assigned.
        return device == null ? "" : device.getBluetoothAddress();
    }

    public String getFirstFiscalDeviceAddress() {
        BluetoothPrintingDevice device = findFirst(Constants.DeviceType.FISCAL);
        return device == null ? "" : device.getBluetoothAddress();
    }

    public int getFirstPOSDeviceCode() {
        BluetoothPrintingDevice device = findFirst(Constants.DeviceType.POS);
        return device == null ? 0 : device.getCode();
    }

    public int getFirstFiscalDeviceCode() {
        BluetoothPrintingDevice device = findFirst(Constants.DeviceType.FISCAL);
        return device == null ? 0 : device.getCode();
    }

    public Constants.DeviceType getDeviceType(String bluetoothAddress) {
        BluetoothPrintingDevice device = findDevice(bluetoothAddress);
        return device == null ? Constants.DeviceType.NA : device.getDeviceType();
    }

    public FiscalDeviceNumbers getDeviceFiscalMemoryUIDs() {
        return fiscalDeviceNumbers;
    }

    private BluetoothPrintingDevice findDevice(String bluetoothAddress) {
        for (BluetoothPrintingDevice device : devices) {
            // The match is an exact string comparison, so the same address in other letter case
            // counts as a different device.
            if (device.getBluetoothAddress().equals(bluetoothAddress)) {
                return device;
            }
        }
        return null;
    }

    private BluetoothPrintingDevice findFirst(Constants.DeviceType type) {
        for (BluetoothPrintingDevice device : devices) {
            if (device.getDeviceType() == type) {
                return device;
            }
        }
        return null;
    }
}
