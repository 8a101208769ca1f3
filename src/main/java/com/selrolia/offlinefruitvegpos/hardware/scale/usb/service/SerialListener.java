/*
 * Callback contract for a serial link: connection outcome, incoming bytes and I/O errors.
 */
package com.selrolia.offlinefruitvegpos.hardware.scale.usb.service;

public interface SerialListener {
    void onSerialConnect ();
    void onSerialConnectError(Exception e);
    void onSerialRead(byte[] data);
    void onSerialIoError(Exception e);
}
