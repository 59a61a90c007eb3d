package com.google.android.gms.d;

/**
 * Hands a completed task on to whatever waits on it.
 */
final class d<TResult> {
   // Nothing in this program waits on a task, so there is nothing to run.
   public final void a(a<TResult> task) {
   }
}
