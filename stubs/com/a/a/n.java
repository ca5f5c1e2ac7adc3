/*
 * Stand-in for the Live SDK's LiveConnectSession under the obfuscated name `n`: the signed-in
 * session, made by a sign-in (j), for the app that signed in.
 */
package com.a.a;

import android.content.Context;

public class n {

    final Context context;

    n(Context context) {
        this.context = context;
    }
}
