package unnamed;

import android.content.Context;

import de.blinkt.openvpn.core.ProfileManager;

/** Small jobs posted with a context; mode 2 writes the OpenVPN profile list. */
public final class ContextRunnable implements Runnable {
    public final Context context;
    public final int mode;

    public ContextRunnable(Context context, int mode) {
        this.context = context;
        this.mode = mode;
    }

    @Override
    public void run() {
        if (mode == 2) ProfileManager.saveProfileList(context);
    }
}
