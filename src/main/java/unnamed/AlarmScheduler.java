package unnamed;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;

import androidx.work.impl.WorkDatabase;

public abstract class AlarmScheduler {
   public static final int TAG;

   static {
      TAG = 0;
      Logger.B("Alarms");
   }

   /**
    * The lookup uses the same systemId and intent as setAlarm. With FLAG_NO_CREATE it yields null
    * when no such alarm exists, and then nothing is cancelled.
    */
   public static void cancelAlarm(Context context, String workSpecId, int systemId) {
      AlarmManager alarmManager = (AlarmManager)context.getSystemService("alarm");
      // FLAG_NO_CREATE | FLAG_IMMUTABLE
      PendingIntent pendingIntent = PendingIntent.getService(context, systemId, CommandHandler.a(context, workSpecId), 603979776);
      if (pendingIntent != null && alarmManager != null) {
         Logger logger = Logger.j();
         String.format("Cancelling existing alarm with (workSpecId, systemId) (%s, %s)", workSpecId, systemId);
         logger.f();
         alarmManager.cancel(pendingIntent);
      }

   }

   public static void setAlarm(Context context, WorkManagerImpl workManager, String workSpecId, long triggerAtMillis) {
      WorkDatabase workDatabase = workManager.c;
      SystemIdInfoDao systemIdInfoDao = workDatabase.k();
      SystemIdInfo systemIdInfo = systemIdInfoDao.o(workSpecId);
      // A known systemId is reused. The old alarm is cancelled first and then set again with
      // FLAG_UPDATE_CURRENT.
      if (systemIdInfo != null) {
         cancelAlarm(context, workSpecId, systemIdInfo.b);
         int systemId = systemIdInfo.b;
         AlarmManager alarmManager = (AlarmManager)context.getSystemService("alarm");
         // FLAG_UPDATE_CURRENT | FLAG_IMMUTABLE
         PendingIntent pendingIntent = PendingIntent.getService(context, systemId, CommandHandler.a(context, workSpecId), 201326592);
         // Without an AlarmManager, no alarm is set and no error is raised.
         if (alarmManager != null) {
            // RTC_WAKEUP
            alarmManager.setExact(0, triggerAtMillis, pendingIntent);
         }
      } else {
         int systemId;
         // The class lock and the try/finally around the counter keep two callers in this process
         // from reading the same stored id.
         synchronized(DatabaseLock.class) {
            workDatabase.c();
            try {
               Long storedId = workDatabase.j().b("next_alarm_manager_id");
               // A missing counter starts at 0, so the first id handed out is 0 and 1 is stored.
               if (storedId != null) {
                  systemId = storedId.intValue();
               } else {
                  systemId = 0;
               }

               // Wrap around to 0 instead of overflowing
               int nextId = systemId == Integer.MAX_VALUE ? 0 : systemId + 1;
               workDatabase.j().e(new Preference(nextId, "next_alarm_manager_id"));
               workDatabase.h();
            } finally {
               workDatabase.f();
            }
         }

         // Storing the mapping lets later calls for this workSpecId reuse the same systemId.
         systemIdInfoDao.p(new SystemIdInfo(workSpecId, systemId));
         AlarmManager alarmManager = (AlarmManager)context.getSystemService("alarm");
         PendingIntent pendingIntent = PendingIntent.getService(context, systemId, CommandHandler.a(context, workSpecId), 201326592);
         if (alarmManager != null) {
            alarmManager.setExact(0, triggerAtMillis, pendingIntent);
         }
      }
   }
}
