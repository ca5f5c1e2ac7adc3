/*
 * Stand-in for the support library's android.support.v4.app.Fragment: the real-named face of
 * the obfuscated `f` that the app's BaseFragment extends.
 */
package android.support.v4.app;

public class Fragment extends f {
}
