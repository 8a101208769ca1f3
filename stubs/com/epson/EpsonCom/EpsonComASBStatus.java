// Stand-in for com.epson.EpsonCom.EpsonComASBStatus of Epson's "EpsonCom" Android printer SDK.
// The printer state decoded from its last automatic status block (ESC/POS GS a).
package com.epson.EpsonCom;

public class EpsonComASBStatus {
    public boolean Online;
    public boolean CoverOpen;
    public boolean PaperOut;
    public boolean PaperNearEnd;
    public boolean SlipSelectedAsActiveSheet;
}
