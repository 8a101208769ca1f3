// Stand-in for com.epson.EpsonCom.EpsonComCallbackInfo of Epson's "EpsonCom" Android printer SDK.
// What a callback carries: the kind of data received.
package com.epson.EpsonCom;

public class EpsonComCallbackInfo {
    public EpsonCom.RECEIVED_DATA_TYPE ReceivedDataType;
}
