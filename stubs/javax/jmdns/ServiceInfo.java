// Stand-in for the mDNS library's javax.jmdns.ServiceInfo (real name), the resolved service info:
// name, host address and TXT properties, as the answering device reported them.
package javax.jmdns;

import java.util.Map;

public class ServiceInfo {
    private final String name;
    private final String hostAddress;
    private final Map<String, String> txt;

    ServiceInfo(String name, String hostAddress, Map<String, String> txt) {
        this.name = name;
        this.hostAddress = hostAddress;
        this.txt = txt;
    }

    /** The host address, e.g. "127.0.0.2". */
    public String getHostAddress() {
        return hostAddress;
    }

    /** The service (instance) name. */
    public String getName() {
        return name;
    }

    /** A TXT property, or null when the service did not report it. */
    public String getPropertyString(String key) {
        return txt.get(key);
    }
}
