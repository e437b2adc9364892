// Stand-in for the Siemens game API's Light (display backlight): prints "Light on" / "Light off"
// on System.out instead of touching any hardware.
package com.siemens.mp.game;

public class Light {

    private Light() {
    }

    public static void setLightOn() {
        System.out.println("Light on");
    }

    public static void setLightOff() {
        System.out.println("Light off");
    }
}
