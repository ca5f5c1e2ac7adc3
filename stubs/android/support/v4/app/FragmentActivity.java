/*
 * Stand-in for the support library's android.support.v4.app.FragmentActivity: an
 * android.app.Activity whose getSupportFragmentManager() hands out the FragmentManager stand-in.
 */
package android.support.v4.app;

public class FragmentActivity extends android.app.Activity {

    public FragmentManager getSupportFragmentManager() {
        return new FragmentManager(getFragmentManager());
    }
}
