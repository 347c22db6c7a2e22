/*
 * A queue made of linked QueueState segments, with the current segment held in _cur and swapped
 * only by compare-and-set. Each operation delegates to the current segment. When that segment
 * signals it can no longer serve the call, the operation advances _cur to cur.next() and retries
 * on the new segment.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

public class LockFreeQueue {
   public static final AtomicReferenceFieldUpdater updater;
   private volatile Object _cur;

   public LockFreeQueue() {
      // The first segment is built with 8 and false.
      this._cur = new QueueState(8, false);
   }

   public final boolean addLast(Object element) {
      while(true) {
         AtomicReferenceFieldUpdater curUpdater = updater;
         QueueState cur = (QueueState)curUpdater.get(this);
         int result = cur.addLast(element);
         // Result 0 means added, 1 moves to the next segment and retries, 2 returns false, and any
         // other code retries after re-reading _cur.
         if (result != 0) {
            if (result != 1) {
               if (result != 2) {
                  continue;
               }

               return false;
            }

            QueueState next = cur.next();

            // Move on to the next segment unless another thread already did
            while(!curUpdater.compareAndSet(this, cur, next) && curUpdater.get(this) == cur) {
            }
         } else {
            return true;
         }
      }
   }

   public final void close() {
      while(true) {
         AtomicReferenceFieldUpdater curUpdater = updater;
         QueueState cur = (QueueState)curUpdater.get(this);
         // A false result moves to the next segment and retries, so close keeps going until some
         // segment accepts it.
         if (cur.close()) {
            return;
         }

         QueueState next = cur.next();

         while(!curUpdater.compareAndSet(this, cur, next) && curUpdater.get(this) == cur) {
         }
      }
   }

   public final int size() {
      QueueState cur = (QueueState)updater.get(this);
      long state = QueueState.STATE_UPDATER.get(cur);
      // Tail index sits in bits 30..59, head index in bits 0..29
      return (int)((state & 0xfffffffc0000000L) >> 30) - (int)((state & 0x3fffffffL) >> 0) & 0x3fffffff;
   }

   public final Object removeFirstOrNull() {
      while(true) {
         AtomicReferenceFieldUpdater curUpdater = updater;
         QueueState cur = (QueueState)curUpdater.get(this);
         Object element = cur.removeFirstOrNull();
         if (element != QueueState.REMOVE_FROZEN) {
            return element;
         }

         QueueState next = cur.next();

         while(!curUpdater.compareAndSet(this, cur, next) && curUpdater.get(this) == cur) {
         }
      }
   }

   static {
      // The updater is bound by name to the volatile Object field _cur, so the field's name and
      // type must stay as declared.
      updater = AtomicReferenceFieldUpdater.newUpdater(LockFreeQueue.class, Object.class, "_cur");
   }
}
