package printers;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the phone's Bluetooth link to its paired printers (printers are devices and are
 * not here). Every RFCOMM socket the app opens is a fresh one, wired to the printer stand-in
 * registered for the device's address. pair() does what pairing on a phone gives the app.
 */
@Implements(BluetoothDevice.class)
public class ShadowPrinterDevice extends ShadowBluetoothDevice {
    private static final Map<String, PrinterStandIn> standIns = new ConcurrentHashMap<>();
    private static final Set<String> refusedServiceRecords = ConcurrentHashMap.newKeySet();

    @RealObject
    private BluetoothDevice device;

    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        super.createRfcommSocketToServiceRecord(uuid);
        if (refusedServiceRecords.contains(device.getAddress())) {
            BluetoothSocket refused = Shadow.newInstanceOf(BluetoothSocket.class);
            ReflectionHelpers.setField(refused, "mDevice", device);
            ((ShadowBluetoothSocket) Shadow.extract(refused)).setConnectException(new IOException("Service discovery failed"));
            refused.close();
            return refused;
        }
        return createRfcommSocket(1);
    }

    /**
     * The socket on a fixed channel, which the app reaches through reflection when the socket
     * by service record does not connect.
     */
    @Implementation
    protected BluetoothSocket createRfcommSocket(int channel) {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        ReflectionHelpers.setField(socket, "mDevice", device);
        PrinterStandIn standIn = standIns.get(device.getAddress());
        if (standIn != null) {
            standIn.attach(socket);
        }
        return socket;
    }

    /**
     * Turns Bluetooth on and pairs the given stand-ins with the phone, under their names.
     */
    public static void pair(Application application, Map<String, PrinterStandIn> printers) {
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        Set<BluetoothDevice> bonded = new HashSet<>();
        for (Map.Entry<String, PrinterStandIn> printer : printers.entrySet()) {
            BluetoothDevice device = adapter.getRemoteDevice(printer.getKey());
            shadowOf(device).setName(printer.getValue().getName());
            shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
            standIns.put(printer.getKey(), printer.getValue());
            bonded.add(device);
        }
        shadowOf(adapter).setBondedDevices(bonded);
    }

    /**
     * The printer at this address refuses the socket by service record, as some do.
     */
    public static void refuseServiceRecord(String address) {
        refusedServiceRecords.add(address);
    }

    public static void unpairAll() {
        standIns.clear();
        refusedServiceRecords.clear();
    }
}
