/*
 * Static checks that throw with String.valueOf of the message: a false condition gives
 * IllegalStateException, a null reference gives NullPointerException, and a non-null reference is
 * returned.
 */
package com.google.android.gms.common.internal;

/**
 * Argument and state checks.
 */
public final class x {
   private x() {
   }

   public static void a(boolean expression, Object errorMessage) {
      if (!expression) {
         throw new IllegalStateException(String.valueOf(errorMessage));
      }
   }

   public static <T> T a(T reference, Object errorMessage) {
      if (reference == null) {
         throw new NullPointerException(String.valueOf(errorMessage));
      }
      return reference;
   }
}
