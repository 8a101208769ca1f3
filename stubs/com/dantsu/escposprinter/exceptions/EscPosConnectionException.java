// Stand-in for com.dantsu.escposprinter.exceptions.EscPosConnectionException of DantSu's ESCPOS-ThermalPrinter-Android
// library (served only by JitPack, which this build cannot reach). Thrown when a printer connection cannot be opened
// or written.
package com.dantsu.escposprinter.exceptions;

public class EscPosConnectionException extends Exception {
    public EscPosConnectionException(String message) {
        super(message);
    }
}
