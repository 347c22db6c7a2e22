package unnamed;

/** The marker TaskCompletionListener reads before it builds a kotlin.Result value; it carries no data. */
public final class TaskUtils {
   public static int marker;
}
