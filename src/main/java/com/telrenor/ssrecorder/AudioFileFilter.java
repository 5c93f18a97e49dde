/*
 * Accepts a file when its lower-cased name ends with a listed extension; with only "aac" listed,
 * the check is a plain suffix match on those letters.
 */
package com.telrenor.ssrecorder;

import java.io.File;
import java.io.FileFilter;

public class AudioFileFilter implements FileFilter {
    private final String[] okFileExtensions =  new String[] {"aac"};

    @Override
    public boolean accept(File file) {
        for (String extension : okFileExtensions) {
            if (file.getName().toLowerCase().endsWith(extension)) {
                return true;
            }
        }
        return false;
    }
}
