/*
 * Declares what a printer link offers: open and close, the ETX1 and ETX2 bytes, the operation
 * mode, and send. send puts the reply into rcvStr, waits up to ttwInSeconds, and reads as much as
 * DeviceResponse selects.
 */
package com.weltetia.notificationicon.Devices.Connection;

import com.weltetia.notificationicon.Devices.Print.Types.DeviceTypes;
import com.weltetia.notificationicon.Utilities.Wrapper;

/**
 * A link to a printing device.
 */
public interface DeviceConnection {
    boolean open();

    void close();

    void setETX1(byte etx1);

    void setETX2(byte etx2);

    void setMode_operation(int mode);

    long get_lastReceiveData();

    String getExtra();

    boolean send(byte[] msg, Wrapper<String> rcvStr, long ttwInSeconds, DeviceTypes.DeviceResponse param);
}
