/*
 * Stand-in for Play services' com.google.android.gms.drive.DriveContents (real name): the bytes
 * of a new file, kept in a scratch file; getOutputStream.
 */
package com.google.android.gms.drive;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class DriveContents {

    private final File file;
    private OutputStream outputStream;

    DriveContents(File file) {
        this.file = file;
    }

    public OutputStream getOutputStream() {
        if (outputStream == null) {
            try {
                outputStream = new FileOutputStream(file);
            } catch (FileNotFoundException e) {
                throw new IllegalStateException("DriveContents cannot be written: " + file, e);
            }
        }
        return outputStream;
    }

    /** Closes what was written and returns the scratch file that holds it. */
    File commit() throws IOException {
        if (outputStream != null) {
            outputStream.close();
            outputStream = null;
        }
        return file;
    }
}
