/*
 * Stand-in for the support library's FragmentTransaction under the obfuscated name `p`:
 * a(int, Fragment) = replace, c() = commit, b() = commitAllowingStateLoss, over android.app.
 */
package android.support.v4.app;

import android.app.FragmentTransaction;

public class p {

    private final FragmentTransaction transaction;

    p(FragmentTransaction transaction) {
        this.transaction = transaction;
        // the support library runs a transaction's steps in order (the old fragment goes before the new one
        // comes); android.app reorders them for apps targeting API 26 and up
        transaction.setReorderingAllowed(false);
    }

    public p a(int containerViewId, Fragment fragment) {
        transaction.replace(containerViewId, fragment);
        return this;
    }

    public int b() {
        return transaction.commitAllowingStateLoss();
    }

    public int c() {
        return transaction.commit();
    }
}
