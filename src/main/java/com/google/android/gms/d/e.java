package com.google.android.gms.d;

import com.google.android.gms.common.internal.x;

final class e<TResult> extends a<TResult> {
   private final Object a = new Object();
   private final d<TResult> b = new d<>();
   private boolean c;
   private TResult d;
   private Exception e;

   /**
    * Used by both a(...) methods before c is set.
    */
   private final void a() {
      x.a(!this.c, "Task is already complete");
   }

   /**
    * c, e and d are set under lock a, and the call on b follows only after the lock is released.
    */
   public final void a(Exception exception) {
      x.a(exception, "Exception must not be null");
      synchronized (this.a) {
         // The completeness check and the setting of c share one lock hold, so only one of two
         // racing completions gets through.
         this.a();
         this.c = true;
         this.e = exception;
      }
      this.b.a(this);
   }

   public final void a(TResult result) {
      synchronized (this.a) {
         this.a();
         this.c = true;
         this.d = result;
      }
      this.b.a(this);
   }

   // Completes with the exception unless the task is already complete.
   public final boolean b(Exception exception) {
      x.a(exception, "Exception must not be null");
      synchronized (this.a) {
         if (this.c) {
            return false;
         }
         this.c = true;
         this.e = exception;
      }
      this.b.a(this);
      return true;
   }
}
