/*
 * Holds one public mutable flag, false until a caller sets it.
 */
package com.telrenor.ssrecorder;

public class AutoStartThreshold {
    public boolean startAutoThreshold = false;
}
