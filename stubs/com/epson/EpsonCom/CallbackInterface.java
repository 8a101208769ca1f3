// Stand-in for com.epson.EpsonCom.CallbackInterface of Epson's "EpsonCom" Android printer SDK.
// The listener an EpsonComDevice reports received printer data to.
package com.epson.EpsonCom;

public interface CallbackInterface {
    EpsonCom.ERROR_CODE CallbackMethod(EpsonComCallbackInfo info);
}
