/*
 * Stand-in for Play services' com.google.android.gms.tasks.Task, over the app's own obfuscated
 * base c.c: a task that is complete when made, holding its result or its exception. As with the
 * real Task, listeners are called on the main thread.
 * a() = isComplete, a(Class) / getResult(Class) = getResult, b() = getException,
 * a(c.a) / addOnCompleteListener = add a completion listener.
 */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<TResult> extends com.google.android.gms.c.c<TResult> {

    private final TResult result;
    private final Exception exception;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public Task(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    @Override
    public boolean a() {
        return true;
    }

    @Override
    public <X extends Throwable> TResult a(Class<X> exceptionType) throws X {
        if (exception != null) {
            if (exceptionType.isInstance(exception)) {
                throw exceptionType.cast(exception);
            }
            throw new RuntimeException(exception);
        }
        return result;
    }

    public <X extends Throwable> TResult getResult(Class<X> exceptionType) throws X {
        return a(exceptionType);
    }

    @Override
    public Exception b() {
        return exception;
    }

    @Override
    public Task<TResult> a(final com.google.android.gms.c.a<TResult> listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.a(Task.this);
            }
        });
        return this;
    }

    public Task<TResult> addOnCompleteListener(final OnCompleteListener<TResult> listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(Task.this);
            }
        });
        return this;
    }
}
