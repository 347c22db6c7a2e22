package unnamed;

import android.content.Intent;

/** A screen's view of the tunnel: state changes and traffic totals. ConnectionStatus is ConnectionLevel. */
public interface StatusListener {
   void updateStatus(String state, String msg, int resId, ConnectionLevel level, Intent intent);

   void onByteCountUpdated(long inTotal, long outTotal, long inDiff, long outDiff);
}
