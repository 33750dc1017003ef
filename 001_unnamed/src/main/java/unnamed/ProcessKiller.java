/*
 * Strategy for ending a running process.
 */
package unnamed;

public interface ProcessKiller {
   void destroy(Process process);
}
