package com.nokia.mid.ui;

/**
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui): the backlight is a device, so
 * setting it does nothing here.
 */
public class DeviceControl {
    public static void setLights(int num, int level) {
    }
}
