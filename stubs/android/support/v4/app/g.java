/*
 * Stand-in for the support library's FragmentActivity under the obfuscated name `g`:
 * an android.app.Activity whose f() is getSupportFragmentManager.
 */
package android.support.v4.app;

public class g extends android.app.Activity {

    public l f() {
        return new l(getFragmentManager());
    }
}
