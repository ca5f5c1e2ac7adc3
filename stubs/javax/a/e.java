// Stand-in for the mDNS library's service listener (the app calls it javax.a.e): a added, b removed,
// c resolved. See a_2 for how services are found without multicast.
package javax.a;

import java.util.EventListener;

public interface e extends EventListener {
    void a(c event);

    void b(c event);

    void c(c event);
}
