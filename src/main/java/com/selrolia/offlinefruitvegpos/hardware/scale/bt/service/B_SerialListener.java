package com.selrolia.offlinefruitvegpos.hardware.scale.bt.service;

import java.util.ArrayDeque;

/**
 * Callbacks from the Bluetooth serial service: connection success or failure, received bytes
 * (single chunks from the socket, batches of chunks on the main thread), and I/O failure.
 */
public interface B_SerialListener {
    void onSerialConnect();
    void onSerialConnectError(Exception e);
    void onSerialRead(byte[] data);
    void onSerialRead(ArrayDeque<byte[]> datas);
    void onSerialIoError(Exception e);
}
