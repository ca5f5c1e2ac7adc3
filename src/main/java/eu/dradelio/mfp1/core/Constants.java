package eu.dradelio.mfp1.core;

/**
 * Holds DEFAULT_VALUE, which is null, so callers must handle null, and the printer's own
 * access-point address.
 */
public class Constants {

    /** Default value (null). */
    public static final String DEFAULT_VALUE = null;

    /**
     * The printer's address on its own access point: the system property
     * eu.dradelio.mfp1.printer.address, or 10.192.168.1 when it is not set.
     */
    public static String getPrinterAddress() {
        return System.getProperty("eu.dradelio.mfp1.printer.address", "10.192.168.1");
    }
}
