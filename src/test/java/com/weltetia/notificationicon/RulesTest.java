/*
 * Checks, without any screen, the pieces the print jobs are built from: how DeviceList merges and
 * drops printers by address, which saved printers GlobalData reloads from shared preferences, the
 * bytes PrinterController frames a command in, how DeviceErrorTremolFP07 turns status bytes and
 * error character pairs into flags and text, and which device DeviceBuilder makes for each model
 * code. The tests share only the static GlobalData.deviceList, which tearDown replaces after each
 * one.
 */
package com.weltetia.notificationicon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.weltetia.notificationicon.Devices.Enumeration.DeviceList;
import com.weltetia.notificationicon.Devices.Print.DeviceBuilder;
import com.weltetia.notificationicon.Devices.Print.Fiscal.FiscalDevice;
import com.weltetia.notificationicon.Utilities.Search;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.Charset;
import java.util.Set;

/**
 * The rules the jobs rest on: the printer list and its saving, frames, status and error
 * decoding.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @After
    public void tearDown() {
        // GlobalData.deviceList is static, so without a fresh list the printers one test adds
        // would still be there in the next.
        GlobalData.deviceList = new DeviceList();
    }

    @Test
    public void deviceListKeepsOnePrinterPerAddress() {
        DeviceList list = new DeviceList();
        // An empty list answers an empty address, code 0 and DeviceType.NA rather than failing.
        assertEquals("", list.getFirstFiscalDeviceAddress());
        assertEquals(0, list.getFirstPOSDeviceCode());
        assertEquals(Constants.DeviceType.NA, list.getDeviceType("AA"));

        list.addDevice("AA", 21);
        list.addDevice("BB", 1);
        list.getDeviceFiscalMemoryUIDs().setNumbers("ZK1", "50");
        // Re-adding AA with code 1 replaces its entry instead of adding a third. The size stays 2,
        // AA becomes the first fiscal printer, no POS printer is left, and the fiscal memory
        // numbers set before are cleared.
        list.addDevice("AA", 1);
        assertEquals(2, list.size());
        assertEquals("AA", list.getFirstFiscalDeviceAddress());
        assertEquals("", list.getFirstPOSDeviceAddress());
        assertEquals(Constants.DeviceType.FISCAL, list.getDeviceType("AA"));
        assertEquals("", list.getDeviceFiscalMemoryUIDs().getDeviceUID());

        list.getDeviceFiscalMemoryUIDs().setNumbers("ZK1", "50");
        // Removing an address that is not listed returns false and leaves the stored numbers
        // alone. Removing AA returns true, makes BB the first fiscal printer and clears the
        // numbers again.
        assertFalse(list.removeDevice("CC"));
        assertEquals("ZK1", list.getDeviceFiscalMemoryUIDs().getDeviceUID());
        assertTrue(list.removeDevice("AA"));
        assertEquals("BB", list.getFirstFiscalDeviceAddress());
        assertEquals("", list.getDeviceFiscalMemoryUIDs().getFiscalMemoryUID());
    }

    @Test
    public void savedPrintersComeBackOnlyWhilePaired() {
        Context context = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Only the first address is paired, so the second printer saved below must not come back
        // on reload.
        shadowOf(adapter).setBondedDevices(Set.of(adapter.getRemoteDevice("00:00:00:00:00:01")));
        GlobalData.deviceList.addDevice("00:00:00:00:00:01", 1);
        GlobalData.deviceList.addDevice("00:00:00:00:00:02", 21);
        // Saved with the list's size, 2; constructing GlobalData is what reads the preferences
        // back, as the next lines show.
        new GlobalData(context).saveSharedPrefs(GlobalData.deviceList.size());

        GlobalData.deviceList = new DeviceList();
        GlobalData data = new GlobalData(context);
        // Only the paired printer returns, and it is the fiscal one with code 1.
        assertEquals(1, GlobalData.deviceList.size());
        assertEquals(1, GlobalData.getFiscalDeviceCode());

        GlobalData.deviceList = new DeviceList();
        // Saving with an empty list and a count of 0 does not wipe what was stored: the next
        // reload still finds the one paired printer.
        data.saveSharedPrefs(0);
        new GlobalData(context);
        assertEquals(1, GlobalData.deviceList.size());
    }

    @Test
    public void framesCarryLengthSequenceAndChecksum() throws Exception {
        PrinterController printer = new PrinterController(null, null, null);
        // 0x02 starts the frame and 0x23 is 0x22 plus the one data byte. 0x21 is the first
        // sequence number, followed by the data. The checksum 0x23 ^ 0x21 ^ 0x20 = 0x22 is written
        // as two nibbles each plus 0x30, giving '2' and '2', and 0x0A ends the frame.
        assertArrayEquals(new byte[]{0x02, 0x23, 0x21, 0x20, '2', '2', 0x0A}, printer.getZekaFpPacket(" "));

        // 0x24 ^ 0x22 ^ '1' ^ 'Х' (0xD5 in Windows-1251) = 0xE2: both nibbles stay in 0x30..0x3F.
        byte[] cyrillic = printer.getZekaFpPacket("1Х");
        // The sequence byte has gone from 0x21 to 0x22 for the second frame from the same
        // controller, and length 0x24 counts the two data bytes.
        assertArrayEquals(new byte[]{0x02, 0x24, 0x22, '1', (byte) 0xD5, 0x3E, 0x32, 0x0A}, cyrillic);

        // indexOf searches from the given start index: from index 2 the first 2 is at 3, while a
        // start equal to the length finds nothing and gives -1.
        assertEquals(3, Search.indexOf(new byte[]{1, 2, 1, 2}, (byte) 2, 2));
        assertEquals(-1, Search.indexOf(new byte[]{1, 2}, (byte) 2, 2));
        assertEquals(Constants.FiscalOperation.FISCAL_OPERATION_GET_UID, Constants.FiscalOperation.get(7));
        // Codes with no operation, above the range or negative, map to FISCAL_OPERATION_NA instead
        // of throwing.
        assertEquals(Constants.FiscalOperation.FISCAL_OPERATION_NA, Constants.FiscalOperation.get(9));
        assertEquals(Constants.FiscalOperation.FISCAL_OPERATION_NA, Constants.FiscalOperation.get(-1));
    }

    @Test
    public void statusAndErrorsDecode() {
        // This five-byte status decodes to no paper and an open fiscal receipt but no open
        // non-fiscal receipt; the shorter array on the next check decodes with paper present.
        DeviceStatusTremolFP07 status = DeviceErrorTremolFP07.getDetailedStatus(new byte[]{(byte) 0x80, (byte) 0x81, (byte) 0x82, 0, 0});
        assertTrue(status.isNoPaper());
        assertTrue(status.isFiscalCheckOpened());
        assertFalse(status.isNonFiscalCheckOpened());
        assertFalse(DeviceErrorTremolFP07.getDetailedStatus(new byte[]{1, 1, 3, 0}).isNoPaper());

        // Each of the two characters maps to its own message and the two are joined with "; ".
        // When both messages are empty the result is an empty string, but an empty first message
        // still leaves the separator, as the next case shows.
        assertEquals("", DeviceErrorTremolFP07.getSimpleStatusErrorMessage((byte) '0', (byte) '0'));
        assertEquals("; Синтактична грешка!", DeviceErrorTremolFP07.getSimpleStatusErrorMessage((byte) '0', (byte) '4'));
        assertEquals("Отворен фискален бон!; Непозволена команда!", DeviceErrorTremolFP07.getSimpleStatusErrorMessage((byte) '4', (byte) '2'));
        // Characters with no entry each give "Unknown error".
        assertEquals("Unknown error; Unknown error", DeviceErrorTremolFP07.getSimpleStatusErrorMessage((byte) 'x', (byte) 'y'));
    }

    @Test
    public void devicesAreMadeForTheirModelCodes() throws Exception {
        GlobalData.deviceList.addDevice("AA", 1);
        // Model code 1 makes a FiscalDevice and 21 a plain PrinterController; a code with no
        // device makes factory throw, with the code in the message.
        assertTrue(DeviceBuilder.factory(1).create(null, new Object[]{5}) instanceof FiscalDevice);
        assertEquals(PrinterController.class, DeviceBuilder.factory(21).create(null, null).getClass());
        try {
            DeviceBuilder.factory(7);
            throw new AssertionError("model 7 has no device");
        } catch (Exception expected) {
            assertTrue(expected.getMessage().contains("7"));
        }

        // isHaveUrnInKlen is false when create gets no arguments, and also for an empty URN.
        FiscalDevice noKey = (FiscalDevice) DeviceBuilder.factory(1).create(null, null);
        assertFalse(noKey.isHaveUrnInKlen("URN-1"));
        assertFalse(((FiscalDevice) DeviceBuilder.factory(1).create(null, new Object[]{9})).isHaveUrnInKlen(""));
        // The X report command is the bytes of "|X" in Windows-1251, the same text the fiscal
        // printer's journal shows in ScreensTest.
        assertArrayEquals("|X".getBytes(Charset.forName("WINDOWS-1251")), PrinterController.getPrinterCommand(Constants.FiscalOperation.FISCAL_REPORT_X));
    }
}
