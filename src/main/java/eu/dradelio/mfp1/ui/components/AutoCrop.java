/*
 * Loads the native AutoTrim library once the class initialises and declares its one native method.
 */
package eu.dradelio.mfp1.ui.components;

public class AutoCrop {
    static {
        System.loadLibrary("AutoTrim");
    }
    public static native int AutoTrimRect( String file, float[] boundsNet, int pw, int ph, int tw, int th, int width );
}
