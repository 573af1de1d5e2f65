/*
 * Supplies the pages of a pager: position 0 is a fiscal-device fragment and position 1 is a
 * POS-device fragment. Each page is handed a list that the static loaders build from resource
 * arrays. Each loader reads a typed array whose entries point to string arrays, one per device,
 * and wraps each one in a DeviceItemData. The page count comes from tabCount given to the
 * constructor.
 */
package com.weltetia.notificationicon.Adapters;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.weltetia.notificationicon.DeviceItemData;
import com.weltetia.notificationicon.Fragments.FiscalDevicesFragment;
import com.weltetia.notificationicon.Fragments.POSDevicesFragment;
import com.weltetia.notificationicon.R;

import java.util.ArrayList;

public class FragmentAdapter extends FragmentStatePagerAdapter {
    private Context context;
    private int tabCount;

    public FragmentAdapter(FragmentManager fm, Context context, int tabCount) {
        super(fm);
        this.context = context;
        this.tabCount = tabCount;
    }//FragmentAdapter

    /**
     * The list is rebuilt from resources on every call. getResourceId falls back to 0 for an entry
     * that is not a resource reference, and such entries are skipped.
     */
    public static ArrayList<DeviceItemData> getFiscalDeviceList(Context context) {
        ArrayList<DeviceItemData> listFiscal = new ArrayList<>();
        try {
            Resources resOut = context.getResources();
            TypedArray ta = resOut.obtainTypedArray(R.array.devices_fiscal_array);
            for (int i = 0; i < ta.length(); i++) {
                int resId = ta.getResourceId(i, 0);
                // For example, an entry referencing another string array has a positive id and
                // becomes a DeviceItemData built from that array's strings. An entry that is a
                // plain value yields the default 0 and adds nothing.
                if (resId > 0) {
                    listFiscal.add(new DeviceItemData(context, resOut.getStringArray(resId)));
                }
            }
            ta.recycle();
            return listFiscal;
        } catch (Exception err) {
            Log.d("GlobalSettings", "getFiscalDeviceList: " + err.getMessage());
            // Any exception gives null rather than a partial or empty list. The fragments then
            // receive null.
            return null;
        }
    }//getFiscalDeviceList

    /**
     * Works like getFiscalDeviceList but reads devices_pos_array, and logs failures under the same
     * tag.
     */
    public static ArrayList<DeviceItemData> getPOSDeviceList(Context context) {
        ArrayList<DeviceItemData> listPOS = new ArrayList<>();
        try {
            Resources resOut = context.getResources();
            TypedArray ta = resOut.obtainTypedArray(R.array.devices_pos_array);
            for (int i = 0; i < ta.length(); i++) {
                int resId = ta.getResourceId(i, 0);
                if (resId > 0) {
                    listPOS.add(new DeviceItemData(context, resOut.getStringArray(resId)));
                }
            }
            ta.recycle();

            return listPOS;
        } catch (Exception err) {
            Log.d("GlobalSettings", "getPOSDeviceList: " + err.getMessage());
            return null;
        }
    }//getPOSDeviceList

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                // A new fragment and a freshly loaded list are made for each request, because the
                // state adapter may destroy and recreate pages.
                return new FiscalDevicesFragment(getFiscalDeviceList(context));
            case 1:
                return new POSDevicesFragment(getPOSDeviceList(context));
        }

        // Only positions 0 and 1 produce a fragment, so tabCount must not exceed 2.
        return null;
    }//getItem

    @Override
    public int getCount() {
        // The pager requests positions 0 to tabCount - 1.
        return tabCount;
    }

}//FragmentAdapter
