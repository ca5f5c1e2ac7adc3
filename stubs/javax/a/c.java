// Stand-in for the mDNS library's service event (the app calls it javax.a.c): the service type, the
// service (instance) name and, once resolved, its info.
package javax.a;

public class c {
    private final String type;
    private final String name;
    private final d info;

    c(String type, String name, d info) {
        this.type = type;
        this.name = name;
        this.info = info;
    }

    public String b() {
        return type;
    }

    public String c() {
        return name;
    }

    public d d() {
        return info;
    }
}
