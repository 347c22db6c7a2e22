package unnamed;

import java.util.concurrent.atomic.AtomicLongFieldUpdater;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * One ring-buffer segment of LockFreeQueue. The state word holds the head index in bits 0..29, the
 * tail index in bits 30..59, the frozen flag in bit 60 and the closed flag in bit 61. A full segment
 * freezes and copies its elements into a segment of twice the capacity, reached through next().
 */
public final class QueueState {
   public static final Object REMOVE_FROZEN = new Object() {
      @Override
      public String toString() {
         return "REMOVE_FROZEN";
      }
   };
   public static final AtomicLongFieldUpdater<QueueState> STATE_UPDATER =
         AtomicLongFieldUpdater.newUpdater(QueueState.class, "state");
   private static final AtomicReferenceFieldUpdater<QueueState, QueueState> NEXT_UPDATER =
         AtomicReferenceFieldUpdater.newUpdater(QueueState.class, QueueState.class, "nextState");
   private static final int MAX_CAPACITY_MASK = (1 << 30) - 1;
   private static final long HEAD_MASK = MAX_CAPACITY_MASK;
   private static final long TAIL_MASK = (long)MAX_CAPACITY_MASK << 30;
   private static final long FROZEN_MASK = 1L << 60;
   private static final long CLOSED_MASK = 1L << 61;
   private static final int MIN_ADD_SPIN_CAPACITY = 1024;

   private final int capacity;
   private final boolean singleConsumer;
   private final int mask;
   private final AtomicReferenceArray<Object> array;
   private volatile long state;
   private volatile QueueState nextState;

   public QueueState(int capacity, boolean singleConsumer) {
      this.capacity = capacity;
      this.singleConsumer = singleConsumer;
      this.mask = capacity - 1;
      this.array = new AtomicReferenceArray<>(capacity);
   }

   /** Returns true once closed, false when the segment is frozen (move on to next()). */
   public boolean close() {
      while (true) {
         long s = state;
         if ((s & CLOSED_MASK) != 0) return true;
         if ((s & FROZEN_MASK) != 0) return false;
         if (STATE_UPDATER.compareAndSet(this, s, s | CLOSED_MASK)) return true;
      }
   }

   /** 0: added, 1: frozen (move on to next()), 2: closed. */
   public int addLast(Object element) {
      while (true) {
         long s = state;
         if ((s & (FROZEN_MASK | CLOSED_MASK)) != 0) return (s & CLOSED_MASK) != 0 ? 2 : 1;
         int head = (int)(s & HEAD_MASK);
         int tail = (int)((s & TAIL_MASK) >> 30);
         if (((tail + 2) & mask) == (head & mask)) return 1;
         if (!singleConsumer && array.get(tail & mask) != null) {
            // A consumer has not cleared the slot yet: grow small or half-full segments, else spin.
            if (capacity < MIN_ADD_SPIN_CAPACITY || ((tail - head) & MAX_CAPACITY_MASK) > capacity >> 1) return 1;
            continue;
         }
         int newTail = (tail + 1) & MAX_CAPACITY_MASK;
         if (STATE_UPDATER.compareAndSet(this, s, (s & ~TAIL_MASK) | ((long)newTail << 30))) {
            array.set(tail & mask, element);
            // The segment may have been copied before the element was stored: fill the copies.
            QueueState cur = this;
            while ((cur.state & FROZEN_MASK) != 0) {
               cur = cur.next().fillPlaceholder(tail, element);
               if (cur == null) break;
            }
            return 0;
         }
      }
   }

   private QueueState fillPlaceholder(int index, Object element) {
      Object old = array.get(index & mask);
      if (old instanceof Placeholder && ((Placeholder)old).index == index) {
         array.set(index & mask, element);
         return this;
      }
      return null;
   }

   /** The first element, null when empty, or REMOVE_FROZEN when the segment is frozen. */
   public Object removeFirstOrNull() {
      while (true) {
         long s = state;
         if ((s & FROZEN_MASK) != 0) return REMOVE_FROZEN;
         int head = (int)(s & HEAD_MASK);
         int tail = (int)((s & TAIL_MASK) >> 30);
         if ((tail & mask) == (head & mask)) return null;
         Object element = array.get(head & mask);
         if (element == null) {
            if (singleConsumer) return null;
            continue;
         }
         if (element instanceof Placeholder) return null;
         int newHead = (head + 1) & MAX_CAPACITY_MASK;
         if (STATE_UPDATER.compareAndSet(this, s, (s & ~HEAD_MASK) | newHead)) {
            array.set(head & mask, null);
            return element;
         }
         if (singleConsumer) {
            QueueState cur = this;
            while ((cur = cur.removeSlowPath(head, newHead)) != null) {
            }
            return element;
         }
      }
   }

   private QueueState removeSlowPath(int oldHead, int newHead) {
      while (true) {
         long s = state;
         if ((s & FROZEN_MASK) != 0) return next();
         if (STATE_UPDATER.compareAndSet(this, s, (s & ~HEAD_MASK) | newHead)) {
            array.set(oldHead & mask, null);
            return null;
         }
      }
   }

   /** Freezes this segment and returns its copy, allocating it on the first call. */
   public QueueState next() {
      long s = state;
      while ((s & FROZEN_MASK) == 0 && !STATE_UPDATER.compareAndSet(this, s, s | FROZEN_MASK)) {
         s = state;
      }
      // A frozen state never changes again.
      while (nextState == null) {
         NEXT_UPDATER.compareAndSet(this, null, copy(state));
      }
      return nextState;
   }

   private QueueState copy(long s) {
      QueueState next = new QueueState(capacity * 2, singleConsumer);
      int head = (int)(s & HEAD_MASK);
      int tail = (int)((s & TAIL_MASK) >> 30);
      for (int index = head; (index & mask) != (tail & mask); index++) {
         Object value = array.get(index & mask);
         next.array.set(index & next.mask, value != null ? value : new Placeholder(index));
      }
      next.state = s & ~FROZEN_MASK;
      return next;
   }

   private static final class Placeholder {
      final int index;

      Placeholder(int index) {
         this.index = index;
      }
   }
}
