/*
 * Stand-in for Play services' ClientSettings under the obfuscated name `bc`, read by the app's
 * own com/google/android/gms/b/j.java: a() = the account name, a(Api) = the scopes that apply
 * to that API.
 */
package com.google.android.gms.common.internal;

import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.a;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class bc {

    private final String accountName;
    private final Set<Scope> scopes;

    public bc(String accountName, Set<Scope> scopes) {
        this.accountName = accountName;
        this.scopes = Collections.unmodifiableSet(new HashSet<Scope>(scopes));
    }

    public String a() {
        return accountName;
    }

    public Set<Scope> a(a api) {
        return scopes;
    }
}
