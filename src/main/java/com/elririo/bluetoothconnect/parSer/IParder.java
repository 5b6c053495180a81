/*
 * Common contract for byte parsers: whole chunks, single bytes, MAC setter.
 */
package com.elririo.bluetoothconnect.parSer;

public interface IParder {

    void parseBytes(byte[] bytes);

    int parseByte(byte data);

    void setMac(String mac);
}
