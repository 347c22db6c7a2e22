package unnamed;

public interface LogListener {
   void onLogMessage(String msg);

   /** Called when VpnStatus.clearLog empties the log. */
   default void onClear() {
   }
}
