/*
 * Schedules and cancels exact wake-up alarms that deliver WorkManager's delay-met intent for a
 * work spec. Each work spec is tied to an integer system id stored in the WorkDatabase, and that
 * id is the PendingIntent request code, so the same id always addresses the same alarm. setAlarm
 * reuses a stored id when one exists. Otherwise it takes the next id from a counter preference and
 * saves the new mapping. cancelAlarm only looks up an existing PendingIntent and never creates
 * one. Both methods build the intent through delayMetIntent.
 */
package unnamed;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.work.Logger;
import androidx.work.impl.WorkDatabase;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.background.systemalarm.CommandHandler;
import androidx.work.impl.model.Preference;
import androidx.work.impl.model.SystemIdInfo;
import androidx.work.impl.model.SystemIdInfoDao;
import androidx.work.impl.utils.IdGenerator;

import java.lang.reflect.Method;

public abstract class AlarmScheduler {
   public static final String TAG;

   static {
      TAG = Logger.tagWithPrefix("Alarms");
   }

   public static void cancelAlarm(Context context, String workSpecId, int systemId) {
      AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
      // FLAG_NO_CREATE makes getService return null when no matching PendingIntent exists, so
      // nothing is cancelled or logged for a work spec that never had an alarm with this id.
      PendingIntent pendingIntent = PendingIntent.getService(context, systemId, delayMetIntent(context, workSpecId), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
      if (pendingIntent != null && alarmManager != null) {
         Logger logger = Logger.get();
         String message = String.format("Cancelling existing alarm with (workSpecId, systemId) (%s, %s)", workSpecId, systemId);
         logger.debug(TAG, message);
         alarmManager.cancel(pendingIntent);
      }

   }

   public static void setAlarm(Context context, WorkManagerImpl workManager, String workSpecId, long triggerAtMillis) {
      WorkDatabase workDatabase = workManager.getWorkDatabase();
      SystemIdInfoDao systemIdInfoDao = workDatabase.systemIdInfoDao();
      SystemIdInfo systemIdInfo = systemIdInfoDao.getSystemIdInfo(workSpecId);
      if (systemIdInfo != null) {
         // Clearing the old alarm first means a reschedule leaves exactly one pending alarm under
         // this request code, now at the new trigger time.
         cancelAlarm(context, workSpecId, systemIdInfo.systemId);
         int systemId = systemIdInfo.systemId;
         AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
         PendingIntent pendingIntent = PendingIntent.getService(context, systemId, delayMetIntent(context, workSpecId), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
         if (alarmManager != null) {
            // RTC_WAKEUP takes triggerAtMillis as wall-clock time and wakes the device; a null
            // AlarmManager silently skips scheduling.
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
         }
      } else {
         int systemId;
         // Holding the IdGenerator class lock and a database transaction together keeps concurrent
         // callers in this process from reading the same counter value and reusing an id.
         synchronized(IdGenerator.class) {
            workDatabase.beginTransaction();
            try {
               Long storedId = workDatabase.preferenceDao().getLongValue("next_alarm_manager_id");
               if (storedId != null) {
                  systemId = storedId.intValue();
               } else {
                  // A missing counter starts ids at 0, so the first work spec gets id 0 and the
                  // stored counter becomes 1.
                  systemId = 0;
               }

               // Wrap around to 0 instead of overflowing
               int nextId = systemId == Integer.MAX_VALUE ? 0 : systemId + 1;
               workDatabase.preferenceDao().insertPreference(new Preference("next_alarm_manager_id", nextId));
               workDatabase.setTransactionSuccessful();
            } finally {
               workDatabase.endTransaction();
            }
         }

         // Storing the mapping lets later setAlarm and cancelAlarm calls find this same request
         // code for the work spec.
         systemIdInfoDao.insertSystemIdInfo(new SystemIdInfo(workSpecId, systemId));
         AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
         PendingIntent pendingIntent = PendingIntent.getService(context, systemId, delayMetIntent(context, workSpecId), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
         if (alarmManager != null) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
         }
      }
   }

   // CommandHandler.createDelayMetIntent is package-private in work-runtime.
   private static Intent delayMetIntent(Context context, String workSpecId) {
      try {
         Method method = CommandHandler.class.getDeclaredMethod("createDelayMetIntent", Context.class, String.class);
         method.setAccessible(true);
         return (Intent)method.invoke(null, context, workSpecId);
      } catch (ReflectiveOperationException e) {
         // Reflection failures surface as an unchecked exception, so both setAlarm and cancelAlarm
         // throw instead of scheduling or cancelling.
         throw new IllegalStateException(e);
      }
   }
}
