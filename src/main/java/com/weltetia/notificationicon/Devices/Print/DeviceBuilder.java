/*
 * Maps a model code to a builder whose create method makes the matching Device over a
 * BluetoothService. Both kinds share WS_Server.mSyncObject and the global context. factory throws
 * for any code other than 1 or 21, so callers must handle an unassigned or unknown model.
 */
package com.weltetia.notificationicon.Devices.Print;

import com.weltetia.notificationicon.Devices.Connection.BluetoothService;
import com.weltetia.notificationicon.Devices.Print.Fiscal.FiscalDevice;
import com.weltetia.notificationicon.GlobalData;
import com.weltetia.notificationicon.PrinterController;
import com.weltetia.notificationicon.WS_Server;

/**
 * Makes the printing device for a model code: 1 is the Tremol FP07 fiscal printer, 21 the POS
 * printer.
 */
public abstract class DeviceBuilder {
    public static final int DEVICE_CODE_TREMOL_FP07 = 1;
    public static final int DEVICE_CODE_POS = 21;

    public abstract Device create(BluetoothService service, Object[] args);

    public static DeviceBuilder factory(int deviceCode) throws Exception {
        switch (deviceCode) {
            case DEVICE_CODE_TREMOL_FP07:
                // args, when given, holds the URN cache key.
                return new DeviceBuilder() {
                    @Override
                    public Device create(BluetoothService service, Object[] args) {
                        // A missing or empty args gives key 0, which FiscalDevice treats as no URN
                        // caching. A first element that is not an Integer makes the cast throw.
                        int urnCacheKey = (args != null && args.length > 0) ? (Integer) args[0] : 0;
                        return new FiscalDevice(service, WS_Server.mSyncObject, GlobalData.getContext(), urnCacheKey);
                    }
                };
            case DEVICE_CODE_POS:
                return new DeviceBuilder() {
                    @Override
                    public Device create(BluetoothService service, Object[] args) {
                        return new PrinterController(service, WS_Server.mSyncObject, GlobalData.getContext());
                    }
                };
            default:
                // The message carries the code, for example "Unknown printer model code: 0" when
                // the first-device getters found no printer of that kind.
                throw new Exception("Unknown printer model code: " + deviceCode);
        }
    }
}
