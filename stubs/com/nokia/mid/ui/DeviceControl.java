package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API's DeviceControl (the phone's backlight), which no served jar holds.
 * The emulator has no backlight: the level asked for is only kept.
 */
public class DeviceControl
{
    private static int lightLevel = 100;

    public static void setLights(int num, int level)
    {
        // num is ignored; Nokia's setLights rejects an unsupported one.
        if (level < 0 || level > 100) throw new IllegalArgumentException();
        lightLevel = level;
    }
}
