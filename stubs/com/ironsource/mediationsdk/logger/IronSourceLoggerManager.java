// Stand-in for the IronSource mediation SDK (com.ironsource.mediationsdk, not served): no ad is ever loaded.
package com.ironsource.mediationsdk.logger;

import android.util.Log;

public class IronSourceLoggerManager extends IronSourceLogger {
    private static final IronSourceLoggerManager logger = new IronSourceLoggerManager();

    public static IronSourceLoggerManager getLogger() {
        return logger;
    }

    @Override
    public void log(IronSourceTag tag, String message, int level) {
        Log.println(Math.max(Log.VERBOSE, Math.min(Log.ASSERT, level + Log.DEBUG)), "IronSource " + tag, message);
    }
}
