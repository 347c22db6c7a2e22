/*
 * Presents a matcher's capture groups as a read-only collection that is never empty. The
 * collection holds group 0 for the whole match plus each numbered group. Iteration maps each index
 * from 0 to size-1 through MatchGroupMapper.
 */
package unnamed;

import java.util.Iterator;

import kotlin.collections.AbstractCollection;
import kotlin.collections.CollectionsKt;
import kotlin.ranges.IntRange;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;
import kotlin.text.MatchGroup;

public final class MatchGroupCollection extends AbstractCollection {
   public final MatchResultHolder matcher;

   public MatchGroupCollection(MatchResultHolder matcher) {
      this.matcher = matcher;
   }

   @Override
   public final int getSize() {
      return this.matcher.matcher.groupCount() + 1;
   }

   @Override
   public final boolean contains(Object element) {
      // Null or a MatchGroup goes on to the inherited element scan; any other type returns false
      // without scanning.
      if (element == null || element instanceof MatchGroup) {
         return super.contains((MatchGroup)element);
      }

      return false;
   }

   @Override
   public final boolean isEmpty() {
      // The size is at least 1, because group 0 is always counted.
      return false;
   }

   @Override
   public final Iterator iterator() {
      // Example: a pattern with 2 groups gives size 3, so indices 0, 1 and 2 are mapped.
      Sequence sequence = SequencesKt.map(CollectionsKt.asSequence(new IntRange(0, this.size() - 1)), new MatchGroupMapper(28, this));
      return sequence.iterator();
   }
}
