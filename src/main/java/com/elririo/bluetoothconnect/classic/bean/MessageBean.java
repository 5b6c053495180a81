package com.elririo.bluetoothconnect.classic.bean;

/**
 * An entry of BlueManager's message queue.
 */
public class MessageBean {
}
