// Stand-in for com.trendit.basesdk.device.printer.PrinterDevice of the TRENDIT POS terminal SDK (a vendor library no
// registry serves). Lines are queued by printText/printDottedLines and printed by startPrint. The built-in printer is
// reached only through the terminal's own firmware, which this machine does not have, so startPrint reports
// RESULT_NO_PRINTER to the listener, the way the SDK reports a printer fault.
package com.trendit.basesdk.device.printer;

import com.trendit.basesdk.device.printer.format.TextFormat;

import java.util.ArrayList;
import java.util.List;

public class PrinterDevice {

    /** Result code for "no printer on this device". */
    public static final int RESULT_NO_PRINTER = -1;

    private final List<String> queue = new ArrayList<>();

    /** Queues text; a null format prints it with the default style. */
    public void printText(TextFormat format, String text) {
        queue.add(text);
    }

    public void printDottedLines(TextFormat format, int lines) {
        for (int i = 0; i < lines; i++) {
            queue.add("- - - - - - - - - - - - - - - -\n");
        }
    }

    public void startPrint(OnPrintTaskListener listener) {
        // no built-in printer here: nothing to print on
        listener.onPrintResult(RESULT_NO_PRINTER);
    }

    /** Drops the queued job. */
    public void cancel() {
        queue.clear();
    }
}
