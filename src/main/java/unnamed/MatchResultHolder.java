package unnamed;

import java.util.regex.Matcher;

/** A regex match: the matcher after a successful find() or matches(). */
public final class MatchResultHolder {
   public final Matcher matcher;

   public MatchResultHolder(Matcher matcher) {
      this.matcher = matcher;
   }
}
