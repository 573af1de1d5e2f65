package com.weltetia.notificationicon.Devices.Print.Types;

public class DeviceTypes {

    /**
     * How much of the answer to wait for: a single byte, or everything up to the end-of-packet
     * byte.
     */
    public enum DeviceResponse { ONLY_ONE_BYTE, UNTIL_END_OF_PACKET }
}
