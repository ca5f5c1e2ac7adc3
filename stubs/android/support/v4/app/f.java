/*
 * Stand-in for the support library's Fragment under the obfuscated name `f` that the app was
 * built against. It sits on android.app.Fragment and keeps only the members the app calls:
 * g = setArguments, j = getArguments, o = getResources, i = getTag, u = isAdded,
 * a(int,int,Intent) = onActivityResult, a(LayoutInflater,ViewGroup,Bundle) = onCreateView,
 * x/y/z = the onResume/onPause/onDestroy hooks.
 */
package android.support.v4.app;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class f extends android.app.Fragment {

    public void g(Bundle args) {
        setArguments(args);
    }

    public Bundle j() {
        return getArguments();
    }

    public Resources o() {
        return getResources();
    }

    public String i() {
        return getTag();
    }

    public boolean u() {
        return isAdded();
    }

    public void a(int requestCode, int resultCode, Intent data) {
        onActivityResult(requestCode, resultCode, data);
    }

    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return a(inflater, container, savedInstanceState);
    }

    public void x() {
    }

    public void y() {
    }

    public void z() {
    }

    @Override
    public void onResume() {
        super.onResume();
        x();
    }

    @Override
    public void onPause() {
        super.onPause();
        y();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        z();
    }
}
