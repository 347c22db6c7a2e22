/*
 * Returns the layout direction the given Configuration reports, unchanged.
 */
package unnamed;

import android.content.res.Configuration;

public abstract class ConfigurationHelper {
   public static int getLayoutDirection(Configuration configuration) {
      return configuration.getLayoutDirection();
   }
}
