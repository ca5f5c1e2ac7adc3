package eu.dradelio.mfp1.core;

/**
 * Holds only DEFAULT_VALUE, which is null, so callers must handle null.
 */
public class Constants {

    /** Default value (null). */
    public static final String DEFAULT_VALUE = null;
}
