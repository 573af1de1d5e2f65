/*
 * Lists POS devices in a ListView and passes the device code of a tapped row to the host activity.
 * The host is cast to OnDeviceSelectedListener in onAttach, before any view exists, and the click
 * handler uses that reference. The devices come from the constructor, or from FragmentAdapter in
 * onCreateView when the fragment was created with no arguments.
 */
package com.weltetia.notificationicon.Fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.weltetia.notificationicon.Adapters.DeviceItemAdapter;
import com.weltetia.notificationicon.Adapters.FragmentAdapter;
import com.weltetia.notificationicon.DeviceItemData;
import com.weltetia.notificationicon.OnDeviceSelectedListener;
import com.weltetia.notificationicon.R;

import java.util.ArrayList;

public class POSDevicesFragment extends Fragment {
    /**
     * Remains null after the no-argument constructor until onCreateView loads it.
     */
    private ArrayList<DeviceItemData> posDevices;

    /**
     * Set in onAttach to the host activity; the item click handler relies on it.
     */
    private OnDeviceSelectedListener mCallback;

    public POSDevicesFragment(ArrayList<DeviceItemData> posDevices) {
        this.posDevices = posDevices;
    }

    /**
     * Used when the system recreates the fragment; the list is then read again from the resources.
     */
    public POSDevicesFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When the system recreates the fragment no list was passed in, so it is rebuilt through
        // FragmentAdapter.
        if (posDevices == null) {
            posDevices = FragmentAdapter.getPOSDeviceList(getContext());
        }
        View v = inflater.inflate(R.layout.activity_pos_devices, container, false);

        DeviceItemAdapter adapter = new DeviceItemAdapter(getContext(), posDevices);

        ListView listView = v.findViewById(R.id.list_pos_devices);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Items in the adapter are DeviceItemData, so the cast holds; only the device code
                // reaches the host.
                DeviceItemData dev = (DeviceItemData) parent.getItemAtPosition(position);

                // Send the event to the host activity
                mCallback.onDeviceSelected(dev.getDeviceCode());
            }
        });

        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            // A host without the interface fails when attached, not on the first tap.
            mCallback = (OnDeviceSelectedListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnDeviceSelectedListener interface!");
        }
    }
}
