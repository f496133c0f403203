/*
 * Stand-in for the Nokia UI API class com.nokia.mid.ui.DeviceControl, which no served artifact holds.
 * Only setLights is provided; it accepts the call and does nothing, since there is no backlight here.
 * Compiled for runs and tests, kept out of the MIDlet jar.
 */
package com.nokia.mid.ui;

public class DeviceControl {
    public static void setLights(int num, int level) {
    }
}
