/*
 * Turns a list of DeviceInfo items into list rows. Each row shows the Bluetooth name, the MAC
 * address, and a coloured label for the device type. The super call passes layout 0 because
 * getView inflates view_bluetooth_devices itself. All three text views are rewritten on every
 * call, so recycled rows never keep stale values.
 */
package com.weltetia.notificationicon.Adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.weltetia.notificationicon.DeviceInfo;
import com.weltetia.notificationicon.R;

import java.util.ArrayList;

public class BTDeviceAdapter extends ArrayAdapter<DeviceInfo> {

    public BTDeviceAdapter(Context context, ArrayList<DeviceInfo> device) {
        super(context, 0, device);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DeviceInfo device = getItem(position);

        // A recycled row is reused as is. Only a missing row triggers a new inflation with
        // attachToRoot false, since the list view attaches the row itself.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.view_bluetooth_devices, parent, false);
        }
        TextView tvName = convertView.findViewById(R.id.view_bluetooth_devices_name);
        tvName.setText(device.getBluetoothInfo().getName());

        TextView tvMAC = convertView.findViewById(R.id.view_bluetooth_devices_mac);
        String mac = device.getBluetoothInfo().getAddress();
        tvMAC.setText(mac);

        TextView tvType = convertView.findViewById(R.id.view_bluetooth_devices_type);
        // These defaults, empty text in black, stay for any device type other than POS and FISCAL.
        // That clears a label left over from a recycled row.
        String typeTxt = "";
        int typeClr = Color.BLACK;

        switch (device.getDeviceType()) {
            case POS:
                typeTxt = convertView.getResources().getString(R.string.printer_type_pos);
                // Color.rgb(0, 100, 0) is a dark green.
                typeClr = Color.rgb(0, 100, 0);
                break;
            case FISCAL:
                typeTxt = convertView.getResources().getString(R.string.printer_type_fiscal);
                // parseColor takes the #RRGGBB form and gives an opaque light blue.
                typeClr = Color.parseColor("#76a9fc");
                break;
        }

        tvType.setText(typeTxt);
        tvType.setTextColor(typeClr);

        return convertView;
    }//getView
}//BTDeviceAdapter
