// Stand-in for the IronSource mediation SDK (com.ironsource.mediationsdk, not served): no ad is ever loaded.
package com.ironsource.mediationsdk.logger;

public abstract class IronSourceLogger {
    public enum IronSourceTag { API, ADAPTER_API, CALLBACK, ADAPTER_CALLBACK, NETWORK, INTERNAL, NATIVE, EVENT }

    public abstract void log(IronSourceTag tag, String message, int level);
}
