/*
 * Counts down 60 seconds in 15-second ticks on behalf of the mediation state held in manager.a.
 * Once 45 seconds or less remain, each tick sets t and calls c() on every listener in n. When the
 * countdown finishes and h is not yet set, it sets h, notifies each listener with the reason
 * "noInternetConnection" and logs that availability is false.
 */
package unnamed;

import android.os.CountDownTimer;

import com.ironsource.mediationsdk.E;
import com.ironsource.mediationsdk.logger.IronSourceLogger;
import com.ironsource.mediationsdk.logger.IronSourceLoggerManager;

import java.util.ArrayList;

public final class AvailabilityTimer extends CountDownTimer {
   public final com.ironsource.mediationsdk.d0 manager;

   public AvailabilityTimer(com.ironsource.mediationsdk.d0 manager) {
      super(60000L, 15000L);
      this.manager = manager;
   }

   @Override
   public final void onFinish() {
      E mediation = this.manager.a;
      // Because h is set before notifying, a later finish on the same state sends no second
      // notification.
      if (!mediation.h) {
         mediation.h = true;
         for (com.ironsource.mediationsdk.utils.h listener : (ArrayList<com.ironsource.mediationsdk.utils.h>) mediation.n) {
            listener.a("noInternetConnection");
         }

         IronSourceLoggerManager.getLogger()
               .log(IronSourceLogger.IronSourceTag.API,
               "Mediation availability false reason: No internet connection", 1);
      }
   }

   @Override
   public final void onTick(long millisUntilFinished) {
      // The first tick arrives with about 60000 ms left and is skipped; the ticks near 45000,
      // 30000 and 15000 ms pass.
      if (millisUntilFinished <= 45000L) {
         E mediation = this.manager.a;
         mediation.t = true;
         for (com.ironsource.mediationsdk.utils.h listener : (ArrayList<com.ironsource.mediationsdk.utils.h>) mediation.n) {
            listener.c();
         }
      }
   }
}
