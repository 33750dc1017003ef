/*
 * Immutable pair of two values with null-safe equality and hashing, used to return two results at
 * once.
 */
package unnamed;

import java.io.Serializable;

public final class Pair<T, U> implements Serializable {
   public final T first;
   public final U second;

   public Pair(T first, U second) {
      this.first = first;
      this.second = second;
   }

   private static boolean equalNullSafe(Object left, Object right) {
      return left == null ? right == null : left.equals(right);
   }

   private static int hashNullSafe(Object value) {
      return value == null? 0 : value.hashCode();
   }

   @Override
   public final boolean equals(Object other) {
      return other instanceof Pair && equalNullSafe(this.first, ((Pair) other).first) && equalNullSafe(this.second, ((Pair) other).second);
   }

   @Override
   public final int hashCode() {
      // Hashes of 1 and 2 give 1 * 7219 + 2 = 7221, and a null member counts as 0.
      return hashNullSafe(this.first) * 7219 + hashNullSafe(this.second);
   }

   @Override
   public final String toString() {
      return "[" + this.first + "," + this.second + "]";
   }
}
