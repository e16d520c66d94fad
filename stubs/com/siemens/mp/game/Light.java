package com.siemens.mp.game;

/**
 * Stand-in for the Siemens phone's display light: does nothing.
 */
public class Light {
    public static void setLightOn() {
    }

    public static void setLightOff() {
    }
}
