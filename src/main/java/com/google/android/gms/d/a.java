package com.google.android.gms.d;

/**
 * A task that completes once, with a result or an exception.
 */
public abstract class a<TResult> {
}
