package unnamed;

import androidx.core.view.ViewCompat;

import java.util.WeakHashMap;

/**
 * Returns the insets unchanged, so nothing is consumed.
 */
public final class ViewInsetsHandler implements WindowInsetsListener {
   @Override
   public final WindowInsetsCompat applyWindowInsets(WindowInsetsCompat insets) {
      WeakHashMap viewMap = ViewCompat.a;
      return insets;
   }
}
