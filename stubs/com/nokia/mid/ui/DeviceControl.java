// Stand-in for the Nokia UI API's DeviceControl (backlight only): prints what the lights were set
// to on System.out instead of touching any hardware.
package com.nokia.mid.ui;

public class DeviceControl {

    private DeviceControl() {
    }

    /** Prints "DeviceControl.setLights NUM LEVEL". */
    public static void setLights(int num, int level) {
        System.out.println("DeviceControl.setLights " + num + " " + level);
    }
}
