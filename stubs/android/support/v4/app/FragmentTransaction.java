/*
 * Stand-in for the support library's android.support.v4.app.FragmentTransaction: replace,
 * commit and commitAllowingStateLoss, over android.app's FragmentTransaction.
 */
package android.support.v4.app;

public class FragmentTransaction {

    private final android.app.FragmentTransaction transaction;

    FragmentTransaction(android.app.FragmentTransaction transaction) {
        this.transaction = transaction;
        // the support library runs a transaction's steps in order (the old fragment goes before the new one
        // comes); android.app reorders them for apps targeting API 26 and up
        transaction.setReorderingAllowed(false);
    }

    public FragmentTransaction replace(int containerViewId, Fragment fragment) {
        transaction.replace(containerViewId, fragment);
        return this;
    }

    public int commitAllowingStateLoss() {
        return transaction.commitAllowingStateLoss();
    }

    public int commit() {
        return transaction.commit();
    }
}
