package unnamed;

import java.util.regex.Matcher;

import kotlin.jvm.functions.Function1;
import kotlin.ranges.IntRange;
import kotlin.text.MatchGroup;

/**
 * Maps a group index of a MatchGroupCollection to its MatchGroup, or null when the group took no
 * part in the match. kind is the lambda id its caller passes (28: group lookup).
 */
public final class MatchGroupMapper implements Function1<Integer, MatchGroup> {
   public final MatchGroupCollection groups;

   public MatchGroupMapper(int kind, MatchGroupCollection groups) {
      this.groups = groups;
   }

   @Override
   public MatchGroup invoke(Integer index) {
      Matcher matcher = groups.matcher.matcher;
      int start = matcher.start(index);
      return start < 0 ? null : new MatchGroup(matcher.group(index), new IntRange(start, matcher.end(index) - 1));
   }
}
