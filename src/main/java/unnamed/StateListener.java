/*
 * Callback for tunnel state changes; log messages are ignored unless overridden.
 */
package unnamed;

import android.content.Intent;

public interface StateListener {
   void updateState(String state, String message, int resId, ConnectionLevel level, Intent intent);

   default void logMessage(String msg) {
   }
}
