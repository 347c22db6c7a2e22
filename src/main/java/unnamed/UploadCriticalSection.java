package unnamed;

import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.Uploader;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;

public final class UploadCriticalSection implements SynchronizationGuard.CriticalSection {
   public final TransportContext transportContext;
   public final Uploader uploader;
   public final long delayMs;
   public final Iterable events;

   public UploadCriticalSection(Uploader uploader, Iterable events, TransportContext transportContext, long delayMs) {
      this.uploader = uploader;
      this.events = events;
      this.transportContext = transportContext;
      this.delayMs = delayMs;
   }

   /**
    * Runs inside the guard. It first stores the events with f0, then sets the next time with R,
    * and always returns null.
    */
   @Override
   public final Object n() {
      Uploader uploader = this.uploader;
      EventStore eventStore = uploader.c;
      eventStore.f0(this.events);
      // The next time is the uploader clock plus delayMs, for example 1000 + 30000 = 31000.
      eventStore.R(uploader.g.a() + this.delayMs, this.transportContext);
      return null;
   }
}
