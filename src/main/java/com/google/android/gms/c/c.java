/*
 * Abstract result holder. Subclasses must provide a boolean state, the result (or an exception of
 * the requested type) and a stored exception. Both listener methods throw
 * UnsupportedOperationException unless they are overridden.
 */
package com.google.android.gms.c;

import java.util.concurrent.Executor;

public abstract class c<TResult> {

    public abstract boolean a();

    public c<TResult> a(a<TResult> listener) {
        throw new UnsupportedOperationException("addOnCompleteListener is not implemented");
    }

    public abstract <X extends Throwable> TResult a(Class<X> exceptionType) throws X;

    public abstract Exception b();

    public c<TResult> a(Executor executor, a<TResult> listener) {
        throw new UnsupportedOperationException("addOnCompleteListener is not implemented");
    }
}
