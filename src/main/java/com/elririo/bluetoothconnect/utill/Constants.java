/*
 * Shared codes and keys for a classic Bluetooth session: message type codes 1 to 5, bundle keys,
 * two connection error texts and connection states 0 to 5. Message codes and state codes reuse the
 * same numbers, so a value means something only together with its message type.
 */
package com.elririo.bluetoothconnect.utill;

public interface Constants {

    /*会话*/
    /**连接保存产品状态*/
    public static final int MESSAGE_STATE_CHANGE           = 1;
    /**读写数据*/
    public static final int MESSAGE_READ                   = 2;
    /**
     * Write message code, covered by the read/write description above MESSAGE_READ.
     */
    public static final int MESSAGE_WRITE                  = 3;
    /**设备名称*/
    public static final int MESSAGE_DEVICE_NAME            = 4;
    /**吐司*/
    public static final int MESSAGE_TOAST                  = 5;

    /**连接设备名称*/
    public static final String DEVICE_NAME      = "device_name";
    public static final String DEVICE_CONNECTED = "device_connected";
    /**Toast的Key*/
    public static final String TOAST            = "toast";
    /**
     * Unlike the neighbouring keys, this and DEVICE_LOST hold message text rather than bundle
     * keys.
     */
    public static final String DEVICE_CONNECTFAILED   = "Unable to connect device";
    public static final String DEVICE_LOST   = "Device connection was lost";
    public static final String DEVICE_TARGET = "device_target";

    /*连接状态*/
    public static final int STATE_NONE              = 0;        //状态：无
    public static final int STATE_LISTEN            = 1;        //状态：正在监听
    public static final int STATE_CONNECTING        = 2;        //状态：正在连接
    public static final int STATE_CONNECTED         = 3;        //状态：已经连接
    public static final int STATE_CONNECTFAILED     = 4;        //状态：连接失败
    public static final int STATE_CONNECTLOST       = 5;        //状态：失去连接

}
