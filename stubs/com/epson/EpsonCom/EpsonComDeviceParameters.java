// Stand-in for com.epson.EpsonCom.EpsonComDeviceParameters of Epson's "EpsonCom" Android printer SDK.
// Where the printer is: port type, IP address and TCP port.
package com.epson.EpsonCom;

public class EpsonComDeviceParameters {
    public EpsonCom.PORT_TYPE PortType;
    public String IPAddress;
    public int PortNumber;
}
