// Stand-in for com.epson.EpsonCom.EpsonCom of Epson's "EpsonCom" Android printer SDK (a vendor jar no registry serves).
// Only the enums and the error text that SampleCodeforEpsonComActivity uses.
package com.epson.EpsonCom;

public class EpsonCom {

    public enum ERROR_CODE {
        SUCCESS, INVALID_PARAMETER, DEVICE_ALREADY_OPEN, DEVICE_NOT_OPEN, FAILED_TO_OPEN_PORT, FAILED_TO_WRITE
    }

    public enum PORT_TYPE { ETHERNET }

    public enum FONT { FONT_A }

    /** Kind of data a callback reports; ASB is an automatic status block sent by the printer. */
    public enum RECEIVED_DATA_TYPE { ASB }

    /** Detail of the last port failure (e.g. "Connection refused"), added to the error text. */
    static volatile String lastDetail = "";

    public static String getErrorText(ERROR_CODE code) {
        switch (code) {
            case SUCCESS: return "Success";
            case INVALID_PARAMETER: return "Invalid device parameters";
            case DEVICE_ALREADY_OPEN: return "Device is already open";
            case DEVICE_NOT_OPEN: return "Device is not open";
            case FAILED_TO_OPEN_PORT: return "Failed to open port: " + lastDetail;
            default: return "Failed to write to the printer: " + lastDetail;
        }
    }
}
