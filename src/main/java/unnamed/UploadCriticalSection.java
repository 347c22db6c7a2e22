/*
 * A critical section bound to one uploader, event batch, transport context and delay. When run
 * under a SynchronizationGuard, it marks the events as failed and pushes the context's next
 * allowed call to the current time plus the delay.
 */
package unnamed;

import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.Uploader;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;
import com.google.android.datatransport.runtime.time.Clock;

import java.lang.reflect.Field;

public final class UploadCriticalSection implements SynchronizationGuard.CriticalSection {
   public final TransportContext transportContext;
   public final Uploader uploader;
   /**
    * Added to the uploader clock's current time. Example: a clock at 10000 and a delay of 30000
    * set the next call time to 40000.
    */
   public final long delayMs;
   public final Iterable events;

   public UploadCriticalSection(Uploader uploader, Iterable events, TransportContext transportContext, long delayMs) {
      this.uploader = uploader;
      this.events = events;
      this.transportContext = transportContext;
      this.delayMs = delayMs;
   }

   /**
    * Runs inside the guard. It first records the events' failed attempt, then sets the next call time,
    * and always returns null.
    */
   @Override
   public final Object execute() {
      Uploader uploader = this.uploader;
      // The store and the clock are read by reflection on each execute, so nothing is cached
      // between runs.
      EventStore eventStore = (EventStore)field(uploader, "eventStore");
      eventStore.recordFailure(this.events);
      // The clock is read after the failure is recorded, so a failed clock lookup leaves the
      // failure recorded but the next call time unchanged.
      eventStore.recordNextCallTime(this.transportContext, ((Clock)field(uploader, "clock")).getTime() + this.delayMs);
      return null;
   }

   // Uploader keeps its event store and clock in private fields.
   private static Object field(Uploader uploader, String name) {
      try {
         Field field = Uploader.class.getDeclaredField(name);
         field.setAccessible(true);
         return field.get(uploader);
      } catch (ReflectiveOperationException e) {
         // Lookup failures become unchecked, so execute throws out of the guard.
         throw new IllegalStateException(e);
      }
   }
}
