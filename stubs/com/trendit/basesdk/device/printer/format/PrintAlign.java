// Stand-in for com.trendit.basesdk.device.printer.format.PrintAlign of the TRENDIT POS terminal SDK.
// Alignment of a printed line.
package com.trendit.basesdk.device.printer.format;

public enum PrintAlign {
    FORMAT_ALIGN_LEFT, FORMAT_ALIGN_CENTER
}
