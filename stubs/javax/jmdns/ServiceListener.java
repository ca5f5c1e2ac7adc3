// Stand-in for the mDNS library's javax.jmdns.ServiceListener (real name): serviceAdded,
// serviceRemoved, serviceResolved. See JmDNS for how services are found without multicast.
package javax.jmdns;

import java.util.EventListener;

public interface ServiceListener extends EventListener {
    void serviceAdded(ServiceEvent event);

    void serviceRemoved(ServiceEvent event);

    void serviceResolved(ServiceEvent event);
}
