// Stand-in for com.starmicronics.stario.StarPrinterStatus of Star Micronics' StarIO Android SDK.
// The printer state read by StarIOPort.retreiveStatus.
package com.starmicronics.stario;

public class StarPrinterStatus {
    public boolean offline;
    public boolean receiptPaperEmpty;
    public boolean coverOpen;
}
