/*
 * Stand-in for the support library's android.support.v4.app.Fragment. It sits on
 * android.app.Fragment, which already has every member the app calls or overrides under the same
 * names (setArguments, getArguments, getResources, getTag, isAdded, onActivityResult,
 * onCreateView, onResume, onPause, onDestroy), so it adds none of its own.
 */
package android.support.v4.app;

public class Fragment extends android.app.Fragment {
}
