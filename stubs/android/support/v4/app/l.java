/*
 * Stand-in for the support library's FragmentManager (its type name never appears in the app):
 * a() = beginTransaction, a(int) = findFragmentById, c() = getFragments, over android.app.
 */
package android.support.v4.app;

import android.app.FragmentManager;
import java.util.ArrayList;
import java.util.List;

public class l {

    private final FragmentManager manager;

    l(FragmentManager manager) {
        this.manager = manager;
    }

    public p a() {
        return new p(manager.beginTransaction());
    }

    public Fragment a(int id) {
        android.app.Fragment fragment = manager.findFragmentById(id);
        return fragment instanceof Fragment ? (Fragment) fragment : null;
    }

    public List<Fragment> c() {
        List<Fragment> list = new ArrayList<>();
        for (android.app.Fragment fragment : manager.getFragments()) {
            if (fragment instanceof Fragment) {
                list.add((Fragment) fragment);
            }
        }
        return list;
    }
}
