// Stand-in for the mDNS library's javax.jmdns.ServiceEvent (real name): the service type, the
// service (instance) name and, once resolved, its info.
package javax.jmdns;

public class ServiceEvent {
    private final String type;
    private final String name;
    private final ServiceInfo info;

    ServiceEvent(String type, String name, ServiceInfo info) {
        this.type = type;
        this.name = name;
        this.info = info;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public ServiceInfo getInfo() {
        return info;
    }
}
