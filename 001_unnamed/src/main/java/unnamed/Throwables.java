/*
 * Adds a suppressed exception through Throwable.addSuppressed, which is found by reflection once
 * when the class loads.
 */
package unnamed;

import java.lang.reflect.Method;

final class Throwables {
   private static final Method addSuppressedMethod = findAddSuppressed();

   private static Method findAddSuppressed() {
      Method addSuppressed = null;
      try {
         addSuppressed = Throwable.class.getDeclaredMethod("addSuppressed", Throwable.class);
      } catch (Exception ignored) {
      }
      return addSuppressed;
   }

   public static void addSuppressed(final Throwable t1, final Throwable t2) {
      // When the lookup failed, the method is null and the call does nothing; a failing invocation
      // becomes an IllegalStateException.
      if (addSuppressedMethod != null) {
         try {
            addSuppressedMethod.invoke(t1, t2);
            return;
         } catch (final Exception e) {
            throw new IllegalStateException("Could not add suppressed exception:", e);
         }
      }
   }
}
