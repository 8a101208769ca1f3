// Stand-in for com.trendit.basesdk.device.printer.OnPrintTaskListener of the TRENDIT POS terminal SDK.
// Told the outcome of a print job: 0 is success, any other value an error code.
package com.trendit.basesdk.device.printer;

public interface OnPrintTaskListener {
    void onPrintResult(int result);
}
