/*
 * Fans process lifecycle callbacks out to a list of listeners kept in a copy-on-write list. Each
 * callback therefore iterates over a snapshot, and a listener added or removed during dispatch
 * does not change the current pass. Every callback calls each listener in insertion order with the
 * same arguments. copy and clone both give a separate composite that starts with the same
 * listeners.
 */
package unnamed;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class CompositeProcessListener extends ProcessListener implements Cloneable {
   private List<ProcessListener> listeners;

   public CompositeProcessListener() {
      this.listeners = new CopyOnWriteArrayList<>();
   }

   /**
    * Copies the given entries into a fresh list, so later additions or removals on either
    * composite leave the other unchanged.
    */
   private CompositeProcessListener(final List<ProcessListener> listeners) {
      this.listeners = new CopyOnWriteArrayList<>();
      this.listeners.addAll(listeners);
   }

   /**
    * Matches by isInstance, so listeners whose class is a subclass of the given type are removed
    * as well.
    */
   public final void removeListenersOfType(final Class<? extends ProcessListener> listenerType) {
      // The copy-on-write list's iterator cannot remove, so the list removes the matches itself.
      this.listeners.removeIf(listenerType::isInstance);
   }

   public final CompositeProcessListener copy() {
      return new CompositeProcessListener(this.listeners);
   }

   @Override
   public final void beforeStart(final ProcessExecutor executor) {
      for (ProcessListener listener : this.listeners) {
         listener.beforeStart(executor);
      }
   }

   @Override
   public final void afterStart(final Process process, final ProcessExecutor executor) {
      for (ProcessListener listener : this.listeners) {
         listener.afterStart(process, executor);
      }
   }

   @Override
   public final void afterEnd(final Process process, final ProcessResult result) {
      for (ProcessListener listener : this.listeners) {
         listener.afterEnd(process, result);
      }
   }

   @Override
   public final void afterStop(final Process process) {
      for (ProcessListener listener : this.listeners) {
         listener.afterStop(process);
      }
   }

   @Override
   public final Object clone() {
      return this.copy();
   }
}
