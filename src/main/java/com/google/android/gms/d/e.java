package com.google.android.gms.d;

import com.google.android.gms.common.internal.x;

final class e<TResult> extends a<TResult> {
   private final Object lock = new Object();
   private final d<TResult> listeners = new d<>();
   private boolean complete;
   private TResult result;
   private Exception exception;

   /**
    * Used by both a(...) methods before complete is set.
    */
   private final void checkNotComplete() {
      x.a(!this.complete, "Task is already complete");
   }

   /**
    * complete, exception and result are set under lock, and the call on listeners follows only
    * after the lock is released.
    */
   public final void a(Exception exception) {
      x.a(exception, "Exception must not be null");
      synchronized (this.lock) {
         // The completeness check and the setting of complete share one lock hold, so only one of
         // two racing completions gets through.
         this.checkNotComplete();
         this.complete = true;
         this.exception = exception;
      }
      this.listeners.a(this);
   }

   public final void a(TResult result) {
      synchronized (this.lock) {
         this.checkNotComplete();
         this.complete = true;
         this.result = result;
      }
      this.listeners.a(this);
   }

   // Completes with the exception unless the task is already complete.
   public final boolean b(Exception exception) {
      x.a(exception, "Exception must not be null");
      synchronized (this.lock) {
         if (this.complete) {
            return false;
         }
         this.complete = true;
         this.exception = exception;
      }
      this.listeners.a(this);
      return true;
   }
}
