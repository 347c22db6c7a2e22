package unnamed;

/** Coarse connection level of a tunnel, derived from its state name by VpnStatus. */
public enum ConnectionLevel {
   LEVEL_CONNECTED,
   LEVEL_CONNECTING,
   LEVEL_NOTCONNECTED,
   LEVEL_START,
   LEVEL_AUTH_FAILED,
   LEVEL_WAITING_FOR_USER_INPUT
}
