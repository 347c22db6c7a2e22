/*
 * Receives traffic totals and the change in each since the last update.
 */
package unnamed;

public interface ByteCountListener {
   void updateByteCount(long inTotal, long outTotal, long inDiff, long outDiff);
}
