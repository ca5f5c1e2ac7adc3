// Stand-in for the mDNS library's resolved service info (the app calls it javax.a.d): name, host
// address and TXT properties, as the answering device reported them.
package javax.a;

import java.util.Map;

public class d {
    private final String name;
    private final String hostAddress;
    private final Map<String, String> txt;

    d(String name, String hostAddress, Map<String, String> txt) {
        this.name = name;
        this.hostAddress = hostAddress;
        this.txt = txt;
    }

    /** The host address, e.g. "127.0.0.2". */
    public String l() {
        return hostAddress;
    }

    /** The service (instance) name. */
    public String c() {
        return name;
    }

    /** A TXT property, or null when the service did not report it. */
    public String a(String key) {
        return txt.get(key);
    }
}
