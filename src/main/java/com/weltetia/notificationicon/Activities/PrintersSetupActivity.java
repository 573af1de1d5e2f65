/*
 * Lists the adapter's bonded Bluetooth devices, each tagged with the type saved for its address,
 * and hosts a two-page pager of printer models. A tap stores the chosen device, and a later model
 * pick through onDeviceSelected adds it to GlobalData.deviceList. The list size is saved to shared
 * preferences, and the row is redrawn. A long press on an assigned device asks for confirmation,
 * then removes the device and saves the list. Picking a model before any tap shows an error dialog
 * instead.
 */
package com.weltetia.notificationicon.Activities;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.weltetia.notificationicon.Adapters.BTDeviceAdapter;
import com.weltetia.notificationicon.Adapters.FragmentAdapter;
import com.weltetia.notificationicon.Constants;
import com.weltetia.notificationicon.DeviceInfo;
import com.weltetia.notificationicon.Dialogs.CustomDialogs;
import com.weltetia.notificationicon.Dialogs.IDialogEventListener;
import com.weltetia.notificationicon.Dialogs.QuestionDialog;
import com.weltetia.notificationicon.GlobalData;
import com.weltetia.notificationicon.OnDeviceSelectedListener;
import com.weltetia.notificationicon.R;

import java.util.ArrayList;

/**
 * Assigns printer models to the paired Bluetooth devices: the user taps a device, then a model on
 * the fiscal or POS page. A long press on an assigned device removes it from the printer list.
 */
public class PrintersSetupActivity extends AppCompatActivity implements OnDeviceSelectedListener,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    /**
     * Filled in the same order as the list view, so a list position indexes straight into it. It
     * stays empty when Bluetooth is missing or off.
     */
    private ArrayList<DeviceInfo> pairedDevices = new ArrayList<>();
    private BTDeviceAdapter devicesAdapter;
    /**
     * Set by the last tap and null until then; onDeviceSelected reports null as an error.
     */
    private DeviceInfo selectedDevice = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_printers_setup);

        // Without an enabled adapter no device is listed, so nothing can be selected or assigned.
        if (GlobalData.bluetoothAdapter != null && GlobalData.bluetoothAdapter.isEnabled()) {
            for (BluetoothDevice device : GlobalData.bluetoothAdapter.getBondedDevices()) {
                DeviceInfo deviceInfo = new DeviceInfo(device);
                deviceInfo.setDeviceType(GlobalData.getDeviceType(device.getAddress()));
                pairedDevices.add(deviceInfo);
            }
        }

        devicesAdapter = new BTDeviceAdapter(this, pairedDevices);
        ListView devicesList = findViewById(R.id.list_bluetooth_devices);
        devicesList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        devicesList.setAdapter(devicesAdapter);
        devicesList.setOnItemClickListener(this);
        devicesList.setOnItemLongClickListener(this);

        ViewPager pager = findViewById(R.id.printers_setup_pager);
        pager.setAdapter(new FragmentAdapter(getSupportFragmentManager(), this, 2));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        selectedDevice = pairedDevices.get(position);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        final DeviceInfo device = pairedDevices.get(position);
        // An unassigned device has nothing to remove; returning false leaves the long press
        // unconsumed.
        if (device.getDeviceType() == Constants.DeviceType.NA) {
            return false;
        }
        new QuestionDialog(this).show(getString(R.string.printers_setup_remove_title),
                getString(R.string.printers_setup_remove_question, device.getBluetoothInfo().getName()),
                getString(R.string.printers_setup_yes), getString(R.string.printers_setup_no),
                new IDialogEventListener() {
                    @Override
                    public void onDialogPositiveClick(Object data) {
                        if (GlobalData.removeDeviceFromList(device.getBluetoothInfo().getAddress())) {
                            // Saves and redraws only when a device was actually removed; the row's
                            // own DeviceInfo is reset so that it matches the list.
                            GlobalData.data.saveSharedPrefs(GlobalData.deviceList.size());
                            device.resetDevice();
                            devicesAdapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onDialogNegativeClick() {
                    }
                });
        return true;
    }

    @Override
    public void onDeviceSelected(int deviceCode) {
        try {
            // Called only for its check. Any exception from it, like a missing selection, lands in
            // the catch and is shown as an error message.
            GlobalData.isBluetoothEnabled(this);
            if (selectedDevice == null) {
                throw new Exception(getString(R.string.printers_setup_no_device_selected));
            }
            GlobalData.deviceList.addDevice(selectedDevice.getBluetoothInfo().getAddress(), deviceCode);
            GlobalData.data.saveSharedPrefs(GlobalData.deviceList.size());
            // The row's DeviceInfo is updated as well as the device list, so the redraw shows the
            // new code without rebuilding pairedDevices.
            selectedDevice.setDeviceCode(deviceCode);
            devicesAdapter.notifyDataSetChanged();
        } catch (Exception ex) {
            CustomDialogs.showErrorMessage(this, ex.getMessage());
        }
    }
}
