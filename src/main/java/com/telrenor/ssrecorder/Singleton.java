/*
 * Shares app-wide values through static fields, which the private constructor initialises on the
 * first getInstance call only. Before that call, they keep Java defaults, so isAutoThresholdDone
 * reads false.
 */
package com.telrenor.ssrecorder;

public class Singleton {
    private static Singleton single_instance = null;
    public static boolean isRecordingRecFragment;
    public static long timerBaseRecFragment;
    public static boolean validFramentData;
    public static String currentProductID;
    public static boolean isAutoThresholdDone;

    private Singleton()
    {
        isRecordingRecFragment = false;
        timerBaseRecFragment = 0;
        validFramentData = false;
        currentProductID = "";
        isAutoThresholdDone = true;
    }

    public static Singleton getInstance()
    {
        if (single_instance == null)
            single_instance = new Singleton();
        return single_instance;
    }
}
