package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API's DeviceControl, which no registry serves. There is no vibrator
 * here: each request prints one line to standard output, so a run shows when the game asks for one.
 */
public class DeviceControl {

    /**
     * No range check here; the Nokia method rejects frequencies outside 0–100.
     */
    public static void startVibra(int frequency, long duration) {
        System.out.println("DeviceControl.startVibra(" + frequency + ", " + duration + ")");
    }
}
